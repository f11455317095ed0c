/*
 * Single hook through which BadgeListDialogAdapter reports a tap on any row's close button.
 */
package cyrotec.behoppy.ui.adapters;

public interface BadgeListDialogCallback {
    void clickedClose();
}
