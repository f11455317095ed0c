/*
 * Models a season read from JSON: GetObjectJson fills the id, name and availability from the
 * season_id, season and available keys, and GetListJson calls it once per array element. The
 * object also travels between Android components as a Parcelable, with writeToParcel and the
 * Parcel constructor handling the three fields in the same order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoSeason implements Parcelable {

    public long objID;
    public String name;
    public Boolean available;

    public HoSeason() {
    }


    public static ArrayList<HoSeason> GetListJson(JSONArray arrayObj) {
        ArrayList<HoSeason> arrayObjService = new ArrayList<>();
        // An exception from the array, such as a null array or a non-object element, stops the
        // loop; the seasons read so far are still returned.
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoSeason", ex.getMessage());
        }
        return arrayObjService;
    }


    public static HoSeason GetObjectJson(JSONObject obj) {
        HoSeason objService = new HoSeason();

        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "season_id", 0L);
            objService.name = MyFunctions.parseStringJsonObject(obj, "season", "");
            // The default is true, so a season without this key counts as available.
            objService.available = MyFunctions.parseIsTrueJsonObject(obj, "available", true);

        } catch (Exception ex) {
            Log.e("HoSeason", ex.getMessage());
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
        // writeValue keeps a null available across the parcel.
        dest.writeValue(this.available);
    }

    protected HoSeason(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
        this.available = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<HoSeason> CREATOR = new Creator<HoSeason>() {
        @Override
        public HoSeason createFromParcel(Parcel source) {
            return new HoSeason(source);
        }

        @Override
        public HoSeason[] newArray(int size) {
            return new HoSeason[size];
        }
    };
}
