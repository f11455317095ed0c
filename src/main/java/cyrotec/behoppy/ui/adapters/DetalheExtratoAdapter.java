/*
 * Supplies a ListView with one row per HoEvent of a statement, reusing recycled rows and setting
 * icon, title and hoppy text on each call. Rows are read straight from the public events list, so
 * changes to it appear once the adapter reports a data change.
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
import cyrotec.behoppy.bean.HoEvent;
import cyrotec.behoppy.utils.LazyImage.LazyImage;

/**
 * Events of one monthly statement, each row showing its icon, title and hoppy amount.
 */
public class DetalheExtratoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Public so callers can replace or extend the events; getCount and getView read it on every
     * call.
     */
    public ArrayList<HoEvent> events;

    public DetalheExtratoAdapter(Context context, ArrayList<HoEvent> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public HoEvent getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        /* create a new view of my layout and inflate it in the row */
        if (convertView == null) {
            // A row is inflated only when no recycled one is offered; otherwise the old row's
            // views are overwritten below.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate( R.layout.list_row_detalhe_extrato, parent, false );
        }

        /* initialize my variables */
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView tvHoppy = (TextView) convertView.findViewById(R.id.tvHoppy);

        final HoEvent event = events.get(position);

        /* set icon, title and hoppys */
        LazyImage.getInstance(context).DisplayImage(event.urlImageIcon, ivIcon, R.drawable.ic_profile);
        // Every field is set on each call, so nothing from a recycled row's earlier event remains.
        tvTitle.setText(event.titleRedeem);
        tvHoppy.setText(event.hoppy);

        return convertView;
    }
}
