/*
 * Feeds a ViewPager one BadgeFragment per entry of badgeCategories, so page position and list
 * index match one to one and getCount follows the list size. As a state pager adapter it may drop
 * distant pages and rebuild them later through getItem.
 */
package cyrotec.behoppy.ui;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import cyrotec.behoppy.bean.HoBadgeCategory;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.RootFragment;

/**
 * Pager adapter (despite the name) with one BadgeFragment per badge category, in the order of the
 * category strip.
 */
public class BadgeListPagerFragment extends FragmentStatePagerAdapter {

    private HoUser user;
    private ArrayList<HoBadgeCategory> badgeCategories;

    public BadgeListPagerFragment(Resources resources, FragmentManager fm, HoUser user, ArrayList<HoBadgeCategory> badgeCategories) {
        super(fm);
        this.user = user;
        this.badgeCategories = badgeCategories;
    }

    @Override
    public Fragment getItem(int position) {
        BadgeFragment fragment = RootFragment.withArgsUser(new BadgeFragment(), user);
        // Relies on withArgsUser having given the fragment an arguments bundle; the page's
        // category joins the user in that same bundle.
        fragment.getArguments().putParcelable("badgeCategory", badgeCategories.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        return badgeCategories.size();
    }
}
