/*
 * Shows one user's statements as a horizontal strip of month tabs above a ViewPager with one page
 * per statement. The two stay in step: tapping a tab moves the pager, and a page change marks the
 * tab, scrolls the strip to it and puts that month's hoppys in the title. The user, the statements
 * list and the starting position come from the arguments in onCreate. They are read before the
 * views are built, since both adapters take them.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.DetalheExtratoListAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class DetalheExtratoListFragment extends RootFragment {
    private Context context;
    Progress progress;

    private DetalheExtratoListAdapter detalheExtratoListAdapter;
    private int selectedPosition;

    private HoUser user;

    private HListView listView;

    protected ViewPager pager;
    private DetalheExtratoListPagerAdapter adapter;
    private ArrayList<HoStatement> statements;
    private TextView tvTitle;

    //Ciclo de Vida
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_detalhe_extrato_list, container, false);
        loadComponents(convertView);
        loadActions();

        return convertView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.progress = new Progress(context);

        this.selectedPosition = 0;

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.getParcelable("user")!=null) {
            this.user = bundle.getParcelable("user");
        }
        if (bundle != null && bundle.getParcelableArrayList("statements")!=null) {
            this.statements = bundle.getParcelableArrayList("statements");
        }
        if (bundle != null) {
            this.selectedPosition = bundle.getInt("selectedPosition", 0);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is filled here, once the views exist, from the position given in the
        // arguments. That position must lie inside the statements list.
        HoStatement statement = this.detalheExtratoListAdapter.statements.get(this.selectedPosition);
        this.tvTitle.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(statement.hoppys));

        this.listView.smoothScrollToPosition(this.selectedPosition);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
        boolean callHappened = false;
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // Runs for swipes and also for tab taps, since setCurrentItem in the click handler
            // changes the page. The tab highlight, the strip scroll and the title are all updated
            // in this one place.
            selectedPosition = position;
            detalheExtratoListAdapter.selectedPosition = selectedPosition;
            detalheExtratoListAdapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(selectedPosition);

            HoStatement statement = detalheExtratoListAdapter.statements.get(selectedPosition);
            tvTitle.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(statement.hoppys));
        }
    };

    //Inicializacao
    private void loadComponents(View convertView) {
        this.listView = (HListView) convertView.findViewById(R.id.listView);

        this.pager = (ViewPager) convertView.findViewById(R.id.vp_pages);
        // The pager adapter gets the user and statements read in onCreate, which runs before
        // onCreateView.
        this.adapter = new DetalheExtratoListPagerAdapter(getResources(), getChildFragmentManager(), this.user, this.statements);
        pager.setAdapter(adapter);
        // The start page is set without animation, before the listener is attached. onPageSelected
        // does not fire for it, which is why onActivityCreated sets the title itself.
        pager.setCurrentItem(selectedPosition, false);
        pager.addOnPageChangeListener(mListener);

        // The strip adapter is told the starting position so that tab is highlighted from the
        // first draw.
        this.detalheExtratoListAdapter = new DetalheExtratoListAdapter(context, this.statements, this.selectedPosition);
        listView.setAdapter(this.detalheExtratoListAdapter);

        this.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
    }
    private void loadActions() {
        //selecao de mes
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped statement's month name is sent as the analytics label.
                HoStatement statement = detalheExtratoListAdapter.getItem(position);
                AnalyticsUtil.trackClick(DetalheExtratoListFragment.this, "Tab Month", DateUtils.getNomeMinMonth(statement.month));

                // Only the pager is moved here. The adapter highlight and the title follow through
                // onPageSelected once the page changes.
                selectedPosition = position;
                pager.setCurrentItem(selectedPosition, true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the listener that was added in loadComponents.
        pager.removeOnPageChangeListener(mListener);
    }

    //Analytics
    @Override
    public String gaScreenName() {
        return "Extrato Detalhe List";
    }
}
