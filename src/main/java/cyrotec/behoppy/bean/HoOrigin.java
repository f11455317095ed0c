/*
 * Holds an origin id, name and picture URL read from a JSON object. GetListJson maps an array
 * through GetObjectJson, and the Parcelable methods write and read the three fields in one fixed
 * order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoOrigin implements Parcelable {

    public long objID;
    public String name;
    public String urlImage;


    public HoOrigin(){

    }

    public static ArrayList<HoOrigin> GetListJson(JSONArray JArrayService) {
        ArrayList<HoOrigin> arrayObj = new ArrayList<HoOrigin>();
        try {
            // A failing element ends the loop; origins parsed before it are still returned.
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoOrigin objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoOrigin",ex.getMessage());}
        return arrayObj;
    }

    public static HoOrigin GetObjectJson(JSONObject obj) {
        HoOrigin objService = new HoOrigin();
        try {
            // All three keys carry the origin naming (origin_id, origin, origin_profile_picture)
            // instead of plain id and name keys.
            objService.objID = MyFunctions.parseLongJsonObject(obj, "origin_id", 0);
            objService.name = MyFunctions.parseStringJsonObject(obj, "origin", "");
            objService.urlImage = MyFunctions.parseStringJsonObject(obj, "origin_profile_picture", "");

        } catch (Exception ex) {Log.e("HoOrigin",ex.getMessage());}
        return objService;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the same sequence: long, then name, then urlImage.
        dest.writeLong(this.objID);
        dest.writeString(this.name);
        dest.writeString(this.urlImage);
    }

    protected HoOrigin(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
        this.urlImage = in.readString();
    }

    public static final Parcelable.Creator<HoOrigin> CREATOR = new Parcelable.Creator<HoOrigin>() {
        @Override
        public HoOrigin createFromParcel(Parcel source) {
            return new HoOrigin(source);
        }

        @Override
        public HoOrigin[] newArray(int size) {
            return new HoOrigin[size];
        }
    };
}
