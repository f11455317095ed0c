/*
 * Shows the signed-in user's level, the four level images, the hoppys still needed, the monthly
 * rank and the badge count. It also links to the ranking, the badges and a help screen on earning
 * points. The user is read once from Api in onCreate, and fillProfile then writes it into the
 * views bound in onCreateView; nothing is filled when no one is signed in. Each link has an image
 * button and a surrounding row, and both send the same analytics event and open the same screen.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.SquareLayout;

public class SaibaMaisFragment extends RootFragment {
    private Context context;
    Progress progress;
    private ImageButton btRanking, btBadges, btComoGanhar;
    private TextView tvLevel;
    private ImageView ivLevel1, ivLevel2, ivLevel3, ivLevel4;
    private TextView tvNext;
    private TextView tvRanking, tvRankingSubtitle;
    private TextView tvBadges, tvBadgesSubtitle;
    private TextView tvComoGanhar;
    private RelativeLayout rlRanking, rlBadges, rlComoGanhar;
    /**
     * Read once in onCreate and not reassigned in this class, so the screen shows the user as it
     * was at that moment.
     */
    private HoUser user;
    private SquareLayout slLevel1, slLevel2, slLevel3, slLevel4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Infla o layout neste fragment
        convertView = inflater.inflate(R.layout.fragment_saiba_mais, container, false);
        loadComponents(convertView);
        loadActions();

        return convertView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Carrega o contexto
        context = getContext();
        progress = new Progress(context);

        // Null when no one is signed in; onActivityCreated then skips fillProfile, while the
        // ranking and badge handlers still pass this value on.
        user = Api.getInstance().user;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (user != null) {
            // Runs after onCreateView, so the views that fillProfile writes into are already
            // bound.
            fillProfile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void loadComponents(View convertView) {
        //Seta os valores iniciais dos componentes do fragment
        tvLevel = (TextView) convertView.findViewById(R.id.tvLevel);
        slLevel1 = (SquareLayout) convertView.findViewById(R.id.slLevel1);
        slLevel2 = (SquareLayout) convertView.findViewById(R.id.slLevel2);
        slLevel3 = (SquareLayout) convertView.findViewById(R.id.slLevel3);
        slLevel4 = (SquareLayout) convertView.findViewById(R.id.slLevel4);
        ivLevel1 = (ImageView) convertView.findViewById(R.id.ivLevel1);
        ivLevel2 = (ImageView) convertView.findViewById(R.id.ivLevel2);
        ivLevel3 = (ImageView) convertView.findViewById(R.id.ivLevel3);
        ivLevel4 = (ImageView) convertView.findViewById(R.id.ivLevel4);
        tvNext = (TextView) convertView.findViewById(R.id.tvNext);
        rlRanking = (RelativeLayout) convertView.findViewById(R.id.rlRanking);
        rlBadges = (RelativeLayout) convertView.findViewById(R.id.rlBadges);
        rlComoGanhar = (RelativeLayout) convertView.findViewById(R.id.rlComoGanhar);
        btRanking = (ImageButton) convertView.findViewById(R.id.btRanking);
        btBadges = (ImageButton) convertView.findViewById(R.id.btBadges);
        btComoGanhar = (ImageButton) convertView.findViewById(R.id.btComoGanhar);
        tvRanking = (TextView) convertView.findViewById(R.id.tvRanking);
        tvRankingSubtitle = (TextView) convertView.findViewById(R.id.tvRankingSubtitle);
        tvBadges = (TextView) convertView.findViewById(R.id.tvBadges);
        tvBadgesSubtitle = (TextView) convertView.findViewById(R.id.tvBadgesSubtitle);
        tvComoGanhar = (TextView) convertView.findViewById(R.id.tvComoGanhar);
    }

    private void loadActions() {
        //Ranking
        btRanking.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRanking));
        btRanking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Ranking");

                goToRanking(user);

            }
        });
        // The whole row is clickable too and does the same as the button.
        rlRanking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Ranking");

                goToRanking(user);

            }
        });

        //Badges
        btBadges.setOnTouchListener(new ButtonHighlighterOnTouchListener(btBadges));
        btBadges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Badges");

                goToBadges(user);

            }
        });
        rlBadges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Badges");

                goToBadges(user);

            }
        });

        //Como Ganhar Hoppys
        btComoGanhar.setOnTouchListener(new ButtonHighlighterOnTouchListener(btComoGanhar));
        btComoGanhar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Help");

                goToGanharPontos();

            }
        });
        rlComoGanhar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(SaibaMaisFragment.this, "Help");

                goToGanharPontos();

            }
        });
    }


    @Override
    public String gaScreenName() {
        return "Saiba Mais";
    }

    public void fillProfile() {
        if (user != null) {
            tvLevel.setText(user.levelName);
            // All four level images are loaded every time, with ic_profile as the placeholder,
            // though only one of their containers is made visible below.
            LazyImage.getInstance(context).DisplayImage(user.urlImageLevel1,ivLevel1, R.drawable.ic_profile);
            LazyImage.getInstance(context).DisplayImage(user.urlImageLevel2,ivLevel2, R.drawable.ic_profile);
            LazyImage.getInstance(context).DisplayImage(user.urlImageLevel3,ivLevel3, R.drawable.ic_profile);
            LazyImage.getInstance(context).DisplayImage(user.urlImageLevel4,ivLevel4, R.drawable.ic_profile);

            // levelIndex picks the one visible container: 0 or below shows level 1, up to 33 shows
            // level 2, up to 66 shows level 3, and anything above 66 shows level 4. Example: 50 is
            // above 33 but not above 66, so only slLevel3 is shown.
            if (user.levelIndex <= 0) {
                slLevel1.setVisibility(View.VISIBLE);
                slLevel2.setVisibility(View.GONE);
                slLevel3.setVisibility(View.GONE);
                slLevel4.setVisibility(View.GONE);
            } else if (user.levelIndex <= 33) {
                slLevel1.setVisibility(View.GONE);
                slLevel2.setVisibility(View.VISIBLE);
                slLevel3.setVisibility(View.GONE);
                slLevel4.setVisibility(View.GONE);
            } else if (user.levelIndex <= 66) {
                slLevel1.setVisibility(View.GONE);
                slLevel2.setVisibility(View.GONE);
                slLevel3.setVisibility(View.VISIBLE);
                slLevel4.setVisibility(View.GONE);
            } else {
                slLevel1.setVisibility(View.GONE);
                slLevel2.setVisibility(View.GONE);
                slLevel3.setVisibility(View.GONE);
                slLevel4.setVisibility(View.VISIBLE);
            }
            // This text is always replaced by the branch below.
            tvNext.setText("Faltam "+user.countNextLevel+" Hoppys para o próximo nível.");
            tvRankingSubtitle.setText("Você está em "+user.rankMonthly+" este mês");
            tvBadgesSubtitle.setText("Você possui "+user.countBadges+" badges");

            // The count is shown, with its number in bold through Html.fromHtml, only while hoppys
            // are still needed and levelIndex is 66 or lower; otherwise the maximum-level message
            // appears. Example: a countNextLevel of 0, or a levelIndex of 80, both show that
            // message.
            if (user.countNextLevel > 0 && user.levelIndex <= 66) {
                Spanned text =  Html.fromHtml("Faltam <b>"+user.countNextLevel +" Hoppys</b> para o próximo nível.");
                tvNext.setText(text);
            } else {
                tvNext.setText("Parabéns! Você já está no nível máximo!");
                // Makes the whole text bold; nothing in this method sets the typeface back, so the
                // bold stays on this view.
                tvNext.setTypeface(null, Typeface.BOLD);
            }

        }


    }




}
