/*
 * Parses a beer's colour data from flat JSON keys and parcels it for passing between components.
 * GetObjectJson fills four fields from keys prefixed color_, and GetListJson repeats that over an
 * array. writeToParcel and the Parcel constructor share one fixed field order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoColor implements Parcelable {
    public long objID;
    /**
     * indexColor and maxColor are parsed with -1, not 0, as the third argument to
     * parseIntegerJsonObject.
     */
    public int indexColor;
    public int maxColor;
    public String sourceColor;

    public HoColor(){}

    /* GET LIST OF HoColor FROM JSON ARRAY */
    public static ArrayList<HoColor> GetListJson(JSONArray jsonArray){
        ArrayList<HoColor> list = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++){
                list.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e("HoColor", e.getMessage());
        }
        return  list;
    }

    /* GET OBJECT HoColor FROM JSON OBJECT */
    public static HoColor GetObjectJson(JSONObject jsonObject) {
        // The colour is returned even if a parse throws. For example, if reading color_value
        // throws, indexColor and maxColor stay 0 rather than -1 and sourceColor stays null.
        HoColor o = new HoColor();
        try {
            o.objID = MyFunctions.parseLongJsonObject(jsonObject, "color_id", 0);
            o.indexColor = MyFunctions.parseIntegerJsonObject(jsonObject, "color_value", -1);
            o.maxColor = MyFunctions.parseIntegerJsonObject(jsonObject, "color_max", -1);
            o.sourceColor = MyFunctions.parseStringJsonObject(jsonObject, "color_source", "");
        } catch (Exception e) {
            Log.e("HoColor", e.getMessage());
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads.
        dest.writeLong(this.objID);
        dest.writeInt(this.indexColor);
        dest.writeInt(this.maxColor);
        dest.writeString(this.sourceColor);
    }

    protected HoColor(Parcel in) {
        this.objID = in.readLong();
        this.indexColor = in.readInt();
        this.maxColor = in.readInt();
        this.sourceColor = in.readString();
    }

    public static final Creator<HoColor> CREATOR = new Creator<HoColor>() {
        @Override
        public HoColor createFromParcel(Parcel source) {
            return new HoColor(source);
        }

        @Override
        public HoColor[] newArray(int size) {
            return new HoColor[size];
        }
    };
}
