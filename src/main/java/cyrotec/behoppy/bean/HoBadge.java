/*
 * Maps badge records from JSON into parcelable objects. These carry a level, an enabled flag, text
 * and image urls for the enabled and disabled states, and creation and win dates kept as raw
 * strings. GetListJson walks the array and calls GetObjectJson on each element. The thirteen
 * fields go to a Parcel in a fixed order that the protected constructor reads back.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoBadge implements Parcelable {

    public long objID;
    public int level;
    public boolean able;
    public String category;
    public String title;
    public String subtitle;
    public String tip;
    public String urlImage;
    public String urlImageSmall;
    public String urlImageDisable;
    public String urlImageDisableSmall;
    public String dateCreate;
    public String dateWon;

    public HoBadge() {
    }

    /**
     * Parsing stops at the first element that throws. The error is logged, and the badges parsed
     * so far are returned.
     */
    public static ArrayList<HoBadge> GetListJson(JSONArray objsJson) {
        ArrayList<HoBadge> objs = new ArrayList<>();
        try {
            for (int i = 0; i < objsJson.length(); i++) {
                JSONObject json = objsJson.getJSONObject(i);
                HoBadge r = GetObjectJson(json);
                objs.add(r);
            }
        } catch (Exception ex) {
            Log.e("HoBadge", ex.getMessage());
        }
        return objs;
    }

    /**
     * Several field names differ from their keys. title comes from "name", subtitle from
     * "description", and tip from "disabled_description". Each image pair takes its full-size url
     * from the "_original" key and its small url from the "_large" key. If a step throws, later
     * fields stay null, 0 or false.
     */
    public static HoBadge GetObjectJson(JSONObject json) {
        HoBadge r = new HoBadge();
        try {
            r.objID = MyFunctions.parseLongJsonObject(json, "id", 0L);
            r.level = MyFunctions.parseIntegerJsonObject(json, "level", 0);
            // able is set from the "active" key, with false passed as the default.
            r.able = MyFunctions.parseIsTrueJsonObject(json, "active", false);
            r.category = MyFunctions.parseStringJsonObject(json, "category", "");
            r.title = MyFunctions.parseStringJsonObject(json, "name", "");
            r.subtitle = MyFunctions.parseStringJsonObject(json, "description", "");
            r.tip = MyFunctions.parseStringJsonObject(json, "disabled_description", "");
            r.urlImage = MyFunctions.parseStringJsonObject(json, "profile_picture_original", "");
            r.urlImageSmall = MyFunctions.parseStringJsonObject(json, "profile_picture_large", "");
            r.urlImageDisable = MyFunctions.parseStringJsonObject(json, "disabled_profile_picture_original", "");
            r.urlImageDisableSmall = MyFunctions.parseStringJsonObject(json, "disabled_profile_picture_large", "");
            // Dates are kept as the raw strings the JSON gives and are not parsed.
            r.dateCreate = MyFunctions.parseStringJsonObject(json, "created_at", "");
            r.dateWon = MyFunctions.parseStringJsonObject(json, "won_at", "");
        } catch (Exception ex) {
            Log.e("HoBadge", ex.getMessage());
        }
        return r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.objID);
        dest.writeInt(this.level);
        // Parcel has no boolean writer here, so able is stored as a byte, 1 or 0. The constructor
        // treats any non-zero byte as true.
        dest.writeByte(this.able ? (byte) 1 : (byte) 0);
        dest.writeString(this.category);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.tip);
        dest.writeString(this.urlImage);
        dest.writeString(this.urlImageSmall);
        dest.writeString(this.urlImageDisable);
        dest.writeString(this.urlImageDisableSmall);
        dest.writeString(this.dateCreate);
        dest.writeString(this.dateWon);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: long, int, byte, then ten
     * strings.
     */
    protected HoBadge(Parcel in) {
        this.objID = in.readLong();
        this.level = in.readInt();
        this.able = in.readByte() != 0;
        this.category = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.tip = in.readString();
        this.urlImage = in.readString();
        this.urlImageSmall = in.readString();
        this.urlImageDisable = in.readString();
        this.urlImageDisableSmall = in.readString();
        this.dateCreate = in.readString();
        this.dateWon = in.readString();
    }

    public static final Parcelable.Creator<HoBadge> CREATOR = new Parcelable.Creator<HoBadge>() {
        @Override
        public HoBadge createFromParcel(Parcel source) {
            return new HoBadge(source);
        }

        @Override
        public HoBadge[] newArray(int size) {
            return new HoBadge[size];
        }
    };
}
