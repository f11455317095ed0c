/*
 * Shows badge categories as a horizontal tab list above a ViewPager with one page per category,
 * and keeps the two in step. A tap in the list moves the pager; any page change, by swipe or tap,
 * updates the adapter's highlighted position and scrolls the list to it. selectedPosition, read
 * from the arguments, is the state both sides share. The ranking button opens the ranking for the
 * same user.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadgeCategory;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.BadgeListAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class BadgeListFragment extends RootFragment {
    Progress progress;
    /**
     * Built from the same category list as the tab list, so pager pages and list rows match
     * position for position.
     */
    private BadgeListPagerFragment adapter;

    protected ViewPager pager;
    private HListView listView;
    private BadgeListAdapter badgeListAdapter;
    private ImageButton btRanking;
    private Context context;

    private ArrayList<HoBadgeCategory> badgeCategories;

    private HoUser user;
    private int selectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_badge_list, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        progress = new Progress(context);

        selectedPosition = 0;

        Bundle bundle = getArguments();
        if (bundle != null && bundle.getParcelable("user") != null)
            user = bundle.getParcelable("user");
        if (bundle != null && bundle.getParcelableArrayList("badgeCategories") != null)
            badgeCategories = bundle.getParcelableArrayList("badgeCategories");
        // Without a stored position the first category is shown.
        if (bundle != null)
            selectedPosition = bundle.getInt("selectedPosition", 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // selectedPosition must index into the category list, or this get throws.
        HoBadgeCategory badgeCategory = badgeListAdapter.badgeCategories.get(selectedPosition);
        listView.smoothScrollToPosition(selectedPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadComponents(final View convertView) {
        listView = (HListView) convertView.findViewById(R.id.listView);
        pager = (ViewPager)convertView.findViewById(R.id.vp_pages);

        adapter = new BadgeListPagerFragment(
            getResources(),
            getChildFragmentManager(),
            user,
            badgeCategories);
        pager.setAdapter(adapter);
        pager.setCurrentItem(selectedPosition, false);
        // The initial page is set before the listener is added, so it does not call
        // onPageSelected; the tab adapter gets the same position through its constructor.
        // mListener is a field initializer, so it already exists here.
        pager.addOnPageChangeListener(mListener);

        badgeListAdapter = new BadgeListAdapter(context, badgeCategories, selectedPosition);
        listView.setAdapter(badgeListAdapter);

        btRanking = (ImageButton) convertView.findViewById(R.id.btRanking);
    }

    private void loadActions() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HoBadgeCategory badgeCategory = badgeListAdapter.getItem(position);

                AnalyticsUtil.trackClick(BadgeListFragment.this, "Tab Badge", badgeCategory.title);

                selectedPosition = position;
                // Moving the pager calls onPageSelected, which updates the highlight and scrolls
                // the list.
                pager.setCurrentItem(selectedPosition, true);
            }
        });

        btRanking.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRanking));
        btRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(BadgeListFragment.this, "Ranking");

                getVisibleFragment().goToRanking(user);
            }
        });
    }

    // keeps the category list in sync with the selected page
    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
        boolean callHappened;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            // Swipes and taps both end here, so this is where the highlight changes.
            selectedPosition = position;

            badgeListAdapter.selectedPosition = selectedPosition;
            badgeListAdapter.notifyDataSetChanged();

            listView.smoothScrollToPosition(selectedPosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the listener from the pager when the fragment is destroyed.
        pager.removeOnPageChangeListener(mListener);
    }

    @Override
    public String gaScreenName() { return "Badge List"; }
}
