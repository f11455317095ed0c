/*
 * Shows a five-page ViewPager with a TabLayout, where each page is a RootFragment from
 * ViewPagerAdapter. It passes tab changes, back presses, activity results and permission results
 * on to the current page. onCreateView finds the views, and onActivityCreated builds the adapter,
 * wires the tab listener, sets and tints the icons, then selects tabToGo (0 unless set earlier). A
 * pending deep link in intentToPerform is run from the pager's scroll callback. Its "deep_link"
 * string picks search, beer, profile or scan-result navigation, which switches tab, pops back
 * stacks and calls the visible page.
 */
package cyrotec.behoppy.utils;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.LoginActivity;

public class CarouselFragment extends Fragment {
    private ViewPagerAdapter adapter;
    protected ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Tab index that goToTab selects, 0 to 4. The navigation methods set it just before calling
     * goToTab, and selecting tab 2 resets it to 4.
     */
    public int tabToGo;
    /**
     * Tab most recently left, written in onTabUnselected and read by backToTab.
     */
    public int previewTabToGo;
    public String querySearch;
    public long userID;
    public long beerID;

    /**
     * Pending deep-link intent. performDeepLink consumes it and sets it to null, so each intent
     * runs at most once.
     */
    public Intent intentToPerform;

    private View vShadow;
    /**
     * Every scroll callback calls performDeepLink, which does nothing while intentToPerform is
     * null, so a link stored in the field runs on the next pager scroll.
     */
    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {

        boolean callHappened;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            performDeepLink();
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    /**
     * Screen name passed to analytics when a beer deep link is tracked.
     */
    private final AnalyticsUtil.GaScreen gaDeepLink = new AnalyticsUtil.GaScreen() {
        @Override
        public String gaScreenName() {
            return "Deep Link";
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carousel, container, false);

        vShadow = rootView.findViewById(R.id.vShadow);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.vp_pages);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the child fragment manager, so the pages are nested inside this fragment.
        adapter = new ViewPagerAdapter(getResources(), getContext(), getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(mListener);
        tabLayout.setupWithViewPager(pager);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs 1, 2 and 4 need a logged-in user. Without one, the app logs out, opens
                // LoginActivity with the wanted tab in the "tab" extra, and finishes the activity
                // before the pager switches.
                if((tab.getPosition() == 4 || tab.getPosition() == 2 || tab.getPosition() == 1) && (HoUser.GetMyUser(getContext()) == null)){
                    vShadow.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);

                    // Puts the tints back to the tab-0-selected state before leaving.
                    prepareTabs();

                    Api.getInstance().logout(getContext());
                    Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                    intent.putExtra("tab", tab.getPosition());
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                    return;
                }

                // Tab 2 is shown without the tab bar or shadow, and tabToGo becomes 4 so a later
                // goToTab lands on tab 4. Every other tab shows the bar again.
                if (tab.getPosition() == 2) {
                    showTab(false);
                    tabToGo = 4;
                } else {
                    showTab(true);
                }
                // The superclass call moves the pager to this tab's page.
                super.onTabSelected(tab);

                final int tabIconColor = ContextCompat.getColor(getContext(), R.color.gray4);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

                // didAppear is called on every registered page except one whose class name,
                // ignoring case, is the ScanFragment name. Nothing is called while the adapter has
                // no fragment for that position.
                final RootFragment currentFragment = (RootFragment) adapter.getRegisteredFragment(tab.getPosition());
                if (currentFragment != null) {
                    if (!currentFragment.getClass().getName().equalsIgnoreCase("cyrotec.behoppy.ui.ScanFragment")) {
                        currentFragment.didAppear();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);

                RootFragment currentFragment = (RootFragment) adapter.getRegisteredFragment(tab.getPosition());
                if (currentFragment != null) {
                    currentFragment.didDisappear();
                }

                // Remembers the tab being left so backToTab can return to it.
                previewTabToGo = tab.getPosition();

                final int tabIconColor = ContextCompat.getColor(getContext(), R.color.gray3);
                tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                // Reselecting the current tab acts as a back press inside that page. The page is
                // cast to OnBackPressListener.
                final OnBackPressListener currentFragment = (OnBackPressListener) adapter.getRegisteredFragment(pager.getCurrentItem());
                if (currentFragment != null) {
                    currentFragment.onBackPressed();
                }
            }
        });
        // Icons are set before prepareTabs because it tints them through getIcon(). Selecting
        // tabToGo comes last.
        setupTabIcons();
        prepareTabs();

        goToTab();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the deep-link scroll listener added in onActivityCreated.
        pager.removeOnPageChangeListener(mListener);
    }

    /**
     * Null when the adapter has not registered a fragment for the current page.
     */
    public RootFragment getVisibleFragment() {
        return (RootFragment) adapter.getRegisteredFragment(pager.getCurrentItem());
    }

    /**
     * The shadow view and the tab bar are always shown or hidden together.
     */
    public void showTab(boolean show) {
        if (show) {
            vShadow.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            vShadow.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * tabToGo must be a valid tab index. getTabAt gives null outside 0 to 4.
     */
    public void goToTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(tabToGo);
        tab.select();
    }

    public void backToTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(previewTabToGo);
        tab.select();
    }

    /**
     * Gives tab 0 the selected tint (gray4) and tabs 1 to 4 the unselected tint (gray3).
     */
    private void prepareTabs() {
        final int tabIconColorUnSel = ContextCompat.getColor(getContext(), R.color.gray3);
        final int tabIconColorSel = ContextCompat.getColor(getContext(), R.color.gray4);

        TabLayout.Tab tab0 = tabLayout.getTabAt(0);
        tab0.getIcon().setColorFilter(tabIconColorSel, PorterDuff.Mode.SRC_IN);
        TabLayout.Tab tab1 = tabLayout.getTabAt(1);
        tab1.getIcon().setColorFilter(tabIconColorUnSel, PorterDuff.Mode.SRC_IN);
        TabLayout.Tab tab2 = tabLayout.getTabAt(2);
        tab2.getIcon().setColorFilter(tabIconColorUnSel, PorterDuff.Mode.SRC_IN);
        TabLayout.Tab tab3 = tabLayout.getTabAt(3);
        tab3.getIcon().setColorFilter(tabIconColorUnSel, PorterDuff.Mode.SRC_IN);
        TabLayout.Tab tab4 = tabLayout.getTabAt(4);
        tab4.getIcon().setColorFilter(tabIconColorUnSel, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The array order fixes which icon each position gets: 0 feed, 1 add friend, 2 bottle, 3
     * search, 4 profile.
     */
    private void setupTabIcons() {
        int[] tabIcons = {
                R.drawable.ic_feed,
                R.drawable.ic_add_friend,
                R.drawable.ic_bottle,
                R.drawable.ic_search,
                R.drawable.ic_profile
        };

        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);
        tabLayout.getTabAt(4).setIcon(tabIcons[4]);
    }

    /**
     * True only when the current page exists and handled the press itself. Otherwise false,
     * leaving the back press to the caller.
     */
    public boolean onBackPressed() {
        final OnBackPressListener currentFragment = (OnBackPressListener) adapter.getRegisteredFragment(pager.getCurrentItem());
        return currentFragment != null && currentFragment.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the current page's last child, as returned by getLastChild, not to
        // the page itself.
        final OnBackPressListener parentFragment = (OnBackPressListener) adapter.getRegisteredFragment(pager.getCurrentItem());
        if (parentFragment != null) {
            parentFragment.getLastChild().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        // Permission results follow the same route as activity results, to the current page's last
        // child.
        final OnBackPressListener parentFragment = (OnBackPressListener) adapter.getRegisteredFragment(pager.getCurrentItem());
        if (parentFragment != null) {
            parentFragment.getLastChild().onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }

    public void performDeepLink() {
        // Before the pager's first layout no other tab can be opened: run again right after it.
        if (intentToPerform != null && !ViewCompat.isLaidOut(pager)) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    performDeepLink();
                }
            });
            return;
        }
        // The intent is copied and the field cleared before acting. The navigation below scrolls
        // the pager, and without the clear that scroll would run the same link again.
        if (intentToPerform != null) {
            final Intent intentToOpen = new Intent(intentToPerform);
            intentToPerform = null;
            final String dataString = intentToOpen.getStringExtra("deep_link");
            final Bundle bundle = intentToOpen.getExtras();
            if (dataString != null && !dataString.isEmpty()) {
                String schemaRemoved = dataString.replaceAll("behoppy://", "");
                if (schemaRemoved.contains("search")) {
                    querySearch = schemaRemoved.replaceAll("search/", "");
                    getVisibleFragment().goToSearch();
                } else if (schemaRemoved.contains("beer")) {
                    // A beer link does nothing unless a parcelable "beer" extra is present.
                    if (intentToOpen.hasExtra("beer")) {
                        HoBeer hoBeer = bundle.getParcelable("beer");
                        goToBeerDeepLink(hoBeer);
                    }
                } else if (schemaRemoved.contains("profile")) {
                    goToProfileDeepLink();
                } else if (schemaRemoved.contains("scan_success")) {
                    // Beer and post together open the success screen, a post alone opens the error
                    // screen, and with neither extra nothing happens.
                    if (intentToOpen.hasExtra("beer") && intentToOpen.hasExtra("post")) {
                        HoBeer hoBeer = bundle.getParcelable("beer");
                        HoPost hoPost = bundle.getParcelable("post");
                        goToScanSuccess(hoBeer, hoPost);
                    } else if (intentToOpen.hasExtra("post")) {
                        HoPost hoPost = bundle.getParcelable("post");
                        goToScanError(hoPost);
                    }
                }
            }
        }
        // Every path that reaches here ends with no pending intent.
        intentToPerform = null;
    }

    /**
     * Selects tab 3 and pops this fragment's child back stack down to one entry, not the page's
     * own stack. It then calls onResume on the page to refresh it.
     */
    public void goToSearchDeepLink() {
        tabToGo = 3;
        goToTab();
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            do {
                getChildFragmentManager().beginTransaction();
                getChildFragmentManager().popBackStackImmediate();
            } while (getChildFragmentManager().getBackStackEntryCount() > 1);
        }
        getVisibleFragment().onResume();
    }

    /**
     * Same steps as the search deep link, but for tab 4.
     */
    public void goToProfileDeepLink() {
        tabToGo = 4;
        goToTab();
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            do {
                getChildFragmentManager().beginTransaction();
                getChildFragmentManager().popBackStackImmediate();
            } while (getChildFragmentManager().getBackStackEntryCount() > 1);
        }
        getVisibleFragment().onResume();
    }

    /**
     * Stays on the current tab. beer must be non-null because its name is read for tracking.
     */
    public void goToBeerDeepLink(HoBeer beer) {
        AnalyticsUtil.trackBeerView(gaDeepLink, beer.name);
        getVisibleFragment().goToBeer(beer);
    }

    /**
     * Goes to tab 2, trims the child back stack to one entry, refreshes the page, then hands it
     * the beer and post.
     */
    public void goToScanSuccess(HoBeer beer, HoPost hoPost) {
        tabToGo = 2;
        goToTab();
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            do {
                getChildFragmentManager().beginTransaction();
                getChildFragmentManager().popBackStackImmediate();
            } while (getChildFragmentManager().getBackStackEntryCount() > 1);
        }
        getVisibleFragment().onResume();
        getVisibleFragment().goToScanSuccess(beer, hoPost);
    }

    /**
     * Same tab switch and trimming as goToScanSuccess, but only the post is passed on.
     */
    public void goToScanError(HoPost hoPost) {
        tabToGo = 2;
        goToTab();
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            do {
                getChildFragmentManager().beginTransaction();
                getChildFragmentManager().popBackStackImmediate();
            } while (getChildFragmentManager().getBackStackEntryCount() > 1);
        }
        getVisibleFragment().onResume();
        getVisibleFragment().goToScanError(hoPost, false);
    }

    /**
     * Unlike the deep-link helpers, this empties the visible page's own child back stack to zero
     * entries, so the tab shows its root screen.
     */
    public void popToTabRoot(int tab) {
        tabToGo = tab;
        goToTab();
        getVisibleFragment().getChildFragmentManager().getBackStackEntryCount();
        if (getVisibleFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
            do {
                getVisibleFragment().getChildFragmentManager().beginTransaction();
                getVisibleFragment().getChildFragmentManager().popBackStackImmediate();
            } while (getVisibleFragment().getChildFragmentManager().getBackStackEntryCount() > 0);
        }
        getVisibleFragment().onResume();
    }

    /**
     * Empties the current tab's stack, then moves to whatever tabToGo held before the call.
     */
    public void popRootAndGoToTab() {
        popTabRootAndGoToTab(pager.getCurrentItem(), tabToGo);
    }

    /**
     * Selects popTab, clears its page stack, refreshes it, then selects tab. tabToGo ends equal to
     * tab.
     */
    public void popTabRootAndGoToTab(int popTab, int tab) {
        tabToGo = popTab;
        goToTab();
        getVisibleFragment().getChildFragmentManager().getBackStackEntryCount();
        if (getVisibleFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
            do {
                getVisibleFragment().getChildFragmentManager().beginTransaction();
                getVisibleFragment().getChildFragmentManager().popBackStackImmediate();
            } while (getVisibleFragment().getChildFragmentManager().getBackStackEntryCount() > 0);
        }
        getVisibleFragment().onResume();
        tabToGo = tab;
        goToTab();
    }

    /**
     * Resets the current tab to its root, then opens the beer there.
     */
    public void popRootAndGoToBeer(HoBeer beer) {
        popToTabRoot(pager.getCurrentItem());
        getVisibleFragment().goToBeer(beer);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the child fragment manager so a stale one is not reused after re-attaching
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
