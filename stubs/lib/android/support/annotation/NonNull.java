package android.support.annotation;

/**
 * Stand-in for the support library's NonNull annotation.
 */
public @interface NonNull {
}
