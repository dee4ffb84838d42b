/*
 * Inflates its layout resource in onCreate, after the base Dialog setup, using the theme resource
 * passed in at construction.
 */
package branonix.chic.com.branonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.chic.colorlightslisten.R;

/**
 * Dialog that shows the like layout.
 */
public final class LikeDialog extends Dialog {

    public LikeDialog(Context context, int themeRes) {
        super(context, themeRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.like_dialog);
    }
}
