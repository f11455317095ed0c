/*
 * Lists posts with their image and, for scanner posts, a scan icon plus a title and subtitle
 * chosen by scanStatus. Views are inflated from list_row_scan only when none is recycled. Each
 * bind rewrites the icon's visibility and both texts, so nothing from a previous position stays.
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
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.utils.LazyImage.LazyImage;

public class ScanAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<HoPost> posts;

    public ScanAdapter(Context context, ArrayList<HoPost> posts) {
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
            convertView = inflater.inflate( R.layout.list_row_scan, parent, false );
        }

        /* initialize my variables */
        ImageView ivPost = (ImageView) convertView.findViewById(R.id.ivPost);
        ImageView ivScan = (ImageView) convertView.findViewById(R.id.ivScan);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView) convertView.findViewById(R.id.tvSubtitle);

        final HoPost post = posts.get(position);

        // Loaded for every post, scanner or not, with ic_profile as the placeholder.
        LazyImage.getInstance(context).DisplayImage(posts.get(position).urlImage, ivPost, R.drawable.ic_profile);

        // The source match ignores case. Status 1 shows scan_verde with the beer's name and its
        // brand's name taken from post.beer; 2 shows scan_amarelo with fixed texts; any other
        // value, such as 0, shows scan_vermelho with other fixed texts.
        if (post.source.equalsIgnoreCase("scanner")) {
            if (post.scanStatus == 1) {
                ivScan.setImageResource(R.drawable.scan_verde);
                tvTitle.setText(post.beer.name);
                tvSubtitle.setText(post.beer.brand.name);
            } else if (post.scanStatus == 2) {
                ivScan.setImageResource(R.drawable.scan_amarelo);
                tvTitle.setText("Não reconhecemos");
                tvSubtitle.setText("Em análise");
            } else {
                ivScan.setImageResource(R.drawable.scan_vermelho);
                tvTitle.setText("Não é uma cerveja");
                tvSubtitle.setText("Não vale hoppy");
            }
            ivScan.setVisibility(View.VISIBLE);
        } else {
            // Non-scanner rows hide the icon and clear the title and subtitle a recycled view had.
            ivScan.setVisibility(View.GONE);
            tvTitle.setText("");
            tvSubtitle.setText("");
        }

        return convertView;
    }
}
