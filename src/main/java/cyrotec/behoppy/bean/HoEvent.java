/*
 * Holds one feed event parsed from a JSON object: several text fields, two image URLs, and up to
 * four nested records (user, beer, post, redeem) that those classes build with their own
 * GetObjectJson. GetListJson maps a JSON array through GetObjectJson. The Parcelable methods move
 * the event, nested records included, between Android components, so writeToParcel and the Parcel
 * constructor must keep exactly the same field order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoEvent implements Parcelable {
    public long objID;
    public HoUser user;
    public String titleProfile;
    public String subTitleProfile;
    public String hoppyTitleProfile;
    public String titleRedeem;
    public String urlImage;
    public String uri;
    public String action;
    public String hoppy;
    public String urlImageIcon;
    public HoBeer beer;
    public HoPost post;
    public HoCotation cotation;


    public HoEvent(){

    }


    //Get List From JSON

    public static ArrayList<HoEvent> GetListJson(JSONArray JArrayService) {
        ArrayList<HoEvent> arrayObj = new ArrayList<HoEvent>();
        try {
            // Elements are parsed in array order; if reading one element throws, the loop ends and
            // the events parsed before it are returned, so the list can be shorter than the array.
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoEvent objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoEvent",ex.getMessage());}
        return arrayObj;
    }

    /**
     * Returns an event even when parsing fails partway: the exception is logged and fields not yet
     * assigned keep their Java defaults, null or 0.
     */
    public static HoEvent GetObjectJson(JSONObject obj) {
        HoEvent objService = new HoEvent();
        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "id", 0);

            objService.uri = MyFunctions.parseStringJsonObject(obj, "uri","");
            objService.action = MyFunctions.parseStringJsonObject(obj, "action","");
            objService.hoppy = MyFunctions.parseStringJsonObject(obj, "hoppy","");
            // The small picture comes from profile_picture, while urlImage, set near the end,
            // comes from profile_picture_large.
            objService.urlImageIcon = MyFunctions.parseStringJsonObject(obj, "profile_picture", "");

            // Each nested record is built only when its key exists, so user, beer, post and
            // cotation stay null for events without them; a key present with a non-object value
            // makes getJSONObject throw, which also leaves the title and large-image fields below
            // unset.
            if (obj.has("user")) {
                JSONObject objUser = obj.getJSONObject("user");
                objService.user = HoUser.GetObjectJson(objUser);
            }
            if (obj.has("beer")) {
                JSONObject objBeer = obj.getJSONObject("beer");
                objService.beer = HoBeer.GetObjectJson(objBeer);
            }
            // The moment object is parsed as a HoPost, and the redeem object below as a
            // HoCotation.
            if (obj.has("moment")) {
                JSONObject objMoment = obj.getJSONObject("moment");
                objService.post = HoPost.GetObjectJson(objMoment);
            }
            if (obj.has("redeem")) {
                JSONObject objRedeem = obj.getJSONObject("redeem");
                objService.cotation = HoCotation.GetObjectJson(objRedeem);
            }

            objService.titleProfile = MyFunctions.parseStringJsonObject(obj, "title_profile","");
            objService.subTitleProfile= MyFunctions.parseStringJsonObject(obj, "subtitle_profile","");
            objService.hoppyTitleProfile= MyFunctions.parseStringJsonObject(obj, "hoppy_title_profile","");
            objService.titleRedeem= MyFunctions.parseStringJsonObject(obj, "title_redeem","");
            objService.urlImage = MyFunctions.parseStringJsonObject(obj, "profile_picture_large","");

        } catch (Exception ex) {Log.e("HoEvent",ex.getMessage());}
        return objService;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout is the id, nine strings in this order, then the four nested records; the
        // Parcel constructor reads the same sequence, so any reordering or added field must be
        // made in both places.
        dest.writeLong(this.objID);
        dest.writeString(this.titleProfile);
        dest.writeString(this.subTitleProfile);
        dest.writeString(this.hoppyTitleProfile);
        dest.writeString(this.titleRedeem);
        dest.writeString(this.uri);
        dest.writeString(this.action);
        dest.writeString(this.hoppy);
        dest.writeString(this.urlImage);
        dest.writeString(this.urlImageIcon);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.beer, flags);
        dest.writeParcelable(this.post, flags);
        dest.writeParcelable(this.cotation, flags);
    }

    protected HoEvent(Parcel in) {
        this.objID = in.readLong();
        this.titleProfile = in.readString();
        this.subTitleProfile = in.readString();
        this.hoppyTitleProfile = in.readString();
        this.titleRedeem = in.readString();
        this.uri = in.readString();
        this.action = in.readString();
        this.hoppy = in.readString();
        this.urlImage = in.readString();
        this.urlImageIcon = in.readString();
        // Each nested record is read with its own class loader so the Parcel can find that class's
        // CREATOR; a null written by writeParcelable comes back as null.
        this.user = in.readParcelable(HoUser.class.getClassLoader());
        this.beer = in.readParcelable(HoBeer.class.getClassLoader());
        this.post = in.readParcelable(HoPost.class.getClassLoader());
        this.cotation = in.readParcelable(HoCotation.class.getClassLoader());
    }

    /**
     * Android uses this CREATOR to rebuild events from a Parcel, including HoEvent values nested
     * inside other Parcelables.
     */
    public static final Parcelable.Creator<HoEvent> CREATOR = new Parcelable.Creator<HoEvent>() {
        @Override
        public HoEvent createFromParcel(Parcel source) {
            return new HoEvent(source);
        }

        @Override
        public HoEvent[] newArray(int size) {
            return new HoEvent[size];
        }
    };
}
