/*
 * All three constructors run init, which loads the typeface named by the contactFont setting from
 * the assets fonts folder, once for each new view.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.evletix.dialer.utilities.SettingsManager;

/**
 * A text view in the app's contact font, the "contactFont" setting.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
        init();
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // createFromAsset throws when the file is not in assets, so the setting must name a file
        // under fonts; the default is Roboto-Light.ttf.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                "fonts/" + SettingsManager.getString(getContext(), "contactFont")));
    }
}
