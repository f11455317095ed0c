/*
 * Hands the clicked beer object to whichever listener implements it.
 */
package cyrotec.behoppy.ui.adapters;

import cyrotec.behoppy.bean.HoBeer;

public interface ProfileBeerCallBack {
    void clickedBeer(HoBeer beer);
}
