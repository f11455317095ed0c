/*
 * Lists badge category titles and highlights the one at selectedPosition in bold orange, drawing
 * the rest in normal gray3. Rows are recycled, so each bind sets both the typeface and the color.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadgeCategory;

public class BadgeListAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<HoBadgeCategory> badgeCategories;
    /**
     * Compared with each row's position in getView, so a new value shows only once the list
     * redraws. A value outside 0 to count-1 highlights no row.
     */
    public int selectedPosition;

    public BadgeListAdapter(Context context, ArrayList<HoBadgeCategory> badgeCategories, int selectedPosition){
        this.context = context;
        this.badgeCategories = badgeCategories;
        this.selectedPosition = selectedPosition;
    }

    public int getCount() {
        return badgeCategories.size();
    }

    public HoBadgeCategory getItem(int position) {
        return badgeCategories.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_badge_list, parent, false);
        }

        HoBadgeCategory badgeCategory = badgeCategories.get(position);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        tvTitle.setText(badgeCategory.title);

        if (position == selectedPosition) {
            tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            // Typeface.create with NORMAL gives a non-bold variant. Passing the current, possibly
            // bold, typeface straight to setTypeface would leave a recycled highlighted row bold.
            tvTitle.setTypeface(Typeface.create(tvTitle.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.gray3));
        }

        return convertView;
    }
}
