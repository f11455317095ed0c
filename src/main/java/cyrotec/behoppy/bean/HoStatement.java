/*
 * Holds a hoppys count for one year and month, read from a JSON object by GetObjectJson and from
 * an array by GetListJson, which calls it once per element. It is Parcelable, writing and reading
 * its three ints in one fixed order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoStatement implements Parcelable {

    public int hoppys;
    public int year;
    public int month;


    public HoStatement() {
    }


    public static ArrayList<HoStatement> GetListJson(JSONArray arrayObj) {
        ArrayList<HoStatement> arrayObjService = new ArrayList<>();
        // A null array or a non-object element ends the loop early, and the statements parsed
        // until then are returned.
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoStatement", ex.getMessage());
        }
        return arrayObjService;
    }


    public static HoStatement GetObjectJson(JSONObject obj) {
        HoStatement objService = new HoStatement();

        // Each key defaults to 0, so a statement read from incomplete JSON can show year 0 or
        // month 0.
        try {
            objService.hoppys = MyFunctions.parseIntegerJsonObject(obj, "hoppys", 0);
            objService.year = MyFunctions.parseIntegerJsonObject(obj, "year", 0);
            objService.month = MyFunctions.parseIntegerJsonObject(obj, "month", 0);

        } catch (Exception ex) {
            Log.e("HoStatement", ex.getMessage());
        }

        return objService;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.hoppys);
        dest.writeInt(this.year);
        dest.writeInt(this.month);
    }

    /**
     * Must read hoppys, year and month in the order writeToParcel writes them, since the ints
     * carry no names.
     */
    protected HoStatement(Parcel in) {
        this.hoppys = in.readInt();
        this.year = in.readInt();
        this.month = in.readInt();
    }

    public static final Creator<HoStatement> CREATOR = new Creator<HoStatement>() {
        @Override
        public HoStatement createFromParcel(Parcel source) {
            return new HoStatement(source);
        }

        @Override
        public HoStatement[] newArray(int size) {
            return new HoStatement[size];
        }
    };
}
