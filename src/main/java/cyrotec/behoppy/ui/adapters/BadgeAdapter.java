/*
 * Turns a list of HoBadge into rows showing each badge's title and small image. An earned badge
 * (able) shows its normal image with the ivAble overlay hidden. Any other badge shows its disabled
 * image with the overlay visible.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.utils.ImageUtil;

public class BadgeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public, so a caller can swap the list. getCount and getView read it directly, so a
     * replacement only shows after notifyDataSetChanged.
     */
    public ArrayList<HoBadge> badges;

    public BadgeAdapter(Context context, ArrayList<HoBadge> badges){
        this.context = context;
        this.badges = badges;
    }

    public int getCount() {
        return badges.size();
    }

    public HoBadge getItem(int position) {
        return badges.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, and inflates a new row only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_badge, parent, false);
        }

        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        ImageView ivAble = (ImageView)convertView.findViewById(R.id.ivAble);
        TextView tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);

        HoBadge badge = badges.get(position);
        tvTitle.setText(badge.title);
        // Both branches set the overlay's visibility, since a recycled row may carry the other
        // state.
        if (badge.able) {
            ivAble.setVisibility(View.GONE);
            ImageUtil.setImage(context, badge.urlImageSmall, ivBadge);
        } else {
            ivAble.setVisibility(View.VISIBLE);
            ImageUtil.setImage(context, badge.urlImageDisableSmall, ivBadge);
        }

        return convertView;
    }
}
