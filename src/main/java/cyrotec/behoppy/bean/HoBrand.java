/*
 * Holds a beer's brand id, name and picture URL, parsed from JSON and passed between components as
 * a Parcelable. GetObjectJson reads brand-prefixed keys, so it works on a beer object whose brand
 * data sits at the top level. GetListJson applies it to each array element.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoBrand implements Parcelable {
    public long objID;
    public String name;
    public String urlImage;

    public HoBrand(){}

    /* GET LIST OF HoBrand FROM JSON ARRAY */
    public static ArrayList<HoBrand> GetListJson(JSONArray jsonArray){
        ArrayList<HoBrand> list = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++){
                list.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e("HoBrand", e.getMessage());
        }
        return  list;
    }

    /* GET OBJECT HoBrand FROM JSON OBJECT */
    public static HoBrand GetObjectJson(JSONObject jsonObject) {
        // The brand is created outside the try, so a failure still returns it with whatever fields
        // were set before the error.
        HoBrand o = new HoBrand();
        try {
            o.objID = MyFunctions.parseLongJsonObject(jsonObject, "brand_id", 0);
            o.name = MyFunctions.parseStringJsonObject(jsonObject, "brand", "");
            o.urlImage = MyFunctions.parseStringJsonObject(jsonObject, "brand_profile_picture", "");
        } catch (Exception e) {
            Log.e("HoBrand", e.getMessage());
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: id, name, then urlImage.
        dest.writeLong(this.objID);
        dest.writeString(this.name);
        dest.writeString(this.urlImage);
    }

    protected HoBrand(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
        this.urlImage = in.readString();
    }

    public static final Creator<HoBrand> CREATOR = new Creator<HoBrand>() {
        @Override
        public HoBrand createFromParcel(Parcel source) {
            return new HoBrand(source);
        }

        @Override
        public HoBrand[] newArray(int size) {
            return new HoBrand[size];
        }
    };
}
