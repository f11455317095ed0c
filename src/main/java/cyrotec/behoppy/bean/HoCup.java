/*
 * Represents one glass entry from a beer's "glass" array, parsed from JSON and parcelled between
 * components. HoBeer calls GetListJson with that array, which runs GetObjectJson on each element.
 * writeToParcel and the Parcel constructor share a fixed field order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoCup implements Parcelable {
    public long objID;
    public String name;
    public String urlImage;
    public String source;
    /**
     * Log tag for this class's parse errors.
     */
    private static final String TAG = "HoCup";

    public HoCup(){}

    /* GET LIST OF HoCup FROM JSON ARRAY */
    public static ArrayList<HoCup> GetListJson(JSONArray jsonArray){
        ArrayList<HoCup> list = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++){
                list.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return  list;
    }

    /* GET OBJECT HoCup FROM JSON OBJECT */
    public static HoCup GetObjectJson(JSONObject jsonObject) {
        HoCup o = new HoCup();
        try {
            // Keys are read from the array element, so "id" here is the glass's own id, not the
            // beer's.
            o.objID = MyFunctions.parseLongJsonObject(jsonObject, "id", 0);
            o.name = MyFunctions.parseStringJsonObject(jsonObject, "name", "");
            // Only the large picture URL is kept.
            o.urlImage = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_large", "");
            o.source = MyFunctions.parseStringJsonObject(jsonObject, "glass_source", "");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, urlImage, source, and the constructor reads them the same way.
        dest.writeLong(this.objID);
        dest.writeString(this.name);
        dest.writeString(this.urlImage);
        dest.writeString(this.source);
    }

    protected HoCup(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
        this.urlImage = in.readString();
        this.source = in.readString();
    }

    public static final Creator<HoCup> CREATOR = new Creator<HoCup>() {
        @Override
        public HoCup createFromParcel(Parcel source) {
            return new HoCup(source);
        }

        @Override
        public HoCup[] newArray(int size) {
            return new HoCup[size];
        }
    };
}
