/*
 * Shows the post's photo with one of two message sets, chosen by the fromScan argument. One is a
 * please-wait notice with Back and a bottom Close; the other is a not-a-beer notice with only the
 * top Close. onCreate reads the beer, the post and the flag from the arguments. onCreateView
 * inflates the layout and wires the buttons, and onActivityCreated loads the image and applies the
 * chosen variant. It also carries a verification request for the post that confirms and leaves the
 * screen on success, with a shared progress dialog closed on every outcome.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoPost;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ScannerWaitFragment extends RootFragment {

    private Context context;
    /**
     * Created in onCreate and used only around callSendVerification's request.
     */
    Progress progress;

    private boolean isUsingService;
    /**
     * Defaults to false when the "fromScan" argument is missing, which selects the not-a-beer
     * variant.
     */
    private boolean isFromScan;

    private HoPost post;
    private HoBeer beer;

    private TextView tvTitle;
    private TextView tvSmall;
    private TextView tvBig;

    private ImageButton btClose;
    private ImageButton btCloseBottom;
    private ImageButton btBack;
    private ImageButton btRedo;
    /**
     * Wired in loadActions, but never shown or hidden by onActivityCreated, so the layout alone
     * sets its visibility.
     */
    private ImageButton btAlbum;

    private ImageView ivLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_scanner_wait, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        progress = new Progress(context);

        isUsingService = false;
        beer = new HoBeer();
        post = new HoPost();

        // An arguments bundle must be supplied; every read below uses it without a null check.
        final Bundle bundle = this.getArguments();

        // A parcelled beer is preferred; without it only objID is set from "idBeer", defaulting to
        // 0.
        if (bundle.getParcelable("beer") != null) {
            beer = bundle.getParcelable("beer");
        } else {
            beer.objID = bundle.getLong("idBeer", 0);
        }

        // "post" is read as a parcelable first, then as a long. A long stored under "post" makes
        // getParcelable return null, so for putLong("post", 7) objID becomes 7.
        if (bundle.getParcelable("post") != null) {
            post = bundle.getParcelable("post");
        } else {
            post.objID = bundle.getLong("post", 0);
        }

        isFromScan = bundle.getBoolean("fromScan", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //setar imagem
        LazyImage.getInstance(context).DisplayImage(post.urlImage, ivLeft, R.drawable.ic_bottle);

        // With fromScan true, Back and the bottom Close are shown and the top Close hidden. With
        // false or absent, Back and the bottom Close are hidden and the top Close shown. Each
        // variant also sets its own title, small text and big text.
        if (isFromScan) {
            btBack.setVisibility(View.VISIBLE);
            btClose.setVisibility(View.GONE);
            btCloseBottom.setVisibility(View.VISIBLE);
            tvTitle.setText("Hm, aguarde um pouco...");
            tvSmall.setText("Para uma melhor experiência, verifique se a sua foto está com o rótulo legível.");
            tvBig.setText("o beHoppy aprende com a sua contribuição, aguarde enquanto nossos analistas indentificam sua cerveja!");
        } else {
            btBack.setVisibility(View.GONE);
            btClose.setVisibility(View.VISIBLE);
            btCloseBottom.setVisibility(View.GONE);
            tvTitle.setText("Nao é uma cerveja!");
            tvSmall.setText("Esta foto não é de uma cerveja ou a foto não está no padrão adequado.");
            tvBig.setText("Ajude a gente a melhorar o beHoppy, ao enviar sua foto o sistema aprende qual é a cerveja e fica cada vez melhor!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadComponents(View convertView) {
        // These lookups must finish before loadActions, which attaches listeners to every button
        // found here.
        btClose = (ImageButton) convertView.findViewById(R.id.btClose);
        btBack = (ImageButton) convertView.findViewById(R.id.btBack);

        tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        ivLeft = (ImageView) convertView.findViewById(R.id.ivLeft);
        tvSmall = (TextView) convertView.findViewById(R.id.tvSmall);
        tvBig = (TextView) convertView.findViewById(R.id.tvBig);

        btCloseBottom = (ImageButton) convertView.findViewById(R.id.btCloseBottom);
        btRedo = (ImageButton) convertView.findViewById(R.id.btRedo);
        btAlbum = (ImageButton) convertView.findViewById(R.id.btAlbum);
    }

    private void loadActions() {
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerWaitFragment.this, "Close");
                // The top Close and the bottom Close share the same navigation; only their
                // analytics labels differ.
                goBackAndBackToTab();
            }
        });


        btCloseBottom.setOnTouchListener(new ButtonHighlighterOnTouchListener(btCloseBottom));
        btCloseBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerWaitFragment.this, "Close Bottom");
                goBackAndBackToTab();
            }
        });

        btBack.setOnTouchListener(new ButtonHighlighterOnTouchListener(btBack));
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerWaitFragment.this, "Back");
                // Back and Redo both just pop this screen with goBack, unlike Close, which also
                // returns to the tab.
                goBack();
            }
        });

        btAlbum.setOnTouchListener(new ButtonHighlighterOnTouchListener(btAlbum));
        btAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerWaitFragment.this, "Album");
                // Leaves through RootFragment's goBackAndClickAlbum after recording the click.
                goBackAndClickAlbum();
            }
        });

        btRedo.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRedo));
        btRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerWaitFragment.this, "Redo");
                goBack();
            }
        });

    }

    /**
     * Sends post.objID for verification. On success, it shows a confirmation and returns via
     * goBackAndBackToTab.
     */
    public void callSendVerification() {
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            Api.getInstance().sendVerification(context, post.objID, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The try makes sure a failure while dismissing or navigating is logged and
                    // the dialog still closes. verifyMessages then runs regardless.
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        Api.getInstance().createSimpleSuccessMessage(context, "Enviada!");
                        goBackAndBackToTab();
                    } catch (Exception e) {
                        Log.e("Scanner After", e.getMessage());
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Displays the first error string only, so at least one message must be
                    // present.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            // Nothing was shown on this path; the guard only closes a dialog left open by an
            // earlier request.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    @Override
    public String gaScreenName() {
        return "Scanner Wait";
    }

}
