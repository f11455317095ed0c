/*
 * Shows a beer match (its picture, name and brand) and lets the user confirm it, reject it or
 * close the screen. onCreate reads the beer and post from the fragment arguments. onCreateView
 * inflates the layout and wires the buttons, and onActivityCreated then fills the views from the
 * beer, so the arguments are already in place when the views are populated. Rejecting the match
 * sends a verification request for the post and, on success, opens the answer-no screen. A second
 * request downloads the post's original image and can hand it to shareImage, and both requests
 * share one progress dialog.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.Bitmap;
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
import cyrotec.behoppy.utils.ApiBinaryResponseHandler;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ScannerAfterFragment extends RootFragment {

    /**
     * Captured once in onCreate and reused for the progress dialog, image loading and every Api
     * call.
     */
    private Context context;
    /**
     * Created in onCreate, shown just before each network request and dismissed in every callback
     * and in the offline branch.
     */
    Progress progress;

    /**
     * Set to false in onCreate; nothing else in this class reads or writes it.
     */
    private boolean isUsingService;
    /**
     * Either the parcelled object from the arguments or a fresh instance carrying only an id; see
     * onCreate.
     */
    private HoPost post;
    private HoBeer beer;
    /**
     * Holds the bitmap from the latest successful download and is replaced on each call.
     */
    private Bitmap pictureToSend;

    private TextView tvCompany;
    private TextView tvName;

    private ImageView ivBeer;

    private ImageButton btClose;
    private ImageButton btYes;
    private ImageButton btNotBeer;
    private ImageButton btDontKnow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // convertView is not declared in this class, so it is a field inherited from RootFragment
        // that this assignment fills.
        convertView = inflater.inflate(R.layout.fragment_scanner_after, container, false);

        // loadComponents must run first, because loadActions attaches listeners to the buttons it
        // looks up and would hit null fields otherwise.
        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the fragment is attached, so the context taken here is available to
        // all later callbacks.
        context = getContext();

        progress = new Progress(context);

        isUsingService = false;
        beer = new HoBeer();
        post = new HoPost();

        // The fragment needs an arguments bundle, because the lines below read from it without a
        // null check.
        final Bundle bundle = this.getArguments();

        // A parcelled beer takes precedence. Otherwise only objID is set, from "idBeer" with a
        // default of 0, and all other fields keep HoBeer's defaults.
        if (bundle.getParcelable("beer") != null) {
            beer = bundle.getParcelable("beer");
        } else {
            beer.objID = bundle.getLong("idBeer", 0);
        }

        // The same "post" key may hold a parcelable or a long. Bundle getters return null or the
        // default when the type does not match. For example, arguments built with putLong("post",
        // 42) make getParcelable return null, so post.objID becomes 42.
        if (bundle.getParcelable("post") != null) {
            post = bundle.getParcelable("post");
        } else {
            post.objID = bundle.getLong("post", 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run, so ivBeer is bound. ic_bottle is passed to the loader
        // alongside the beer's image URL.
        LazyImage.getInstance(context).DisplayImage(beer.urlImage, ivBeer, R.drawable.ic_bottle);

        tvName.setText(beer.name);
        // This line needs beer.brand to be set, which matters when the beer came only from an id.
        tvCompany.setText(beer.brand.name);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadComponents(View convertView) {
        ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);

        tvName = (TextView) convertView.findViewById(R.id.tvName);
        tvCompany = (TextView) convertView.findViewById(R.id.tvCompany);

        btClose = (ImageButton) convertView.findViewById(R.id.btClose);

        btYes = (ImageButton) convertView.findViewById(R.id.btYes);
        btNotBeer = (ImageButton) convertView.findViewById(R.id.btNotBeer);
        btDontKnow = (ImageButton) convertView.findViewById(R.id.btDontKnow);
    }

    private void loadActions() {
        // The touch listener handles the pressed highlight; the click listener below does the
        // actual work.
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAfterFragment.this, "Close");
                goBackAndBackToTab();
            }
        });

        btYes.setOnTouchListener(new ButtonHighlighterOnTouchListener(btYes));
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAfterFragment.this, "See Details");
                AnalyticsUtil.trackBeerView(ScannerAfterFragment.this, beer.name);
                // Analytics events are recorded before navigating, so they are sent even though
                // this fragment is left immediately.
                goBackAndGoToBeer(beer);
            }
        });

        btNotBeer.setOnTouchListener(new ButtonHighlighterOnTouchListener(btNotBeer));
        btNotBeer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAfterFragment.this, "Not Beer");
                // "Not Beer" and "Dont Know Beer" both send the same verification; only the
                // analytics label differs.
                callSendVerification();
            }
        });

        btDontKnow.setOnTouchListener(new ButtonHighlighterOnTouchListener(btDontKnow));
        btDontKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAfterFragment.this, "Dont Know Beer");
                callSendVerification();
            }
        });
    }

    /**
     * Fetches post.urlImageOriginal as a bitmap. With share false, it only stores the result in
     * pictureToSend for later use.
     */
    public void downloadImageToShare(final boolean share) {
        // The connectivity check comes first, so when offline no dialog is shown and no request is
        // made.
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            Api.getInstance().downloadImage(context, post.urlImageOriginal, new ApiBinaryResponseHandler() {
                @Override
                public void onSuccess(Bitmap picture) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    pictureToSend = picture;
                    if (share)
                        shareImage(pictureToSend);
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Only the first error string is shown, so the handler expects errmsg to hold
                    // at least one entry.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            // This branch never showed the dialog itself; the guard only closes one left open by
            // an earlier request.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    /**
     * Sends post.objID through sendVerification. On success, it opens the answer-no screen with
     * the post and a true flag.
     */
    public void callSendVerification() {
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            Api.getInstance().sendVerification(context, post.objID, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The try covers dismissing and navigating, so a failure there is logged and
                    // the dialog is still closed. verifyMessages still runs after either path.
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        goToScanAnswerNo(post, true);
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
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    @Override
    public String gaScreenName() {
        return "Scanner After";
    }
}
