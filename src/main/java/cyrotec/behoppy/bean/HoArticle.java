/*
 * Maps article records from JSON into parcelable objects, each with an optional nested list of
 * beers. GetListJson walks the array and calls GetObjectJson for each element. GetObjectJson
 * delegates the beers array to HoBeer.GetListJson. The Parcel form writes the fields in a set
 * order that the protected constructor reads back, with beers carried through HoBeer.CREATOR.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoArticle implements Parcelable {

    public long objID;
    public String title;
    public String desc;
    public String text;
    public String type;
    public String urlImage;

    public ArrayList<HoBeer> beers;

    public HoArticle() {
    }

    /**
     * Parsing stops at the first element that fails. The error is logged, and the articles parsed
     * so far are returned.
     */
    public static ArrayList<HoArticle> GetListJson(JSONArray objsJson) {
        ArrayList<HoArticle> objs = new ArrayList<>();
        try {
            for (int i = 0; i < objsJson.length(); i++) {
                JSONObject json = objsJson.getJSONObject(i);
                HoArticle r = GetObjectJson(json);
                objs.add(r);
            }
        } catch (Exception ex) {
            Log.e("HoArticle", ex.getMessage());
        }
        return objs;
    }

    /**
     * The id comes from the "id" key and the image url from "profile_picture". If a step throws,
     * any later fields, including text, stay null instead of "".
     */
    public static HoArticle GetObjectJson(JSONObject json) {
        HoArticle r = new HoArticle();
        try {
            r.objID = MyFunctions.parseLongJsonObject(json, "id", 0L);
            r.title = MyFunctions.parseStringJsonObject(json, "title", "");
            r.desc = MyFunctions.parseStringJsonObject(json, "description", "");
            r.urlImage = MyFunctions.parseStringJsonObject(json, "profile_picture", "");
            r.type = MyFunctions.parseStringJsonObject(json, "type", "");
            // If "beers" is missing, beers stays null and "text" is still read.
            if (json.has("beers"))
                r.beers = HoBeer.GetListJson(json.getJSONArray("beers"));
            r.text = MyFunctions.parseStringJsonObject(json, "text", "");
        } catch (Exception ex) {
            Log.e("HoArticle", ex.getMessage());
        }
        return r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // text is written after beers, so the constructor must read beers before text, or every
        // later read would shift.
        dest.writeLong(this.objID);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.urlImage);
        dest.writeString(this.type);
        // A null beers list is written as an absent list and comes back as null from
        // createTypedArrayList.
        dest.writeTypedList(this.beers);
        dest.writeString(this.text);
    }

    protected HoArticle(Parcel in) {
        this.objID = in.readLong();
        this.title = in.readString();
        this.desc = in.readString();
        this.urlImage = in.readString();
        this.type = in.readString();
        this.beers = in.createTypedArrayList(HoBeer.CREATOR);
        this.text = in.readString();
    }

    public static final Parcelable.Creator<HoArticle> CREATOR = new Parcelable.Creator<HoArticle>() {
        @Override
        public HoArticle createFromParcel(Parcel source) {
            return new HoArticle(source);
        }

        @Override
        public HoArticle[] newArray(int size) {
            return new HoArticle[size];
        }
    };
}
