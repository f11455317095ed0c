/*
 * Maps alcohol records from JSON into parcelable objects that hold an id and a name. GetListJson
 * calls GetObjectJson on each array element in turn, and each record can pass through a Parcel
 * with its two fields in a fixed order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoAlcohol implements Parcelable {

    public long objID;
    public String name;

    public HoAlcohol() {}

    /**
     * A failure on any element stops the loop and is logged, so the list holds only the elements
     * parsed before it.
     */
    public static ArrayList<HoAlcohol> GetListJson(JSONArray objsJson) {
        ArrayList<HoAlcohol> objs = new ArrayList<>();
        try {
            for (int i = 0 ; i < objsJson.length() ; i++ ) {
                JSONObject json = objsJson.getJSONObject(i);
                HoAlcohol r = GetObjectJson(json);
                objs.add(r);
            }
        }catch (Exception ex){
            Log.e("HoAlcohol", ex.getMessage());
        }
        return objs;
    }

    /**
     * The id comes from the "alcohol_id" key and the name from the "abv" key, with 0 and "" passed
     * as defaults. If anything throws, fields assigned before the failure keep their values and
     * the rest stay at Java defaults.
     */
    public static HoAlcohol GetObjectJson(JSONObject json) {
        HoAlcohol r = new HoAlcohol();
        try {
            r.objID     = MyFunctions.parseLongJsonObject(json, "alcohol_id", 0L);
            r.name      = MyFunctions.parseStringJsonObject(json, "abv", "");
        }catch (Exception ex){
            Log.e("HoAlcohol", ex.getMessage());
        }
        return r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a long and then a string. The Parcel constructor reads them back in that same
        // order.
        dest.writeLong(this.objID);
        dest.writeString(this.name);
    }

    protected HoAlcohol(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<HoAlcohol> CREATOR = new Parcelable.Creator<HoAlcohol>() {
        @Override
        public HoAlcohol createFromParcel(Parcel source) {
            return new HoAlcohol(source);
        }

        @Override
        public HoAlcohol[] newArray(int size) {
            return new HoAlcohol[size];
        }
    };
}
