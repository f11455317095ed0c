/*
 * Binds a list of statements to rows that each show one month name, taken from
 * DateUtils.getNomeMinMonth and uppercased, inside a circle background. The row at
 * selectedPosition gets the light gray circle and every other row gets the white one. Positions
 * map one to one to list indexes, and row views are inflated only when ListView offers none to
 * reuse.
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
import cyrotec.behoppy.utils.DateUtils;

public class DetalheExtratoListAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<HoStatement> statements;
    /**
     * Read on every bind, so a new value shows once rows are redrawn; a value outside 0..size-1,
     * such as -1, leaves every row white.
     */
    public int selectedPosition;

    public DetalheExtratoListAdapter(Context context, ArrayList<HoStatement> statements, int selectedPosition) {
        this.context = context;
        this.statements = statements;
        this.selectedPosition = selectedPosition;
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
            convertView = inflater.inflate( R.layout.list_row_detalhe_extrato_list, parent, false );
        }

        /* initialize my variables */
        final HoStatement statement = statements.get(position);
        TextView tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);

        tvMonth.setText(DateUtils.getNomeMinMonth(statement.month).toUpperCase());

        // Both branches set a background so a recycled row that was highlighted goes back to
        // white.
        if (position == selectedPosition) {
            tvMonth.setBackgroundResource(R.drawable.shape_circle_light_gray);
        } else {
            tvMonth.setBackgroundResource(R.drawable.shape_circle_white);
        }

        return convertView;
    }
}
