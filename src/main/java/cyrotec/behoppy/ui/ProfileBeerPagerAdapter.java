/*
 * Builds the pages of the profile's beer pager by position: the tasted, wanted, rated, reviewed
 * and scanned lists, each a fragment given the same user as arguments. A plain
 * FragmentPagerAdapter keeps the fragments it has created in the manager and reuses them instead
 * of rebuilding them.
 */
package cyrotec.behoppy.ui;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.RootFragment;

/**
 * The user's five beer lists, in the order of the header strip (ProfileBeerAdapter).
 */
public class ProfileBeerPagerAdapter extends FragmentPagerAdapter {

    private HoUser user;

    public ProfileBeerPagerAdapter(Resources resources, FragmentManager fm, HoUser user) {
        super(fm);
        this.user = user;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RootFragment.withArgsUser(new TastedFragment(), user);
            case 1:
                return RootFragment.withArgsUser(new WantedFragment(), user);
            case 2:
                return RootFragment.withArgsUser(new RatedFragment(), user);
            case 3:
                return RootFragment.withArgsUser(new ReviewedFragment(), user);
            // Position 4, and any position past it, gets the scanned list; getCount keeps the
            // pager to positions 0 to 4.
            default:
                return RootFragment.withArgsUser(new ScannedFragment(), user);
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
