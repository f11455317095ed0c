/*
 * Shows HoBeer rows with image, name, brand and the average-rating text, and colors the rating
 * badge by its value. Only the row at position 0 shows the shadow view. Rows are recycled, so each
 * bind resets the shadow and the badge background.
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
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.utils.LazyImage.LazyImage;

public class BeerScoreAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<HoBeer> beers;

    public BeerScoreAdapter(Context context, ArrayList<HoBeer> beers){
        this.context = context;
        this.beers = beers;
    }

    public int getCount() {
        return beers.size();
    }

    public HoBeer getItem(int position) {
        return beers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled one is offered.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_beer_score, parent, false);
        }


        ImageView ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);
        TextView tvBeerName = (TextView)convertView.findViewById(R.id.tvBeerName);
        TextView tvBeerBrand = (TextView)convertView.findViewById(R.id.tvBeerBrand);
        TextView tvScore = (TextView)convertView.findViewById(R.id.tvScore);
        View vShadow = convertView.findViewById(R.id.vShadow);

        // Both branches set visibility, because a recycled row that was once at position 0 would
        // otherwise keep its shadow.
        if (position == 0) {
            vShadow.setVisibility(View.VISIBLE);
        } else {
            vShadow.setVisibility(View.GONE);
        }

        // brand and origin are read directly, so neither may be null.
        HoBeer beer = beers.get(position);

        LazyImage.getInstance(context).DisplayImage(beer.urlImage, ivBeer, R.drawable.ic_profile);
        tvBeerName.setText(beer.name);
        tvBeerBrand.setText(beer.brand.name);
        tvScore.setText(beer.origin.name);
        tvScore.setText(beer.descAverageRating);

        // descAverageRating may use a decimal comma, so it becomes a dot before parsing: "3,7"
        // turns into 3.7. Text that is still not a number throws NumberFormatException out of
        // getView.
        Float convertedAvarage = Float.parseFloat(beer.descAverageRating.replace(",","."));

        // Thresholds are inclusive lower bounds: 4 and up is green, 3 to below 4 yellow, 2 to
        // below 3 orange, and anything below 2 red. So 2.0 gives orange and 1.9 gives red.
        if (convertedAvarage >= 4) {
            tvScore.setBackgroundResource(R.drawable.shape_rounded_corner_green);
        } else if (convertedAvarage >= 3) {
            tvScore.setBackgroundResource(R.drawable.shape_rounded_corner_yellow);
        } else if (convertedAvarage >= 2) {
            tvScore.setBackgroundResource(R.drawable.shape_rounded_corner_orange);
        } else if (convertedAvarage >= 1) {
            tvScore.setBackgroundResource(R.drawable.shape_rounded_corner_red);
        } else {
            tvScore.setBackgroundResource(R.drawable.shape_rounded_corner_red);
        }

        return convertView;
    }
}
