/*
 * Maps badge category records from JSON into parcelable objects that hold an id, a title and a
 * subtitle. GetListJson calls GetObjectJson on each array element. The three fields pass through a
 * Parcel in the same order they are written.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

public class HoBadgeCategory implements Parcelable {

    public long objID;
    public String title;
    public String subtitle;

    public HoBadgeCategory() {
    }

    /**
     * The first element that fails ends the loop. The error is logged, and the categories parsed
     * so far are returned.
     */
    public static ArrayList<HoBadgeCategory> GetListJson(JSONArray objsJson) {
        ArrayList<HoBadgeCategory> objs = new ArrayList<>();
        try {
            for (int i = 0 ; i < objsJson.length() ; i++ ) {
                JSONObject json = objsJson.getJSONObject(i);
                HoBadgeCategory r = GetObjectJson(json);
                objs.add(r);
            }
        }catch (Exception ex){
            Log.e("HoBadgeCategory", ex.getMessage());
        }
        return objs;
    }

    /**
     * The id comes from "badge_category_id". "Todas" and "Todas as categorias" are passed as the
     * default title and subtitle, unlike the empty-string defaults used elsewhere.
     */
    public static HoBadgeCategory GetObjectJson(JSONObject json) {
        HoBadgeCategory r = new HoBadgeCategory();
        try {
            r.objID         = MyFunctions.parseLongJsonObject(json, "badge_category_id", 0L);
            r.title         = MyFunctions.parseStringJsonObject(json, "name", "Todas");
            r.subtitle      = MyFunctions.parseStringJsonObject(json, "description", "Todas as categorias");
        }catch (Exception ex){
            // Errors from this method are logged under the tag "HoCotation", not
            // "HoBadgeCategory", so look for that tag when searching the logs.
            Log.e("HoCotation", ex.getMessage());
        }
        return r;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a long and two strings. The Parcel constructor reads them in this same order.
        dest.writeLong(this.objID);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
    }

    protected HoBadgeCategory(Parcel in) {
        this.objID = in.readLong();
        this.title = in.readString();
        this.subtitle = in.readString();
    }

    public static final Parcelable.Creator<HoBadgeCategory> CREATOR = new Parcelable.Creator<HoBadgeCategory>() {
        @Override
        public HoBadgeCategory createFromParcel(Parcel source) {
            return new HoBadgeCategory(source);
        }

        @Override
        public HoBadgeCategory[] newArray(int size) {
            return new HoBadgeCategory[size];
        }
    };
}
