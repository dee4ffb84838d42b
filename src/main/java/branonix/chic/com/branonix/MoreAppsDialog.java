package branonix.chic.com.branonix;

import android.app.Activity;
import android.app.Dialog;

import com.chic.colorlightslisten.R;

/**
 * Dialog asked on back press: exit, stay, or see more apps. The buttons call the activity's
 * handlers through android:onClick in the layout.
 */
public final class MoreAppsDialog extends Dialog {

    public MoreAppsDialog(Activity activity, int themeRes) {
        super(activity, themeRes);
        // Content is set in the constructor, so the buttons exist before the first show.
        this.setContentView(R.layout.more_apps_dialog);
    }
}
