/*
 * Shows five fixed rows for one user, each pairing a count from the user object with a fixed
 * label. The row at selectedPosition is drawn in orange and bold, and every other row in gray3 at
 * normal weight. Row content depends only on position, so every row reads the same user and the
 * adapter holds no list.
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

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;

public class ProfileBeerAdapter extends BaseAdapter {

    private Context context;
    public HoUser user;
    public int selectedPosition;

    public ProfileBeerAdapter(Context context, HoUser user, int selectedPosition) {
        this.context = context;
        this.user = user;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        // Fixed to the five cases handled in getView; adding a row means raising this number and
        // adding a case.
        return 5;
    }

    @Override
    public HoUser getItem(int position) {
        // Every position returns the same user because each row shows a different field of it.
        return user;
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
            convertView = inflater.inflate( R.layout.list_row_profile_beer, parent, false );
        }

        /* initialize my variables */
        TextView tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

        // Position order: 0 countTasted, 1 countWanted, 2 countRatings, 3 countReviews, 4
        // countScans. Appending an empty string turns each count into text.
        switch (position) {
            case 0:
                tvNumber.setText(user.countTasted + "");
                tvTitle.setText("Já bebi");
                break;
            case 1:
                tvNumber.setText(user.countWanted + "");
                tvTitle.setText("Quero beber");
                break;
            case 2:
                tvNumber.setText(user.countRatings + "");
                tvTitle.setText("Avaliado");
                break;
            case 3:
                tvNumber.setText(user.countReviews + "");
                tvTitle.setText("Resenhado");
                break;
            case 4:
                tvNumber.setText(user.countScans + "");
                tvTitle.setText("Escaneado");
                break;
        }

        if (position == selectedPosition) {
            tvNumber.setTextColor(ContextCompat.getColor(context,  R.color.orange));
            tvTitle.setTextColor(ContextCompat.getColor(context,  R.color.orange));
            tvNumber.setTypeface(tvNumber.getTypeface(), Typeface.BOLD);
            tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        } else {
            tvNumber.setTextColor(ContextCompat.getColor(context,  R.color.gray3));
            tvTitle.setTextColor(ContextCompat.getColor(context,  R.color.gray3));
            // Typeface.create with NORMAL derives a non-bold face from the current one, which a
            // recycled row may have made bold; passing that face straight back with NORMAL would
            // keep it bold.
            tvNumber.setTypeface(Typeface.create(tvNumber.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            tvTitle.setTypeface(Typeface.create(tvTitle.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }

        return convertView;
    }
}
