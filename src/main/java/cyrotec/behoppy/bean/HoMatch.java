/*
 * Holds one pairing entry parsed from a JSON object: an id, a name, a large picture URL and the
 * food_pairing_source text. GetListJson maps a whole array through GetObjectJson, and the
 * Parcelable methods carry the entry between Android components using one fixed field order.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoMatch implements Parcelable {

    public long objID;
    public String name;
    public String urlImage;
    public String source;

    public HoMatch(){

    }

    public static ArrayList<HoMatch> GetListJson(JSONArray JArrayService) {
        ArrayList<HoMatch> arrayObj = new ArrayList<HoMatch>();
        try {
            // A failing element ends the loop; the entries parsed before it are still returned.
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoMatch objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoMatch",ex.getMessage());}
        return arrayObj;
    }


    /**
     * Returns an entry even when parsing fails: the exception is logged and fields not yet read
     * stay null or 0.
     */
    public static HoMatch GetObjectJson(JSONObject obj) {
        HoMatch objService = new HoMatch();
        try {

            objService.objID = MyFunctions.parseLongJsonObject(obj, "id", 0);
            objService.name = MyFunctions.parseStringJsonObject(obj,"name","");
            // urlImage takes the large picture key, the same key HoEvent and HoPost use for their
            // own urlImage.
            objService.urlImage = MyFunctions.parseStringJsonObject(obj,"profile_picture_large","");
            objService.source = MyFunctions.parseStringJsonObject(obj,"food_pairing_source","");
          
        } catch (Exception ex) {Log.e("HoMatch",ex.getMessage());}
        return objService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is the long id, then name, urlImage and source; the Parcel constructor
        // reads them in this same order.
        dest.writeLong(this.objID);
        dest.writeString(this.name);
        dest.writeString(this.urlImage);
        dest.writeString(this.source);
    }

    protected HoMatch(Parcel in) {
        this.objID = in.readLong();
        this.name = in.readString();
        this.urlImage = in.readString();
        this.source = in.readString();
    }

    public static final Parcelable.Creator<HoMatch> CREATOR = new Parcelable.Creator<HoMatch>() {
        @Override
        public HoMatch createFromParcel(Parcel source) {
            return new HoMatch(source);
        }

        @Override
        public HoMatch[] newArray(int size) {
            return new HoMatch[size];
        }
    };
}
