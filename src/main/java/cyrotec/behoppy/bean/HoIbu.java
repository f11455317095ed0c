/*
 * Holds an IBU id and value read from a JSON object, with a helper that maps a JSON array through
 * GetObjectJson and Parcelable support that writes and reads the two fields in a fixed order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoIbu implements Parcelable {

    public long objID;
    public int index_IBU;

    public HoIbu(){

    }

    public static ArrayList<HoIbu> GetListJson(JSONArray JArrayService) {
        ArrayList<HoIbu> arrayObj = new ArrayList<HoIbu>();
        try {
            // If one element fails to parse, the loop stops and the items read before it are
            // returned.
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoIbu objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoIbu",ex.getMessage());}
        return arrayObj;
    }


    /**
     * Returns the object even on failure; the exception is logged and unread fields keep their
     * defaults.
     */
    public static HoIbu GetObjectJson(JSONObject obj) {
        HoIbu objService = new HoIbu();
        try {

            objService.objID = MyFunctions.parseLongJsonObject(obj, "IBU_id", 0);
            // The value is given -1 rather than 0 as its default, while the id above gets 0.
            objService.index_IBU= MyFunctions.parseIntegerJsonObject(obj,"ibu",-1);

        } catch (Exception ex) {Log.e("HoIbu",ex.getMessage());}
        return objService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in this same order: the long id first, then the int.
        dest.writeLong(this.objID);
        dest.writeInt(this.index_IBU);
    }

    protected HoIbu(Parcel in) {
        this.objID = in.readLong();
        this.index_IBU = in.readInt();
    }

    public static final Parcelable.Creator<HoIbu> CREATOR = new Parcelable.Creator<HoIbu>() {
        @Override
        public HoIbu createFromParcel(Parcel source) {
            return new HoIbu(source);
        }

        @Override
        public HoIbu[] newArray(int size) {
            return new HoIbu[size];
        }
    };
}
