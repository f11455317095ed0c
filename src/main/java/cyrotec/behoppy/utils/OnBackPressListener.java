/*
 * Declares a boolean back-press handler and a RootFragment accessor.
 */
package cyrotec.behoppy.utils;

public interface OnBackPressListener {
    boolean onBackPressed();
    RootFragment getLastChild();
}
