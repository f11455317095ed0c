/*
 * Holds one posted moment parsed from JSON: image URLs, a place name and coordinates, a comment,
 * score, scan status and a formatted update date, plus the author and an optional beer.
 * GetListJson maps an array through GetObjectJson. The Parcelable methods rebuild the post, nested
 * user and beer included, in a fixed order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.MyFunctions;

public class HoPost implements Parcelable {
    public long objID;
    public HoUser user;
    public HoBeer beer;
    public String urlImage;
    public String urlImageOriginal;
    /**
     * Coordinates are kept as the strings read from JSON, not parsed to numbers.
     */
    public String lat;
    public String lng;
    public String comment;
    /**
     * Holds a display string made from updated_at, not the raw timestamp; it stays null when
     * updated_at is missing or empty.
     */
    public String date;
    public String source;
    public String place;
    public int score;
    public int scanStatus;


    public HoPost(){

    }


   //Get List From JSON

    public static ArrayList<HoPost> GetListJson(JSONArray JArrayService) {
        ArrayList<HoPost> arrayObj = new ArrayList<HoPost>();
        try {
            // If one element fails to parse, the loop stops and the posts parsed before it are
            // returned.
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoPost objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoPost",ex.getMessage());}
        return arrayObj;
    }


    /**
     * Returns a post even when parsing fails partway; the exception is logged and unset fields
     * keep null or 0.
     */
    public static HoPost GetObjectJson(JSONObject obj) {
        HoPost objService = new HoPost();
        try {
            // The id comes from moment_id, matching the moment object that HoEvent passes to this
            // method.
            objService.objID = MyFunctions.parseLongJsonObject(obj, "moment_id", 0);
            objService.source = MyFunctions.parseStringJsonObject(obj, "source_of_resource","");
            objService.urlImage = MyFunctions.parseStringJsonObject(obj, "profile_picture_large", "");
            objService.urlImageOriginal = MyFunctions.parseStringJsonObject(obj, "profile_picture_original", "");
            objService.place = MyFunctions.parseStringJsonObject(obj, "location", "");
            objService.lat = MyFunctions.parseStringJsonObject(obj, "lat", "");
            objService.lng = MyFunctions.parseStringJsonObject(obj, "lng", "");
            objService.comment = MyFunctions.parseStringJsonObject(obj, "comment", "");

            // Without a beer key the beer field stays null.
            if (obj.has("beer")){
                JSONObject objBeer = obj.getJSONObject("beer");
                objService.beer = HoBeer.GetObjectJson(objBeer);
            }

            // The author is parsed from the post object itself rather than from a nested user
            // object, so HoUser.GetObjectJson reads its keys at the same level as the post's.
            objService.user = HoUser.GetObjectJson(obj);

            objService.score = MyFunctions.parseIntegerJsonObject(obj, "score", 0);
            objService.scanStatus = MyFunctions.parseIntegerJsonObject(obj, "scan_status", 0);

            // Date handling is the last step: if it throws, every other field is already set and
            // only date stays null.
            String updatedDate = MyFunctions.parseStringJsonObject(obj, "updated_at", "");
            if (!updatedDate.isEmpty()) {
                Date dateObj = DateUtils.GetDateFromDateStringComplete(updatedDate);
                objService.date=DateUtils.getLongDate(dateObj);
            }

        } catch (Exception ex) {Log.e("HoPost",ex.getMessage());}
        return objService;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: long, eight strings, two ints, then
        // beer and user.
        dest.writeLong(this.objID);
        dest.writeString(this.source);
        dest.writeString(this.urlImage);
        dest.writeString(this.urlImageOriginal);
        dest.writeString(this.place);
        dest.writeString(this.lat);
        dest.writeString(this.lng);
        dest.writeString(this.comment);
        dest.writeString(this.date);
        dest.writeInt(this.score);
        dest.writeInt(this.scanStatus);
        dest.writeParcelable(this.beer, flags);
        dest.writeParcelable(this.user, flags);
    }

    protected HoPost(Parcel in) {
        this.objID = in.readLong();
        this.source = in.readString();
        this.urlImage = in.readString();
        this.urlImageOriginal = in.readString();
        this.place = in.readString();
        this.lat = in.readString();
        this.lng = in.readString();
        this.comment = in.readString();
        this.date = in.readString();
        this.score = in.readInt();
        this.scanStatus = in.readInt();
        // Nested records are read with their own class loaders; a null written above comes back as
        // null.
        this.beer = in.readParcelable(HoBeer.class.getClassLoader());
        this.user = in.readParcelable(HoUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<HoPost> CREATOR = new Parcelable.Creator<HoPost>() {
        @Override
        public HoPost createFromParcel(Parcel source) {
            return new HoPost(source);
        }

        @Override
        public HoPost[] newArray(int size) {
            return new HoPost[size];
        }
    };
}
