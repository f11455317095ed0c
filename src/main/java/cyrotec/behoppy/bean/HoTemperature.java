/*
 * Represents a temperature option with an id and a name read from the temperature_id and
 * temperature JSON keys. GetListJson turns an array into a list by calling GetObjectJson once per
 * element, and writeToParcel with the Parcel constructor lets the object pass between Android
 * components.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoTemperature implements Parcelable {

    public long objID;
    public String name;

    public HoTemperature() {
    }


    public static ArrayList<HoTemperature> GetListJson(JSONArray arrayObj) {
        ArrayList<HoTemperature> arrayObjService = new ArrayList<>();
        // A null array or a non-object element ends parsing early; the earlier temperatures remain
        // in the returned list.
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoTemperature", ex.getMessage());
        }
        return arrayObjService;
    }


    public static HoTemperature GetObjectJson(JSONObject obj) {
        HoTemperature objService = new HoTemperature();

        // Missing keys fall back to id 0 and an empty name; any other exception is logged and the
        // partly filled object is still returned.
        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "temperature_id", 0L);
            objService.name = MyFunctions.parseStringJsonObject(obj, "temperature", "");

        } catch (Exception ex) {
            Log.e("HoTemperature", ex.getMessage());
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
     * Reads the long and then the string, matching writeToParcel.
     */
    protected HoTemperature(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
    }

    public static final Creator<HoTemperature> CREATOR = new Creator<HoTemperature>() {
        @Override
        public HoTemperature createFromParcel(Parcel source) {
            return new HoTemperature(source);
        }

        @Override
        public HoTemperature[] newArray(int size) {
            return new HoTemperature[size];
        }
    };
}
