/*
 * Holds a user's hoppys count with purchase and redeem limits, a reference number and a link,
 * parsed from JSON and parcelled between components. Unlike the beer beans it has no id field.
 * GetObjectJson fills each field from one key, and GetListJson applies it across an array.
 * writeToParcel and the Parcel constructor keep one shared order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoCotation implements Parcelable {
    public int hoppys;
    public int minBuy;
    public int minHoppys;
    public int maxHoppys;
    /**
     * reference is read as a double directly through parseDoubleJsonObject, not by parsing a
     * string the way HoBeer does for its averages.
     */
    public double reference;
    public String urlEmporio;

    public HoCotation(){}

    /* GET LIST OF HoCotation FROM JSON ARRAY */
    public static ArrayList<HoCotation> GetListJson(JSONArray jsonArray){
        ArrayList<HoCotation> list = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++){
                list.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e("HoCotation", e.getMessage());
        }
        return  list;
    }

    /* GET OBJECT HoCotation FROM JSON OBJECT */
    public static HoCotation GetObjectJson(JSONObject jsonObject) {
        // Created before the try so it is returned even when parsing fails. For example, if
        // reading minimum_for_purchase throws, minBuy and each later int stay 0 and urlEmporio
        // stays null.
        HoCotation o = new HoCotation();
        try {
            o.hoppys = MyFunctions.parseIntegerJsonObject(jsonObject, "user_hoppys", 0);
            o.minBuy = MyFunctions.parseIntegerJsonObject(jsonObject, "minimum_for_purchase", 0);
            o.minHoppys = MyFunctions.parseIntegerJsonObject(jsonObject, "minimum_for_redeem", 0);
            o.maxHoppys = MyFunctions.parseIntegerJsonObject(jsonObject, "maximum_for_redeem", 0);
            o.reference = MyFunctions.parseDoubleJsonObject(jsonObject, "reference", 0);
            o.urlEmporio = MyFunctions.parseStringJsonObject(jsonObject, "emporio_link", "");
        } catch (Exception e) {
            Log.e("HoCotation", e.getMessage());
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four ints, a double, then a string; the constructor must read them in this order.
        dest.writeInt(this.hoppys);
        dest.writeInt(this.minBuy);
        dest.writeInt(this.minHoppys);
        dest.writeInt(this.maxHoppys);
        dest.writeDouble(this.reference);
        dest.writeString(this.urlEmporio);
    }

    protected HoCotation(Parcel in) {
        this.hoppys = in.readInt();
        this.minBuy = in.readInt();
        this.minHoppys = in.readInt();
        this.maxHoppys = in.readInt();
        this.reference = in.readDouble();
        this.urlEmporio = in.readString();
    }

    public static final Creator<HoCotation> CREATOR = new Creator<HoCotation>() {
        @Override
        public HoCotation createFromParcel(Parcel source) {
            return new HoCotation(source);
        }

        @Override
        public HoCotation[] newArray(int size) {
            return new HoCotation[size];
        }
    };
}
