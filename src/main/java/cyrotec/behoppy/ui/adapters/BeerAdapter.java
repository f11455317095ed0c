/*
 * Renders a list of HoBeer as rows showing the beer's image, origin flag, name, brand, country and
 * style. WantedFragment hands in its own list and later assigns it to the public beers field, then
 * calls notifyDataSetChanged to redraw.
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

public class BeerAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<HoBeer> beers;

    public BeerAdapter(Context context, ArrayList<HoBeer> beers){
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
        // Ids are positions, so a row's id changes whenever beers are inserted or removed before
        // it.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled one is offered; every view is rebound below either
        // way.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_beer, parent, false);
        }

        ImageView ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);
        ImageView ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
        TextView tvBeerName = (TextView)convertView.findViewById(R.id.tvBeerName);
        TextView tvBeerBrand = (TextView)convertView.findViewById(R.id.tvBeerBrand);
        TextView tvCountry = (TextView)convertView.findViewById(R.id.tvCountry);
        TextView tvStyle = (TextView)convertView.findViewById(R.id.tvStyle);

        // Reads beer.origin, beer.brand and beer.style directly, so each must be non-null or
        // binding the row throws.
        HoBeer beer = beers.get(position);

        // Both images go through the shared LazyImage instance for this context, each with
        // R.drawable.ic_profile as the third argument.
        LazyImage.getInstance(context).DisplayImage(beer.urlImage, ivBeer, R.drawable.ic_profile);
        LazyImage.getInstance(context).DisplayImage(beer.origin.urlImage, ivFlag, R.drawable.ic_profile);
        tvBeerName.setText(beer.name);
        tvBeerBrand.setText(beer.brand.name);
        tvCountry.setText(beer.origin.name);
        tvStyle.setText(beer.style.name);

        return convertView;
    }
}
