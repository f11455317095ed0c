/*
 * Receives header button clicks and taps on a ranked user.
 */
package cyrotec.behoppy.ui.adapters;

import cyrotec.behoppy.bean.HoUser;

public interface RankingAdapterCallback {
    void clickedOrigem();
    void clickedUser(HoUser user);
}
