/*
 * Builds the light-settings dialog from its layout. Its setters change only view state: they mark
 * the flash, shine and colorful buttons through their activated state and label the screen-style
 * button with a level.
 */
package branonix.chic.com.branonix;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import com.chic.colorlightslisten.R;

/**
 * Dialog with the flash, shine, colorful and screen style buttons. The buttons call the
 * activity's handlers through android:onClick in the layout.
 */
public final class LightDialog extends Dialog {

    public LightDialog(Activity activity, int themeRes) {
        super(activity, themeRes);
        this.setContentView(R.layout.light_dialog);
    }

    public void setFlashEnabled() {
        this.findViewById(R.id.flash).setActivated(true);
    }

    public void setFlashSelected() {
        this.findViewById(R.id.flash).setActivated(false);
    }

    public void selectBattery1() {
        this.findViewById(R.id.shine).setActivated(true);
    }

    public void selectBattery0() {
        this.findViewById(R.id.shine).setActivated(false);
    }

    public void setColorfulEnabled() {
        this.findViewById(R.id.colorful).setActivated(true);
    }

    public void setColorfulSelected() {
        this.findViewById(R.id.colorful).setActivated(false);
    }

    /**
     * Puts the level after a space following the screen_style text. LightsViewTest expects the
     * label's last character to cycle 1, 2, 3, 4, 0.
     */
    public void setStyleSelected(int level) {
        ((Button) this.findViewById(R.id.screenStyle)).setText(this.getContext().getString(R.string.screen_style) + " " + level);
    }
}
