package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's Toolbar: the platform Toolbar, which has the
 * setContentInsetsAbsolute the screens call.
 */
public class Toolbar extends android.widget.Toolbar {
    /**
     * Only a Context constructor, unlike the support Toolbar, so layouts cannot inflate it.
     */
    public Toolbar(Context context) {
        super(context);
    }
}
