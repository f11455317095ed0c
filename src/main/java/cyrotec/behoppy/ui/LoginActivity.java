/*
 * Runs the sign-in screen: a looping background video, a Facebook sign-in button, a skip button
 * and two hidden corner areas that switch the server environment. Tapping the Facebook button
 * while online opens the Facebook login. The result comes back through onActivityResult into the
 * callback manager, whose success handler keeps the token and passes it to the app's own login
 * call. A successful server login stores the returned user, and goToTabbar then opens either the
 * post-login social screen or the main screen on the requested tab. The video player is created
 * and released with the surface, and mVideoUri must be set before the surface appears.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.BaseActivity;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;

public class LoginActivity extends BaseActivity implements AnalyticsUtil.GaScreen {

    private TextView tvEnv;
    private LinearLayout btnEntrarFacebook;
    private TextView btnPular;
    private FrameLayout btLeft;
    private FrameLayout btRight;
    /**
     * Counts alternating taps between the two corner areas. isLeft and isRight record which side
     * was tapped last; both false means no sequence is under way.
     */
    private int countEnv;
    private boolean isLeft;
    private boolean isRight;

    private Context context;
    Progress progress;
    /**
     * Tab requested by the launching intent under "tab", or 0 when absent; -1 makes goToTabbar
     * just close this screen.
     */
    private int tabToGo;

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mActiveSurface;
    private Uri mVideoUri;

    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;

    /**
     * Facebook token string handed to the server login; set by the login callback and replaced by
     * the token tracker whenever a non-null token arrives.
     */
    private String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setStatusBarColor(this, R.color.black);

        context = this;
        progress = new Progress(context);

        Intent intent = getIntent();
        tabToGo = intent.getIntExtra("tab", 0);

        loadComponents();
        loadActions();

        // The callback manager must exist before registerCallback uses it and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(context);

        // These handlers run only after onActivityResult passes the Facebook login's result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        access_token = loginResult.getAccessToken().getToken();
                        loginComFacebook();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only closes the progress dialog opened by the Facebook
                        // button, leaving the user on this screen.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        Api.getInstance().createSimpleErrorMessage(context, exception.toString());
                    }
                });

        // Keeps access_token current when the SDK replaces the token; a null token leaves the
        // previous string in place.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    access_token = currentAccessToken.getToken();
                }
            }
        };

        // If the access token is available already assign it.
        accessToken = AccessToken.getCurrentAccessToken();

        // The environment label starts hidden; onResume calls showLabelEnv, which decides whether
        // it is shown.
        tvEnv.setAlpha(0);
    }

    /**
     * Shows the label at full opacity when Api reports a non-production environment, and empties
     * and hides it otherwise.
     */
    private void showLabelEnv()
    {
        if (Api.getInstance().isProduction(context))
        {
            tvEnv.setText("");
            tvEnv.setAlpha(0);
        }
        else
        {
            tvEnv.setText("Ambiente Homolog");
            tvEnv.setAlpha(1);
        }
    }

    /**
     * Handles a tap on the left area. A tap on the side opposite the last one adds one to
     * countEnv, and a tap on the same side restarts the count at 0. Starting with no sequence, the
     * taps L R L R L R L give counts 0,1,2,3,4,5,6, so the seventh tap, a left one, passes 5 and
     * sets the base URL with ":valida".
     */
    private void leftClicked() {
        if (!isLeft && !isRight) {
            countEnv = 0;

            isLeft = true;
            isRight = false;
        } else if (isRight) {
            isLeft = true;
            isRight = false;
            countEnv++;

            // After the switch the sequence state is cleared, so a new sequence can start from
            // either side.
            if (countEnv > 5) {
                Api.getInstance().setBaseUrl(context, ":valida");
                showLabelEnv();

                countEnv = 0;

                isLeft = false;
                isRight = false;
            }
        } else if (isLeft) {
            countEnv = 0;

            isLeft = true;
            isRight = false;
        }
    }

    /**
     * Mirror of leftClicked: starting from the right, R L R L R L R ends on a right tap with count
     * 6 and sets the base URL with ":prod".
     */
    private void rightClicked() {
        if (!isLeft && !isRight) {
            countEnv = 0;

            isLeft = false;
            isRight = true;
        } else if (isLeft) {
            isLeft = false;
            isRight = true;
            countEnv++;

            if (countEnv > 5) {
                Api.getInstance().setBaseUrl(context, ":prod");
                showLabelEnv();

                countEnv = 0;

                // Here the right flag stays set, so the next left tap counts as an alternation and
                // brings the count to 1.
                isLeft = false;
                isRight = true;
            }
        } else if (isRight) {
            countEnv = 0;

            isLeft = false;
            isRight = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // surfaceCreated reads this URI, so it is set on every resume before the surface comes up.
        mVideoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.login_video);
        // Re-reads the environment each time the screen returns to the front.
        showLabelEnv();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player may already be null if surfaceDestroyed released it first.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Stops the tracker created in onCreate so it no longer writes into this activity.
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result is what drives the Facebook callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Sets the URI again, because the player is rebuilt in surfaceCreated when the screen
        // comes back from the Facebook login.
        mVideoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.login_video);
    }

    private void loadComponents() {
        SurfaceView mSurface = (SurfaceView) findViewById(R.id.surface);
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mActiveSurface = holder;
                    // If creation fails, MediaPlayer.create returns null, the next call throws
                    // into the empty catch, and the screen shows no video.
                    mMediaPlayer = MediaPlayer.create(getApplicationContext(), mVideoUri, mActiveSurface);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.start();
                    mMediaPlayer.setDisplay(holder);
                } catch (Exception e) {
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player goes with its surface; surfaceCreated makes a new one when the
                // screen is shown again.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        });

        btnEntrarFacebook = (LinearLayout) findViewById(R.id.btnEntrarFacebook);
        btnPular = (TextView) findViewById(R.id.btnPular);
        tvEnv = (TextView) findViewById(R.id.tvEnv);
        btLeft = (FrameLayout) findViewById(R.id.btLeft);
        btRight = (FrameLayout) findViewById(R.id.btRight);
    }

    private void loadActions() {
        btnEntrarFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is tracked before the online check, so offline taps are counted too.
                AnalyticsUtil.trackClick(LoginActivity.this, "Login Facebook");

                if (NetworkUtils.isOnline(context)) {
                    // The dialog stays up until a Facebook callback or the server login closes it.
                    progress.show();

                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                            Arrays.asList("email", "public_profile"));
                } else {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
                }
            }
        });

        btnPular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsUtil.trackClick(LoginActivity.this, "Skip");

                // Tabs 1, 2 and 4 become 0 when skipping. Any other value, such as 3 or -1, passes
                // unchanged, and -1 makes goToTabbar close the screen.
                if (tabToGo == 1 ||
                        tabToGo == 2 ||
                        tabToGo == 4) {
                    tabToGo = 0;
                }
                goToTabbar(tabToGo);
            }
        });

        btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftClicked();
            }
        });

        btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightClicked();
            }
        });
    }

    /**
     * Exchanges the Facebook token for an app login; does nothing when no token is held.
     */
    private void loginComFacebook() {
        if (access_token != null) {
            Api.getInstance().login(context, access_token, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        // The "data" object becomes the shared current user, which is saved by
                        // SetMyUser and prepared by prepareNewUser before goToTabbar reads it.
                        Api.getInstance().user = HoUser.GetObjectJson(jsonObject);

                        HoUser.SetMyUser(context, Api.getInstance().user);

                        Api.getInstance().prepareNewUser(context);

                        goToTabbar(tabToGo);
                    } catch (Exception e) {
                        // A parse failure is logged and the progress is closed, so the user can
                        // try again; verifyMessages below runs in either case.
                        Log.e("Login", "" + e.getMessage());
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }

                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onSuccess(String api, JSONObject response) {
                    // This variant carries an API key, stored under "api_key" before the same
                    // handling as the one-argument success.
                    MyFunctions.writeUniversalString(context, "api_key", api);
                    this.onSuccess(response);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Only the first message in the list is shown.
                    Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                }
            });
        }
    }

    /**
     * Chooses where to go after a login or a skip. -1 closes this screen and opens nothing new. A
     * current user with isFirstLogin set goes to SocialAfterLoginActivity. Anything else,
     * including having no user after a skip, opens MainActivity with the tab in the "tab" extra.
     */
    private void goToTabbar(int tab) {
        HoUser user = Api.getInstance().user;

        if (tab == -1) {
            finish();
        } else if (user != null && user.isFirstLogin) {
            // The flag is cleared and saved before leaving, so later logins go to the main screen
            // instead.
            user.isFirstLogin = false;

            HoUser.SetMyUser(context, user);

            Intent intent = new Intent(this, SocialAfterLoginActivity.class);
            startActivity(intent);

            finish();
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab", tab);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Screen name reported to analytics for this activity.
     */
    @Override
    public String gaScreenName() {
        return "Login";
    }
}
