package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat (support-v4 r7 has none): the permission
 * check, handed to the platform's.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
