/*
 * Represents a style with an id and a name taken from the style_id and style JSON keys.
 * GetListJson maps each array element through GetObjectJson, and the Parcelable methods copy both
 * fields in one fixed order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoStyle implements Parcelable {

    public long objID;
    public String name;

    public HoStyle() {
    }


    public static ArrayList<HoStyle> GetListJson(JSONArray arrayObj) {
        ArrayList<HoStyle> arrayObjService = new ArrayList<>();
        // If the array is null or an element is not an object, the loop stops and the styles
        // parsed before it are returned.
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoStyle", ex.getMessage());
        }
        return arrayObjService;
    }


    public static HoStyle GetObjectJson(JSONObject obj) {
        HoStyle objService = new HoStyle();

        // An id of 0 and an empty name are the fallbacks when the keys are absent.
        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "style_id", 0L);
            objService.name = MyFunctions.parseStringJsonObject(obj, "style", "");

        } catch (Exception ex) {
            Log.e("HoStyle", ex.getMessage());
        }

        return objService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.objID);
        dest.writeString(this.name);
    }

    /**
     * Field order mirrors writeToParcel: the long first, then the string.
     */
    protected HoStyle(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
    }

    public static final Creator<HoStyle> CREATOR = new Creator<HoStyle>() {
        @Override
        public HoStyle createFromParcel(Parcel source) {
            return new HoStyle(source);
        }

        @Override
        public HoStyle[] newArray(int size) {
            return new HoStyle[size];
        }
    };
}
