/*
 * Shows the screen reached after a rejected match, offering Close, Back, Redo and Search. onCreate
 * reads the beer, the post and a fromScan flag from the arguments. onCreateView inflates the
 * layout and binds the buttons, and onActivityCreated then sets which top button is visible. It
 * also carries a verification request for the post that shows a confirmation and leaves the screen
 * on success. That request uses one progress dialog, closed on every outcome.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ScannerAnswerNoFragment extends RootFragment {

    private Context context;
    /**
     * Built in onCreate; it is shown only for the duration of callSendVerification's request.
     */
    Progress progress;

    private boolean isUsingService;
    /**
     * Read from "fromScan", which is false when the key is absent.
     */
    private boolean isFromScan;

    private HoPost post;
    private HoBeer beer;

    private TextView tvTitle;
    private TextView tvSmall;
    private TextView tvBig;

    private ImageButton btClose;
    private ImageButton btBack;
    private ImageButton btRedo;
    private ImageButton btSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_scanner_answer_no, container, false);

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

        // The arguments bundle is required; the reads below dereference it directly.
        final Bundle bundle = this.getArguments();

        // A parcelled beer wins; otherwise only objID is filled from "idBeer", defaulting to 0.
        if (bundle.getParcelable("beer") != null) {
            beer = bundle.getParcelable("beer");
        } else {
            beer.objID = bundle.getLong("idBeer", 0);
        }

        // "post" may carry either a parcelable or a long id. A type mismatch makes getParcelable
        // return null, so an id stored with putLong lands in objID.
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

        // Back is always hidden and Close always shown, whatever the arguments contained.
        btBack.setVisibility(View.GONE);
        btClose.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadComponents(View convertView) {
        // All views come from the just-inflated layout, so this must run before loadActions wires
        // them.
        btClose = (ImageButton) convertView.findViewById(R.id.btClose);
        btBack = (ImageButton) convertView.findViewById(R.id.btBack);

        tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        tvSmall = (TextView) convertView.findViewById(R.id.tvSmall);
        tvBig = (TextView) convertView.findViewById(R.id.tvBig);

        btRedo = (ImageButton) convertView.findViewById(R.id.btRedo);
        btSearch = (ImageButton) convertView.findViewById(R.id.btSearch);
    }

    private void loadActions() {
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAnswerNoFragment.this, "Close");
                // Unlike the other screens' Close, this calls goBackToRootAndGoBackToTab rather
                // than goBackAndBackToTab.
                goBackToRootAndGoBackToTab();
            }
        });

        btBack.setOnTouchListener(new ButtonHighlighterOnTouchListener(btBack));
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAnswerNoFragment.this, "Back");
                // Back and Redo both call goToTabRoot(2); only the analytics label tells them
                // apart.
                goToTabRoot(2);
            }
        });

        btSearch.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSearch));
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAnswerNoFragment.this, "Search");
                // Leaves through RootFragment's goBackScanAndGoToSearch, logging the click first.
                goBackScanAndGoToSearch();
            }
        });

        btRedo.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRedo));
        btRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(ScannerAnswerNoFragment.this, "Redo");
                goToTabRoot(2);
            }
        });
    }

    /**
     * Sends post.objID for verification. On success, it shows a confirmation and leaves via
     * goBackAndBackToTab.
     */
    public void callSendVerification() {
        if (NetworkUtils.isOnline(context)) {
            progress.show();
            Api.getInstance().sendVerification(context, post.objID, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Dismissing and navigating sit in one try, so an exception is logged and the
                    // dialog still closes. verifyMessages runs either way.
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
                    // Shows only the first error message, which relies on errmsg being non-empty.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        } else {
            // The dialog was not shown on this path; the check covers one still open from a
            // previous request.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    @Override
    public String gaScreenName() {
        return "Scan Error";
    }
}
