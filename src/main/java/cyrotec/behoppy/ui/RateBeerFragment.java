/*
 * Screen where the logged-in user scores one beer. The first panel holds an overall star count and
 * a comment of up to 140 characters, and an optional second panel adds aroma, appearance, taste
 * and body stars. onCreate reads the beer and any existing rating from the arguments, onCreateView
 * finds the views and wires the buttons, and onActivityCreated fills the image, title, bars and
 * character counter from those objects. Both send paths first run checkCommentAndScore, then check
 * connectivity and the Api user before sending. A successful send leaves the screen through
 * goBack.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.whinc.widget.ratingbar.RatingBar;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoRating;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class RateBeerFragment extends RootFragment {

    /**
     * Taken in onCreate and passed to Progress, LazyImage, NetworkUtils and every Api message
     * call.
     */
    private Context context;
    private boolean isUsingService;
    /**
     * Shown before a rating request starts and dismissed by both response callbacks.
     */
    Progress progress;

    private LinearLayout llFirstView;
    private TextView tvTitle, tvNumber, tvTitleTwo;

    private RatingBar ratingGeneral, ratingAroma, ratingAparencia, ratingSabor, ratingCorpo;
    private EditText etComment;

    private Button btNext, btSend, btSendFull;

    private FrameLayout flSecondView;
    private ImageView ivBeer;

    /**
     * Both are filled in onCreate. A rating objID of 0 marks a new rating, and onActivityCreated
     * then resets every bar to 0.
     */
    private HoBeer beer;
    private HoRating rating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadComponents must run before loadActions, since the listeners are attached to the
        // buttons it looks up.
        convertView = inflater.inflate(R.layout.fragment_rate_beer, container, false);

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

        // Empty defaults are created first, so that when no Parcelable is passed only the id is
        // set on an otherwise blank object. The arguments bundle is used without a null check, so
        // this fragment expects arguments to be set.
        this.beer = new HoBeer();
        this.rating = new HoRating();

        Bundle args = getArguments();

        if(args.getParcelable("beer") != null) {
            this.beer = args.getParcelable("beer");
        }else {
            // idBeer falls back to 0 when the key is absent.
            this.beer.objID = args.getLong("idBeer", 0);
        }

        if(args.getParcelable("rating") != null) {
            this.rating = args.getParcelable("rating");
        } else {
            // The same key is read as a long when no Parcelable is stored under it. Bundle.getLong
            // returns the default 0 when the key is missing or holds another type, which leaves
            // the screen in new-rating mode.
            this.rating.objID = args.getLong("rating", 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so ivBeer and the other views already exist. ic_bottle is
        // the fallback drawable handed to LazyImage.
        LazyImage.getInstance(context).DisplayImage(beer.urlImage, this.ivBeer, R.drawable.ic_bottle);

        tvTitle.setText(MyFunctions.getTextStyleSpan("Quantas estrelas você dá para  " + beer.name, beer.name));

        // For an existing rating, the comment and all five star counts are restored from it.
        if(rating.objID != 0) {
            etComment.setText(rating.comment);

            ratingGeneral.setCount(rating.score);

            ratingAroma.setCount(rating.aroma_score);

            ratingAparencia.setCount(rating.appearance_score);

            ratingSabor.setCount(rating.taste_score);

            ratingCorpo.setCount(rating.body_score);

        } else {
            // For a new rating every bar starts at 0. checkCommentAndScore rejects an overall 0,
            // so the user must pick a score before moving on or sending.
            ratingGeneral.setCount(0);

            ratingAroma.setCount(0);

            ratingAparencia.setCount(0);

            ratingSabor.setCount(0);

            ratingCorpo.setCount(0);
        }

        // This sets the counter even when no comment was restored and setText never ran.
        updateLimitCharacters();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab bar is hidden while this screen is shown. onDetach calls showTab(true), so the
        // tab bar returns once the fragment leaves.
        this.showTab(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.showTab(true);
    }

    private void loadComponents(View convertView) {
        ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);
        llFirstView = (LinearLayout) convertView.findViewById(R.id.llFirstView);
        tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

        ratingGeneral = (RatingBar) convertView.findViewById(R.id.ratingGeneral);
        tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
        etComment = (EditText) convertView.findViewById(R.id.etComment);

        btNext = (Button) convertView.findViewById(R.id.btNext);

        flSecondView = (FrameLayout) convertView.findViewById(R.id.flSecondView);

        tvTitleTwo = (TextView) convertView.findViewById(R.id.tvTitleTwo);

        ratingAroma = (RatingBar) convertView.findViewById(R.id.ratingAroma);
        ratingAparencia = (RatingBar) convertView.findViewById(R.id.ratingAparencia);
        ratingSabor = (RatingBar) convertView.findViewById(R.id.ratingSabor);
        ratingCorpo = (RatingBar) convertView.findViewById(R.id.ratingCorpo);

        btSend = (Button) convertView.findViewById(R.id.btSend);

        btSendFull = (Button) convertView.findViewById(R.id.btSendFull);


        // The watcher field is initialised when the fragment is constructed, so it already exists
        // here.
        etComment.addTextChangedListener(mTextEditorWatcher);
    }

    private void loadActions() {
        btNext.setOnTouchListener(new ButtonHighlighterOnTouchListener(btNext));
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RateBeerFragment.this, "Next", beer.name);

                callNext();
            }
        });

        btSend.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSend));
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RateBeerFragment.this, "Send Rating Simple", beer.name);

                callSendRate();
            }
        });

        btSendFull.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSendFull));
        btSendFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(RateBeerFragment.this, "Send Rating Full", beer.name);

                callSendFullRate();
            }
        });
    }

    // --------------------------------------------------------------------------------------
    // Edit Text Watcher
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The counter is recomputed after every edit, from the final text only.
        public void afterTextChanged(Editable s) {
            updateLimitCharacters();
        }
    };

    public void updateLimitCharacters() {
        // Remaining is 140 minus the current length. For example, 100 characters shows 40 and 150
        // shows -10. The counter does not block typing; checkCommentAndScore is what refuses a
        // length above 140.
        tvNumber.setText((140 - etComment.getText().toString().length()) + " caracteres restantes");
    }

    public void callNext() {
        // The second panel with the four detailed bars opens only after the comment length and
        // overall score pass. Otherwise the first panel stays and the check's message is shown.
        if(checkCommentAndScore()) {
            llFirstView.setVisibility(View.GONE);
            flSecondView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checks of callNext and of both sends: the length check runs first, then the score. A
     * failed check shows its message and returns false.
     */
    private boolean checkCommentAndScore() {
        if(etComment.getText().toString().length() > 140) {
            Api.getInstance().createSimpleMessage(context, "error", "Falta pouco!", "Por favor, preencha com o máximo de 140 caracteres =)");
            return false;
        } else if(ratingGeneral.getCount() == 0) {
            Api.getInstance().createSimpleMessage(context, "error", "Falta pouco!", "Por favor, dê uma nota! =)");
            return false;
        }
        return true;
    }

    /**
     * Sends only the overall score and the comment, after the same checks as callSendFullRate: a
     * comment of at most 140 characters and an overall score that is not 0.
     */
    public void callSendRate() {
        if(!checkCommentAndScore()) {
            return;
        }
        // When offline nothing is sent: any open progress is closed and the user is asked to
        // connect.
        if(NetworkUtils.isOnline(context)) {
            // Without a logged-in Api user the rating is not sent, and goToLogin is called
            // instead.
            if(Api.getInstance().user != null) {
                progress.show();

                // Only the overall bar and the comment go to Api.rating. The four detailed bars
                // are not read on this path.
                Api.getInstance().rating(context, beer.objID, ratingGeneral.getCount(), etComment.getText().toString(),new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        try {

                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            // On success, onResume is called on the fragment returned by
                            // getLastChild before goBack, and then verifyMessages runs. If any of
                            // these throws, the exception is logged, the progress is closed and
                            // the screen stays open.
                            getLastChild().onResume();
                            goBack();

                            Api.getInstance().verifyMessages(context);

                        } catch (Exception e) {
                            Log.e("Report Error", "" + e.getMessage());

                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {

                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        // Only the first entry of errmsg is shown.
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            }else {
                goToLogin();
            }
        } else {

            if(progress.isShowing())
                progress.dismiss();

            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }


    /**
     * Follows the same order of checks and callbacks as callSendRate. ratingComplete also receives
     * the aroma, appearance, taste and body counts, in that order. Only the overall bar is
     * validated, so detailed bars left at 0 are sent as 0.
     */
    public void callSendFullRate() {

        if(checkCommentAndScore()) {

            if(NetworkUtils.isOnline(context)) {

                if(Api.getInstance().user != null) {
                    progress.show();

                    // The detailed counts are read at send time, so the values on the second panel
                    // are what get submitted.
                    Api.getInstance().ratingComplete(context, beer.objID, ratingGeneral.getCount(), etComment.getText().toString(), ratingAroma.getCount(), ratingAparencia.getCount(), ratingSabor.getCount(), ratingCorpo.getCount(), new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject j) {
                            try {

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                getLastChild().onResume();
                                goBack();

                                Api.getInstance().verifyMessages(context);

                            } catch (Exception e) {
                                Log.e("Report Error", "" + e.getMessage());

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onError(int errno, ArrayList<String> errmsg) {

                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                        }
                    });

                }else {
                    goToLogin();
                }
            } else {

                if(progress.isShowing())
                    progress.dismiss();

                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    @Override
    public String gaScreenName() {
        return "Beer Rating";
    }

}
