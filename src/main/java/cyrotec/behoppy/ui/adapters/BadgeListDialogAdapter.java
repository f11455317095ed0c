/*
 * Builds a detail card for each HoBadge in a list, styled by whether the badge has been earned. An
 * earned badge gets an orange card with white text, the full image, the subtitle and both dates,
 * plus a mini badge with the level when the level is non-zero. An unearned badge gets a gray card,
 * a banner, the disabled image, the tip as subtitle and the creation date at the bottom. Every
 * row's close button reports to the same BadgeListDialogCallback.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.utils.ImageUtil;

public class BadgeListDialogAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<HoBadge> badges;


    /**
     * Receives clickedClose from any row. No position or badge is passed, so every close button
     * does the same thing.
     */
    BadgeListDialogCallback adapterListener;

    public BadgeListDialogAdapter(Context context, ArrayList<HoBadge> badges,
                                  BadgeListDialogCallback adapterListener){
        this.context = context;
        this.badges = badges;
        this.adapterListener = adapterListener;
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
        // Inflates only when no recycled row is offered. Because rows are reused, both branches
        // below set every view they touch.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_badge_list_dialog, parent, false);
        }

        FrameLayout flBack = (FrameLayout)convertView.findViewById(R.id.flBack);
        ImageView ivBanner = (ImageView)convertView.findViewById(R.id.ivBanner);
        TextView tvBanner = (TextView)convertView.findViewById(R.id.tvBanner);
        ImageButton btClose = (ImageButton)convertView.findViewById(R.id.btClose);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        ImageView ivAble = (ImageView)convertView.findViewById(R.id.ivAble);
        ImageView ivMiniBadge = (ImageView)convertView.findViewById(R.id.ivMiniBadge);
        TextView tvMiniBadge = (TextView)convertView.findViewById(R.id.tvMiniBadge);
        TextView tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
        TextView tvSubtitle = (TextView)convertView.findViewById(R.id.tvSubtitle);
        TextView tvCreated = (TextView)convertView.findViewById(R.id.tvCreated);
        TextView tvWon = (TextView)convertView.findViewById(R.id.tvWon);
        TextView tvCreatedBottom = (TextView)convertView.findViewById(R.id.tvCreatedBottom);

        HoBadge badge = badges.get(position);
        tvTitle.setText(badge.title);
        // Earned badge: the banner is hidden, the full-size image and both top dates are shown,
        // and the bottom date is emptied.
        if (badge.able) {
            flBack.setBackgroundResource(R.drawable.shape_rounded_corner_orange);

            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.white ));
            tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvCreated.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvWon.setTextColor(ContextCompat.getColor(context, R.color.white));
            tvCreatedBottom.setTextColor(ContextCompat.getColor(context, R.color.white));

            ivBanner.setVisibility(View.GONE);
            tvBanner.setVisibility(View.GONE);

            ivAble.setVisibility(View.GONE);
            ImageUtil.setImage(context, badge.urlImage, ivBadge);
            tvSubtitle.setText(badge.subtitle);
            tvCreated.setText("Criado em " + badge.dateCreate);
            tvWon.setText("Ganhou em " + badge.dateWon);
            tvCreatedBottom.setText("");

            // Level 0 hides the mini badge; level 3, for example, shows it with the text "3".
            if (badge.level == 0) {
                ivMiniBadge.setVisibility(View.GONE);
                tvMiniBadge.setText("");
            } else {
                ivMiniBadge.setVisibility(View.VISIBLE);
                tvMiniBadge.setText("" + badge.level);
            }

        } else {
            // Unearned badge: the top dates are emptied, the creation date moves to the bottom
            // line, and the tip takes the subtitle's place.
            flBack.setBackgroundResource(R.drawable.shape_rounded_corner_gray);

            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.gray4));
            tvSubtitle.setTextColor(ContextCompat.getColor(context, R.color.gray4));
            tvCreated.setTextColor(ContextCompat.getColor(context, R.color.gray4));
            tvWon.setTextColor(ContextCompat.getColor(context, R.color.gray4));
            tvCreatedBottom.setTextColor(ContextCompat.getColor(context, R.color.gray4));

            ivBanner.setVisibility(View.VISIBLE);
            tvBanner.setVisibility(View.VISIBLE);
            tvBanner.setText("Ainda não conquistado!");

            // The mini badge stays hidden here whatever the level.
            ivAble.setVisibility(View.VISIBLE);
            ivMiniBadge.setVisibility(View.GONE);
            tvMiniBadge.setText("");
            ImageUtil.setImage(context, badge.urlImageDisable, ivBadge);
            tvSubtitle.setText(badge.tip);
            tvCreated.setText("");
            tvWon.setText("");
            tvCreatedBottom.setText("Criado em " + badge.dateCreate);
        }

        // Set on each bind, replacing whatever listener a recycled row had. adapterListener must
        // not be null, or a tap throws.
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.clickedClose();
            }
        });

        return convertView;
    }


}
