/*
 * Shows a user's beers as a horizontal tab strip above a swipeable pager and keeps the two in
 * step. onCreate reads the user from the arguments, and onCreateView builds both adapters from
 * that user and the starting position before it wires the listeners. A tap on a strip row sends an
 * analytics click and moves the pager. A page change, from a tap or a swipe, marks that row as
 * selected in the strip adapter and scrolls the strip to it. selectedPosition is the state both
 * paths write.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.Map;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.ProfileBeerAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ProfileBeerFragment extends RootFragment {

    Progress progress;
    private HoUser user;
    private int selectedPosition;
    private HListView listView;
    private ProfileBeerAdapter profileBeerAdapter;
    protected ViewPager pager;
    private ProfileBeerPagerAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_profile_beer, container, false);
        loadComponents(convertView);
        loadActions();
        return wrapFragmentMainLayout(convertView);
    }

    private Context context;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.progress = new Progress(context);
        this.selectedPosition = 0;
        //get data from previous view
        Bundle bundle = this.getArguments();
        // user stays null when there are no arguments or no "user" parcelable, and loadComponents
        // passes it to both adapters as it is.
        if (bundle!=null && bundle.getParcelable("user") != null) {
            this.user = bundle.getParcelable("user");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadComponents(final View convertView) {

        listView = (HListView) convertView.findViewById(R.id.listView);
        pager = (ViewPager) convertView.findViewById(R.id.vp_pages);
        // The child fragment manager makes the page fragments children of this fragment rather
        // than of the activity.
        adapter = new ProfileBeerPagerAdapter(getResources(), getChildFragmentManager(), user);
        pager.setAdapter(adapter);
        // mListener is initialised at its declaration, so it already exists when onCreateView
        // runs.
        pager.addOnPageChangeListener(mListener);
        profileBeerAdapter = new ProfileBeerAdapter(context, user, selectedPosition);
        listView.setAdapter(profileBeerAdapter);

    }

    private void loadActions() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // tabNames only has keys 0 to 4, so any other position gives null and skips
                // tracking, but the pager still moves.
                String tabName = tabNames.get(position);
                if (tabName != null) {
                    AnalyticsUtil.trackClick(ProfileBeerFragment.this, "Tab Cervejas", tabName);
                }
                //go to selected tab
                selectedPosition = position;
                // The strip's highlight is not set here; it follows from mListener.onPageSelected
                // once the pager changes page.
                pager.setCurrentItem(selectedPosition, true);

            }
        });
    }

    private final ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {

        boolean callHappened;

        @Override
        public void onPageSelected(final int position) {
            // select row and go to that page
            selectedPosition = position;
            // The adapter field is written directly, and notifyDataSetChanged is what redraws the
            // rows with the new highlight.
            profileBeerAdapter.selectedPosition = selectedPosition;
            profileBeerAdapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(selectedPosition);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }

        @Override
        public void onPageScrollStateChanged(final int state) { }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches mListener so the pager stops calling into this fragment's strip adapter and
        // list.
        pager.removeOnPageChangeListener(mListener);
    }

    public void clickedBeer(final HoBeer beer) {
        getLastChild().goToBeer(beer);
    }

    /**
     * Keys are pager positions and values are the tab labels sent with tap analytics in
     * onItemClick.
     */
    private final Map<Integer, String> tabNames = new HashMap<Integer, String>(5) {{
        put(0, "Já Bebi");
        put(1, "Quero Beber");
        put(2, "Avaliado");
        put(3, "Resenhado");
        put(4, "Escaneado");
    }};

    @Override
    public String gaScreenName() {
        return "Profile Beers";
    }

}
