/*
 * Callbacks a host implements to receive taps on buttons, tabs, votes, users and load-more. The
 * item-specific methods pass the HoReview, HoRating or HoUser that was tapped.
 */
package cyrotec.behoppy.ui.adapters;

import cyrotec.behoppy.bean.HoRating;
import cyrotec.behoppy.bean.HoReview;
import cyrotec.behoppy.bean.HoUser;

public interface BeerDetailAdapterCallback {
    void clickedBuy();
    void clickedExpand();
    void clickedWanted();
    void clickedTasted();
    void clickedReport();

    void clickedVoteReview(HoReview review);
    void clickedVoteRating(HoRating rating);
    void clickedLoadMore();
    void clickedAvaliacaoTab();
    void clickedResenhaTab();
    void clickedLerMais();
    void clickedAvaliar(HoRating rating);
    void clickedResenhar(HoReview review);
    void clickedUser(HoUser user);
    void clickedLerMaisReview(HoReview review);

}
