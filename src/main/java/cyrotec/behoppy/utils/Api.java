/*
 * Wraps every backend endpoint of the app in one process-wide object. Each public call builds form
 * or JSON parameters and passes them to get, post or postJson. Those methods resolve the full
 * address through url and send the request on one shared AsyncHttpClient, with the caller's
 * ApiResponseHandler. Before each request, url reloads the stored api_key into the client's
 * headers, so login state lives in stored preferences; logout clears both the stored key and the
 * header. The object also holds the signed-in user and a queue of on-screen messages that
 * createSimpleMessage fills and verifyMessages announces.
 */
package cyrotec.behoppy.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.DeviceContact;
import cyrotec.behoppy.bean.HoUser;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * HTTP client of the backend. The address comes from the chosen environment (setBaseUrl) and is
 * read on every request; after login every request carries the api_key header.
 */
public class Api {

    /**
     * Created lazily by getInstance, so the user, the message queue and the client headers are
     * shared by every caller in the process.
     */
    private static Api instance;

    /**
     * Set outside this file and cleared by logout; isMe treats null as nobody signed in.
     */
    public HoUser user;
    /**
     * Queue of pending messages as Intents with the extras type, optional title and message;
     * createSimpleMessage appends to it and logout empties it.
     */
    public ArrayList<Intent> messages;

    /**
     * One client for all requests, so a header added by prepareNewUser stays on every later
     * request until it is removed.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    private Api() {
        messages = new ArrayList<>();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build their own instance.
     */
    public static synchronized Api getInstance() {
        if (instance == null)
            instance = new Api();
        return instance;
    }

    /* ENVIRONMENT */

    public void setBaseUrl(Context context, String env) {
        // Only the stored choice changes; the next request picks it up because url reads it every
        // time.
        MyFunctions.writeUniversalString(context, "environment", env);
    }

    public boolean isProduction(Context context) {
        // Any value other than ":valida", including an unknown one, counts as production.
        return !environment(context).equals(":valida");
    }

    private String environment(Context context) {
        String env = MyFunctions.getUniversalString(context, "environment");
        // When nothing is stored this falls back to ":prod", so a fresh install talks to
        // production.
        return env.isEmpty() ? ":prod" : env;
    }

    private String url(Context context, String path) {
        // The stored key is loaded again before every request, so a restarted app keeps sending it.
        prepareNewUser(context);
        String env = environment(context);
        // A stored override is looked up under a key built from the environment, e.g.
        // "base_url:valida". When that is empty, the address comes from the string resource, and
        // every environment other than ":valida" uses the production one. The path is appended
        // unchanged, so a base B and "/beers/12" give B + "/beers/12".
        String base = MyFunctions.getUniversalString(context, "base_url" + env);
        if (base.isEmpty())
            base = context.getString(env.equals(":valida") ? R.string.base_url_valida : R.string.base_url_prod);
        return base + path;
    }

    /* USER */

    public void prepareNewUser(Context context) {
        // An empty stored key removes the header, so requests made after a logout go out without
        // it.
        String key = MyFunctions.getUniversalString(context, "api_key");
        if (key.isEmpty())
            client.removeHeader("api_key");
        else
            client.addHeader("api_key", key);
    }

    public boolean isMe(HoUser u) {
        // Both users must be non-null, and identity is decided by objID alone, not by any other
        // field.
        return u != null && user != null && u.objID == user.objID;
    }

    public void logout(Context context) {
        // Clears the in-memory user, the stored user, the stored key and the header, and drops
        // queued messages. Nothing of the old session reaches the next request or screen.
        user = null;
        HoUser.SetMyUser(context, null);
        MyFunctions.writeUniversalString(context, "api_key", "");
        client.removeHeader("api_key");
        messages.clear();
    }

    public void login(Context context, String fbAccessToken, ApiResponseHandler rh) {
        // Sends the Facebook access token as a form field; this method keeps nothing from the
        // response, which goes straight to rh.
        RequestParams params = new RequestParams();
        params.put("access_token", fbAccessToken);
        post(context, "/login", params, rh);
    }

    public void updateUser(Context context, JSONObject body, ApiResponseHandler rh) {
        // Unlike most calls, this one sends a JSON body rather than form fields.
        postJson(context, "/users/me", body, rh);
    }

    /* BEERS */

    public void beersSearch(Context context, int page, String query, ApiResponseHandler rh) {
        // Search builds its own page field here instead of starting from page(), then adds the
        // query next to it.
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("query", query);
        get(context, "/beers/search", params, rh);
    }

    public void popular(Context context, int page, ApiResponseHandler rh) {
        get(context, "/beers/popular", page(page), rh);
    }

    public void beerDetailWithBeerIDandUserID(Context context, long beerId, long userId, ApiResponseHandler rh) {
        // user_id travels as a query parameter, while the beer id is part of the path.
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        get(context, "/beers/" + beerId, params, rh);
    }

    public void ratings(Context context, int page, long beerId, long userId, ApiResponseHandler rh) {
        // Starts from page() and adds user_id to the same query; reviews below is built the same
        // way.
        RequestParams params = page(page);
        params.put("user_id", userId);
        get(context, "/beers/" + beerId + "/ratings", params, rh);
    }

    public void reviews(Context context, int page, long beerId, long userId, ApiResponseHandler rh) {
        RequestParams params = page(page);
        params.put("user_id", userId);
        get(context, "/beers/" + beerId + "/reviews", params, rh);
    }

    public void rating(Context context, long beerId, int score, String comment, ApiResponseHandler rh) {
        // Same endpoint as ratingComplete, but with only the overall score and the comment.
        RequestParams params = new RequestParams();
        params.put("score", score);
        params.put("comment", comment);
        post(context, "/beers/" + beerId + "/rating", params, rh);
    }

    public void ratingComplete(Context context, long beerId, int score, String comment, int aroma, int appearance, int taste, int body, ApiResponseHandler rh) {
        // Adds the four sub-scores as separate fields to the same /rating endpoint that rating
        // uses.
        RequestParams params = new RequestParams();
        params.put("score", score);
        params.put("comment", comment);
        params.put("aroma_score", aroma);
        params.put("appearance_score", appearance);
        params.put("taste_score", taste);
        params.put("body_score", body);
        post(context, "/beers/" + beerId + "/rating", params, rh);
    }

    public void review(Context context, long beerId, String text, ApiResponseHandler rh) {
        RequestParams params = new RequestParams();
        params.put("review", text);
        post(context, "/beers/" + beerId + "/review", params, rh);
    }

    /**
     * Beer id 0 suggests a new beer. field and value are optional references to what is wrong.
     */
    public void reportError(Context context, long beerId, String comment, String field, String value, ApiResponseHandler rh) {
        // A null field or value is left out of the request rather than sent empty.
        RequestParams params = new RequestParams();
        params.put("comment", comment);
        if (field != null)
            params.put("field", field);
        if (value != null)
            params.put("value", value);
        post(context, "/beers/" + beerId + "/report", params, rh);
    }

    public void addTastedWithBeerID(Context context, long beerId, ApiResponseHandler rh) {
        // No parameters: the request carries only the path and the client headers, as with the
        // other id-only posts below.
        post(context, "/beers/" + beerId + "/tasted", null, rh);
    }

    public void addWantedWithBeerID(Context context, long beerId, ApiResponseHandler rh) {
        post(context, "/beers/" + beerId + "/wanted", null, rh);
    }

    public void voteRating(Context context, long ratingId, ApiResponseHandler rh) {
        post(context, "/ratings/" + ratingId + "/upvote", null, rh);
    }

    public void voteReview(Context context, long reviewId, ApiResponseHandler rh) {
        post(context, "/reviews/" + reviewId + "/upvote", null, rh);
    }

    /* USER LISTS */

    public void beersTasted(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/tasted", page(page), rh);
    }

    public void beersWanted(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/wanted", page(page), rh);
    }

    public void beersFavorited(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/favorites", page(page), rh);
    }

    public void rated(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/rated", page(page), rh);
    }

    public void reviewed(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/reviewed", page(page), rh);
    }

    /* MOMENTS AND SCAN */

    public void moments(Context context, int page, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/moments", page(page), rh);
    }

    public void sendVerification(Context context, long postId, ApiResponseHandler rh) {
        post(context, "/moments/" + postId + "/verification", null, rh);
    }

    public void deletePost(Context context, long postId, ApiResponseHandler rh) {
        post(context, "/moments/" + postId + "/delete", null, rh);
    }

    public void downloadImage(Context context, String url, ApiBinaryResponseHandler rh) {
        // The URL is used as given, not passed through url, so no base is prepended and the stored
        // key is not reloaded first. The client's current headers still go with the request.
        client.get(context, url, rh);
    }

    public void scan(Context context, File photo, ApiResponseHandler rh) {
        RequestParams params = new RequestParams();
        try {
            // The file is attached as a JPEG part. A file that cannot be opened is reported to rh
            // as error -1 with one message, and no request is sent.
            params.put("photo", photo, "image/jpeg");
        } catch (FileNotFoundException e) {
            ArrayList<String> errs = new ArrayList<>();
            errs.add("Não foi possível ler a foto, tente novamente!");
            rh.onError(-1, errs);
            return;
        }
        post(context, "/scan", params, rh);
    }

    /* BADGES, RANKING AND HOPPYS */

    public void badges(Context context, int page, long badgeCategoryId, long userId, ApiResponseHandler rh) {
        RequestParams params = page(page);
        // badge_category_id is added to the paged query, while the user id goes in the path.
        params.put("badge_category_id", badgeCategoryId);
        get(context, "/users/" + userId + "/badges", params, rh);
    }

    public void ranking(Context context, int page, String orderBy, ApiResponseHandler rh) {
        RequestParams params = page(page);
        params.put("order_by", orderBy);
        get(context, "/ranking", params, rh);
    }

    public void statement(Context context, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/statement", null, rh);
    }

    /**
     * Year and month become path segments as plain numbers, so month 3 is sent as 3, not 03.
     */
    public void monthlystatement(Context context, int page, long userId, int year, int month, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/statement/" + year + "/" + month, page(page), rh);
    }

    public void redeem(Context context, int hoppys, String storeLogin, String cpf, ApiResponseHandler rh) {
        // All three values go as form fields in one request.
        RequestParams params = new RequestParams();
        params.put("hoppys", hoppys);
        params.put("store_login", storeLogin);
        params.put("cpf", cpf);
        post(context, "/redeem", params, rh);
    }

    public void help(Context context, ApiResponseHandler rh) {
        get(context, "/help", null, rh);
    }

    /* PROFILE AND FRIENDS */

    public void profileWithUserID(Context context, long userId, ApiResponseHandler rh) {
        get(context, "/users/" + userId, null, rh);
    }

    public void userWithUserID(Context context, long userId, int page, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/events", page(page), rh);
    }

    public void followersWithUserID(Context context, long userId, int page, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/followers", page(page), rh);
    }

    public void followingWithUserID(Context context, long userId, int page, ApiResponseHandler rh) {
        get(context, "/users/" + userId + "/following", page(page), rh);
    }

    public void recommendedUsersWithPage(Context context, int page, ApiResponseHandler rh) {
        get(context, "/users/recommended", page(page), rh);
    }

    public void searchUsersWithPage(Context context, String query, int page, ApiResponseHandler rh) {
        RequestParams params = page(page);
        params.put("query", query);
        get(context, "/users/search", params, rh);
    }

    public void followUserWithUserID(Context context, long userId, ApiResponseHandler rh) {
        post(context, "/users/" + userId + "/follow", null, rh);
    }

    public void followUserWithUserIds(Context context, List<Long> userIds, ApiResponseHandler rh) {
        RequestParams params = new RequestParams();
        // The whole list is handed to RequestParams under user_ids; how it is encoded is left to
        // the library.
        params.put("user_ids", userIds);
        post(context, "/users/follow", params, rh);
    }

    public void facebookFriends(Context context, ApiResponseHandler rh) {
        get(context, "/users/facebook_friends", null, rh);
    }

    public void sendMobileContacts(Context context, List<DeviceContact> contacts, ApiResponseHandler rh) {
        // Both contact calls send the same JSON built by contactsJson; only the endpoint differs.
        postJson(context, "/contacts", contactsJson(contacts), rh);
    }

    public void inviteMobileContacts(Context context, List<DeviceContact> contacts, ApiResponseHandler rh) {
        postJson(context, "/contacts/invite", contactsJson(contacts), rh);
    }

    private JSONObject contactsJson(List<DeviceContact> contacts) {
        JSONArray list = new JSONArray();
        try {
            // Each contact becomes an object whose numeric id is sent as a string under
            // internalIdentifier, next to its name and its labelled emails and phones.
            for (DeviceContact c : contacts) {
                list.put(new JSONObject()
                        .put("internalIdentifier", String.valueOf(c.id))
                        .put("name", c.name)
                        .put("emails", labeledJson(c.emails))
                        .put("phones", labeledJson(c.phones)));
            }
            return new JSONObject().put("contacts", list);
        } catch (JSONException e) {
            // If any put fails, an empty object is returned, so the request still goes out with {}
            // instead of throwing.
            return new JSONObject();
        }
    }

    private JSONArray labeledJson(List<DeviceContact.Labeled> items) throws JSONException {
        JSONArray arr = new JSONArray();
        // A null list yields an empty array, and a null label is sent as ""; otherwise the label
        // is turned to text with toString.
        if (items != null) {
            for (DeviceContact.Labeled l : items) {
                arr.put(new JSONObject().put("label", l.label == null ? "" : l.label.toString()).put("value", l.value));
            }
        }
        return arr;
    }

    /* REQUESTS */

    private RequestParams page(int page) {
        // Base of every paged call; callers add their other fields to the object returned here.
        RequestParams params = new RequestParams();
        params.put("page", page);
        return params;
    }

    private void get(Context context, String path, RequestParams params, ApiResponseHandler rh) {
        // Every request goes through url, so each one re-reads the environment, the base address
        // and the api_key.
        client.get(context, url(context, path), params, rh);
    }

    private void post(Context context, String path, RequestParams params, ApiResponseHandler rh) {
        client.post(context, url(context, path), params, rh);
    }

    private void postJson(Context context, String path, JSONObject body, ApiResponseHandler rh) {
        // The JSON text is sent as the raw request body with an application/json content type.
        client.post(context, url(context, path), new StringEntity(body.toString(), ContentType.APPLICATION_JSON), "application/json", rh);
    }

    /* MESSAGES */

    public void createSimpleErrorMessage(Context context, String msg) {
        // Error and success messages carry no title.
        createSimpleMessage(context, "error", null, msg);
    }

    public void createSimpleSuccessMessage(Context context, String msg) {
        createSimpleMessage(context, "success", null, msg);
    }

    public void createSimpleMessage(Context context, String type, String title, String msg) {
        Intent messageIn = new Intent();
        messageIn.putExtra("type", type);
        if (title != null)
            messageIn.putExtra("title", title);
        messageIn.putExtra("message", msg);
        // The message is queued before any screen is notified; in this file it leaves the queue
        // only through logout's clear.
        messages.add(messageIn);
        verifyMessages(context);
    }

    /**
     * Asks the visible screen to show the head of the queue. The login screen has no receiver,
     * so on the main thread a BaseActivity is also called directly; a message is shown only once.
     */
    public void verifyMessages(Context context) {
        // Returns without broadcasting when there is no context or nothing is queued.
        if (context == null || messages == null || messages.isEmpty())
            return;
        // The broadcast carries no message itself; it only asks the receiver to process the queue.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("message_receiver").putExtra("type_broadcast", "call_messages"));
        if (context instanceof BaseActivity && Looper.myLooper() == Looper.getMainLooper())
            ((BaseActivity) context).callNextMessage();
    }
}
