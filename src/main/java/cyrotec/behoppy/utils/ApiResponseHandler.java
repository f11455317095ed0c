/*
 * Adapts JSON HTTP callbacks into three overridable hooks: onSuccess with a token, onSuccess
 * without one, and onError with a status code and a message list. A successful JSON object first
 * has its notification arrays queued as Intents on the shared Api.getInstance().messages list,
 * which BaseActivity later drains. The object is then routed by its error_message field and its
 * api_key header. Failures take server messages from the body when it has them, and otherwise fall
 * back to one generic retry-later message.
 */
package cyrotec.behoppy.utils;

import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.bean.HoEvent;

public class ApiResponseHandler extends JsonHttpResponseHandler {
    public void onSuccess(String token, JSONObject response) {
    }
    public void onSuccess(JSONObject response) {
    }
    public void onError(int statusCode, ArrayList<String> errs) {
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
       networkError(statusCode);
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        // A status of 0 or below is passed on as -1.
        statusCode = (statusCode < 1) ? -1 : statusCode;

        // Messages come from a top-level "result" array, or else from "error"."errmsg". For
        // example, {"error":{"errmsg":["a"]}} with status 0 gives onError(-1, ["a"]). With neither
        // array, the generic message is sent instead.
        JSONArray arr = null;
        if (response != null) {
            arr = response.optJSONArray("result");
            if(arr==null){
                JSONObject obj = response.optJSONObject("error");
                if(obj!=null){
                    arr = obj.optJSONArray("errmsg");
                }
            }
        }
        if (arr != null) {
            onError(statusCode, toErrs(arr));
        } else {
            networkError(statusCode);
        }
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
        networkError(statusCode);
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Any exception in this block becomes a generic onError(-1). That includes one from null
        // headers or one thrown inside a subclass hook, so a hook may have partly run before
        // onError is called.
        try {
            // This runs before the error check, so notifications are queued even when the body
            // carries error_message.
            verifyAddOnsService(response);
            String token = "";
            // The header name is matched case-insensitively. A later api_key header overrides an
            // earlier one, and no header leaves the token empty.
            for (Header h : headers) {
                if(h.getName().equalsIgnoreCase("api_key"))
                    token = h.getValue();
            }
            if (response.has("error_message")){
                ArrayList<String> listerr = new ArrayList<>();
                listerr.add(MyFunctions.parseStringJsonObject(response,"error_message", "Problemas ao se comunicar com o serviço, tente novamente mais tarde!"));
                onError(-1,listerr);
            } else {
                // An empty token selects the one-argument hook, so subclasses only see a token
                // when the server sent one.
                if(token.isEmpty()) {
                    onSuccess(response);
                }else {
                    onSuccess(token, response);
                }
            }
        } catch (Exception e) {
            ArrayList<String> listerr = new ArrayList<>();
            listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!");
            onError(-1, listerr);
        }
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // Only object bodies are accepted, so an array or plain-text success is reported as an
        // error with status -1.
        ArrayList<String> listerr = new ArrayList<>();
        listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!");
        onError(-1, listerr);
    }
    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        ArrayList<String> listerr = new ArrayList<>();
        listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!");
        onError(-1, listerr);
    }
    /**
     * Creates the shared queue if needed, then appends one Intent per parsed item, in the order
     * badges, coin events, success events. Each Intent carries a "type" extra (badge, coin or
     * success), which BaseActivity.callNextMessage and showMessage use to choose the display. Any
     * exception stops parsing silently and keeps whatever was already queued.
     */
    public void verifyAddOnsService(JSONObject json){
        try{
            if(Api.getInstance().messages == null)
                Api.getInstance().messages = new ArrayList<>();

            if(json.has("badge_notification")){
                ArrayList<HoBadge> badges = HoBadge.GetListJson(json.getJSONArray("badge_notification"));
                for (HoBadge badge : badges) {
                    Intent messageIn = new Intent();
                    messageIn.putExtra("type", "badge");
                    messageIn.putExtra("badge", badge);
                    Api.getInstance().messages.add(messageIn);
                }
            }
            //evento tipo que vc ganhou uma hoppycoin
            if(json.has("event_notification")){
                ArrayList<HoEvent> events = HoEvent.GetListJson(json.getJSONArray("event_notification"));
                for (HoEvent event : events) {
                    Intent messageIn = new Intent();
                    messageIn.putExtra("type", "coin");
                    messageIn.putExtra("event", event);
                    messageIn.putExtra("title", event.titleProfile);
                    messageIn.putExtra("message", event.hoppyTitleProfile);
                    Api.getInstance().messages.add(messageIn);
                }
            }
            //evento tipo que te dá uma mensagem de sucesso (headsup)
            if(json.has("event_success_notification")){
                ArrayList<HoEvent> events = HoEvent.GetListJson(json.getJSONArray("event_success_notification"));
                for (HoEvent event : events) {
                    Intent messageIn = new Intent();
                    messageIn.putExtra("type", "success");
                    messageIn.putExtra("event", event);
                    messageIn.putExtra("title", event.titleProfile);
                    messageIn.putExtra("message", event.hoppyTitleProfile);
                    Api.getInstance().messages.add(messageIn);
                }
            }
        }catch (Exception e){}
    }
    /**
     * Reports the given status code with the generic message.
     */
    private void networkError(int statusCode){
        ArrayList<String> errs = new ArrayList<>();
        errs.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!");
        onError(statusCode, errs);
    }
    /**
     * Collects the array's entries as strings and leaves out any for which optString falls back to
     * null. A null array yields an empty list.
     */
    private ArrayList<String> toErrs(JSONArray jsonArray) {
        final ArrayList<String> errs = new ArrayList<>();
        if (jsonArray != null) {
            final int l = jsonArray.length();
            for (int i = 0; i < l; i++) {
                String v= jsonArray.optString(i, null);
                if(v!=null)
                    errs.add(v);
            }
        }
        return errs;
    }

}
