/*
 * The carousel's pager adapter: five fixed tab roots by position, plus a map of the fragments
 * currently instantiated so the carousel can reach each tab's root stack.
 */
package cyrotec.behoppy.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import cyrotec.behoppy.ui.AddFriendFragment;
import cyrotec.behoppy.ui.PopularFragment;
import cyrotec.behoppy.ui.ProfileFragment;
import cyrotec.behoppy.ui.ScanFragment;
import cyrotec.behoppy.ui.SearchFragment;

/**
 * The five tab roots of the carousel, in the order of its icons. The live pages are kept so the
 * carousel can reach the root of each tab.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled in instantiateItem and cleared in destroyItem, so it holds only live pages.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ViewPagerAdapter(Resources resources, Context context, FragmentManager fm) {
        // Resources and context are not kept; only the fragment manager is passed on.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new PopularFragment();
            case 1:
                return new AddFriendFragment();
            case 2:
                return new ScanFragment();
            case 3:
                return new SearchFragment();
            default:
                // Position 4, and any position outside 0..4, yields the profile tab.
                return new ProfileFragment();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment the manager restored instead of calling getItem;
        // registering here catches both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Null for a page that is not instantiated at that moment.
        return registeredFragments.get(position);
    }
}
