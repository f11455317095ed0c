/*
 * Supplies grid cells for a list of posts. Each cell loads the post's image through the shared
 * LazyImage instance, with ic_profile as the placeholder. Posts whose source is "scanner" also get
 * a status icon overlay chosen from scanStatus. Cells are inflated from grid_row_profile only when
 * no recycled view is offered.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.utils.LazyImage.LazyImage;

public class ProfileAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<HoPost> posts;

    public ProfileAdapter(Context context, ArrayList<HoPost> posts) {
        this.context = context;
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public HoPost getItem(int position) {
        return posts.get(position);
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
            convertView = inflater.inflate( R.layout.grid_row_profile, parent, false );
        }

        /* initialize my variables */
        ImageView ivMoment = (ImageView) convertView.findViewById(R.id.ivMoment);
        ImageView ivScanStatus = (ImageView) convertView.findViewById(R.id.ivScanStatus);

        // Called on every bind, recycled cells included, with this position's URL.
        LazyImage.getInstance(context).DisplayImage(posts.get(position).urlImage, ivMoment, R.drawable.ic_profile);

        final HoPost post = posts.get(position);

        // The source match ignores case. Status 1 shows check, 2 shows problem, and any other
        // value, such as 0 or 3, shows error; non-scanner posts hide the overlay with GONE so a
        // recycled cell does not keep an earlier icon.
        if (post.source.equalsIgnoreCase("scanner")) {
            if (post.scanStatus == 1) {
                ivScanStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.check));
            } else if (post.scanStatus == 2) {
                ivScanStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.problem));
            } else {
                ivScanStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.error));
            }
            ivScanStatus.setVisibility(View.VISIBLE);
        } else {
            ivScanStatus.setVisibility(View.GONE);
        }

        return convertView;
    }
}
