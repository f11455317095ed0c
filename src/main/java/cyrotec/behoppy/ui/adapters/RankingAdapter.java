/*
 * Feeds a pinned-section list with one header row followed by one row per user. Position 0 is the
 * header: its button shows the period chosen by orderBy and reports clicks through clickedOrigem.
 * Every later position p shows users.get(p - 1) with its rank, name, hoppy total and images, and
 * reports taps on the photo or name through clickedUser. getView picks the layout by view type,
 * then hands the view to getHeaderCell or getUserCell to fill.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.PinnedSectionListView;

public class RankingAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{

    private Context context;
    public ArrayList<HoUser> users;
    /**
     * Matched case-insensitively against daily, monthly and yearly; any other value selects the
     * all-time rank and label.
     */
    public String orderBy;
    RankingAdapterCallback adapterListener;
    /**
     * Created once in the constructor and shared by every getView call.
     */
    private LayoutInflater mInflater;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_USER= 1;
    /**
     * Two view types make ListView keep separate recycling pools, so getView is never handed a
     * header view for a user row or the reverse.
     */
    public static final int TYPE_MAX_COUNT = TYPE_USER + 1;

    public RankingAdapter(Context context, ArrayList<HoUser> users, String ordenacao, RankingAdapterCallback adapterListener) {
        this.context = context;
        this.users = users;
        this.orderBy = ordenacao;
        this.adapterListener = adapterListener;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // One extra slot for the header; an empty user list still yields a count of 1, showing
        // only the header.
        return users.size() + 1;
    }

    @Override
    public HoUser getItem(int position) {
        // The header has no user, so position 0 returns null; other positions shift down by one,
        // so position 3 returns users.get(2).
        if (position == 0) return null;
        return users.get(position -1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_USER;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only the header type is pinned by PinnedSectionListView.
        if (viewType == TYPE_HEADER) {
            return true;
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.list_row_ranking_header, parent, false);
                    break;
                case TYPE_USER:
                    convertView = mInflater.inflate(R.layout.list_row_ranking_user, parent, false);
                    break;
            }
            // The tag records the view type this view was inflated for.
            convertView.setTag(type);
        }

        View v = convertView;

        // Both cell builders fill and return the convertView they are given, so v is always the
        // inflated or recycled view.
        if (position == 0) {
            v = getHeaderCell(position, convertView, parent);
        } else {
            v = getUserCell(position, convertView, parent);
        }
        return v;
    }

    public View getUserCell(final int position, View convertView, ViewGroup parent) {

        TextView tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
        ImageView ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvHoppy = (TextView) convertView.findViewById(R.id.tvHoppy);

        // Final so the click listeners below capture this binding's user; a recycled view reports
        // the user of its current position.
        final HoUser userObj = getItem(position);

        ivUser.setOnClickListener(null);
        tvName.setOnClickListener(null);

        tvName.setText(userObj.name);
        tvHoppy.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(userObj.hoppy_sum) + " hoppys");

        // The rank field follows orderBy in the same way as the header label, so the header and
        // the rows name the same period.
        if (orderBy.equalsIgnoreCase("daily")) {
            tvPosition.setText(userObj.rankDaily + "º");
        } else if (orderBy.equalsIgnoreCase("monthly")){
            tvPosition.setText(userObj.rankMonthly + "º");
        } else if (orderBy.equalsIgnoreCase("yearly")){
            tvPosition.setText(userObj.rankYearly + "º");
        } else {
            tvPosition.setText(userObj.rankAllTime + "º");
        }
        LazyImage.getInstance(context).DisplayImage(userObj.urlImage, ivUser, R.drawable.user_placeholder);
        LazyImage.getInstance(context).DisplayImage(userObj.urlImageLevel, ivBadge, R.drawable.user_placeholder);

        ivUser.setOnTouchListener(new ButtonHighlighterOnTouchListener(ivUser));
        ivUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapterListener.clickedUser(userObj);
            }

        });

        tvName.setOnTouchListener(new ButtonHighlighterOnTouchListener(tvName));
        tvName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapterListener.clickedUser(userObj);
            }

        });

        return convertView;
    }

    public View getHeaderCell(final int position, View convertView, ViewGroup parent) {

        Button btRanking = (Button) convertView.findViewById(R.id.btRanking);
        // OR-ing the flag keeps the button's existing paint flags while adding underline.
        btRanking.setPaintFlags(btRanking.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (orderBy.equalsIgnoreCase("daily")) {
            btRanking.setText("Últimas 24 horas");
        } else if (orderBy.equalsIgnoreCase("monthly")){
            btRanking.setText("Últimos 30 dias");
        } else if (orderBy.equalsIgnoreCase("yearly")){
            btRanking.setText("Últimos 365 dias");
        } else {
            btRanking.setText("Todos os tempos");
        }

        btRanking.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRanking));
        btRanking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapterListener.clickedOrigem();
            }

        });
        return convertView;
    }
}
