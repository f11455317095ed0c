/*
 * Renders one row per statement showing its month name, uppercased, and its hoppys formatted by
 * CurrencyUtils.getThousandNoDecimalStringFormatted. Each row also toggles a top view and a bottom
 * view so the first row has no top view and the last row has no bottom view. Row views are
 * inflated once and then reused as ListView passes them back.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.DateUtils;

public class ExtratoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read directly by getCount and getView on each call; the adapter keeps no copy of its own.
     */
    public ArrayList<HoStatement> statements;

    public ExtratoAdapter(Context context, ArrayList<HoStatement> statements) {
        this.context = context;
        this.statements = statements;
    }

    @Override
    public int getCount() {
        return statements.size();
    }

    @Override
    public HoStatement getItem(int position) {
        return statements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        /* create a new view of my layout and inflate it in the row */
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate( R.layout.list_row_extrato, parent, false );
        }

        /* initialize my variables */
        TextView tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
        TextView tvHoppy = (TextView) convertView.findViewById(R.id.tvHoppy);
        View vTop = convertView.findViewById(R.id.vTop);
        View vBottom = convertView.findViewById(R.id.vBottom);

        final HoStatement statement = statements.get(position);

        /* set month and hoppys */
        tvMonth.setText(DateUtils.getNomeMinMonth(statement.month).toUpperCase());
        tvHoppy.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(statement.hoppys));

        // Visibility is set in both branches because a recycled view may come from any position.
        // With three statements, row 0 hides vTop, row 2 hides vBottom and row 1 shows both; a
        // single statement hides both.
        if (position == 0) {
            vTop.setVisibility(View.GONE);
        } else {
            vTop.setVisibility(View.VISIBLE);
        }

        if (position == statements.size() - 1) {
            vBottom.setVisibility(View.GONE);
        } else {
            vBottom.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
