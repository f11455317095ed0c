/*
 * Builds beer records from server JSON and carries them between Android components as Parcelables.
 * GetObjectJson reads flat keys from one JSONObject and hands that same object to the HoBrand,
 * HoColor and other nested parsers, so their keys sit beside the beer's own; the HoCup and HoMatch
 * lists come from the nested "glass" and "food_pairing" arrays. GetListJson maps an array through
 * GetObjectJson. writeToParcel and the Parcel constructor must stay in lockstep: each field is
 * written and read in the same order, with a marker byte before each list so null lists survive
 * the round trip.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.MyFunctions;

/**
 * Fields are public and set directly. GetObjectJson does not fill myRating, myReview, ratings or
 * reviews, so after parsing they are null, yet they are still parcelled.
 */
public class HoBeer implements Parcelable {
    public long objID;
    public String name;
    public String desc;
    public String urlImage, urlImageSmallest, urlImageSmall, urlImageMedium, urlImageLarge, urlBuy;
    public HoBrand brand;
    public HoOrigin origin;
    public HoSeason season;
    public HoStyle style;
    public HoColor color;
    public HoIbu ibu;
    public HoAlcohol alcohol;
    public HoTemperature temperature;
    public boolean wanted, tasted;
    public int numberOfWanted, numberOfTasted;
    public ArrayList<HoCup> cups;
    public ArrayList<HoMatch> matchs;
    public HoRating myRating;
    public ArrayList<HoRating> ratings;
    public HoReview myReview;
    public ArrayList<HoReview> reviews;
    /**
     * Each desc field keeps the server text with commas turned into dots, and the matching double
     * holds its parsed value. The number field beside each pair is a count read from its own key.
     */
    public String descAverageRating;
    public double averageRating;
    public int numberOfRatings;
    public String descAverageReview;
    public double averageReview;
    public int numberOfReviews;
    public String descAverageAroma;
    public double averageAroma;
    public int numberOfAroma;
    public String descAverageAppearance;
    public double averageAppearance;
    public int numberOfAppearance;
    public String descAverageFlavor;
    public double averageFlavor;
    public int numberOfFlavor;
    public String descAverageBody;
    public double averageBody;
    public int numberOfBody;

    public HoBeer(){}

    /* GET LIST OF HoBeer FROM JSON ARRAY */
    public static ArrayList<HoBeer> GetListJson(JSONArray jsonArray){
        ArrayList<HoBeer> list = new ArrayList<>();
        try {
            for (int i=0;i<jsonArray.length();i++){
                list.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e("HoBeer", e.getMessage());
        }
        return  list;
    }

    /* GET OBJECT HoBeer FROM JSON OBJECT */
    public static HoBeer GetObjectJson(JSONObject jsonObject) {
        // The object is created before the try so it is returned even when parsing fails. Fields
        // after the failing step keep Java defaults (0, false, null).
        HoBeer o = new HoBeer();
        try {
            o.objID = MyFunctions.parseLongJsonObject(jsonObject, "id", 0);
            o.urlImage = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_original", "");
            o.urlImageSmallest = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_smallest", "");
            o.urlImageSmall = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_small", "");
            o.urlImageMedium = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_medium", "");
            o.urlImageLarge = MyFunctions.parseStringJsonObject(jsonObject, "profile_picture_large", "");
            o.urlBuy = MyFunctions.parseStringJsonObject(jsonObject, "purchase_link", "");
            o.name = MyFunctions.parseStringJsonObject(jsonObject, "name", "");
            // HoBrand reads its brand keys from this same beer object, not from a nested one.
            o.brand = HoBrand.GetObjectJson(jsonObject);
            o.desc = MyFunctions.parseStringJsonObject(jsonObject, "description", "");
            o.wanted = MyFunctions.parseIsTrueJsonObject(jsonObject, "wanted", false);
            o.tasted = MyFunctions.parseIsTrueJsonObject(jsonObject, "tasted", false);
            o.numberOfWanted = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_wanted", 0);
            o.numberOfTasted = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_tasted", 0);
            // The text form is kept for display with commas swapped for dots, e.g. "4,5" becomes
            // "4.5".
            o.descAverageRating = MyFunctions.parseStringJsonObject(jsonObject, "average_rating", "").replace(",", ".");
            // The same key is read again with "0" as the third argument and then parsed: "4,5"
            // becomes "4.5" and then 4.5. Text that is still not a number throws
            // NumberFormatException, which ends the try and leaves every later field unset.
            o.averageRating = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_rating", "0").replace(",", "."));
            o.numberOfRatings = MyFunctions.parseIntegerJsonObject(jsonObject, "rating_count", 0);
            o.descAverageReview = MyFunctions.parseStringJsonObject(jsonObject, "average_review", "").replace(",", ".");
            o.averageReview = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_review", "0").replace(",", "."));
            o.numberOfReviews = MyFunctions.parseIntegerJsonObject(jsonObject, "review_count", 0);
            o.descAverageAroma = MyFunctions.parseStringJsonObject(jsonObject, "average_aroma_rating", "").replace(",", ".");
            o.averageAroma = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_aroma_rating", "0").replace(",", "."));
            o.numberOfAroma = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_aromas", 0);
            o.descAverageAppearance = MyFunctions.parseStringJsonObject(jsonObject, "average_appearance_rating", "").replace(",", ".");
            o.averageAppearance = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_appearance_rating", "0").replace(",", "."));
            o.numberOfAppearance = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_appearances", 0);
            o.descAverageFlavor = MyFunctions.parseStringJsonObject(jsonObject, "average_taste_rating", "").replace(",", ".");
            o.averageFlavor = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_taste_rating", "0").replace(",", "."));
            o.numberOfFlavor = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_tastes", 0);
            o.descAverageBody = MyFunctions.parseStringJsonObject(jsonObject, "average_body_rating", "").replace(",", ".");
            o.averageBody = Double.parseDouble(MyFunctions.parseStringJsonObject(jsonObject, "average_body_rating", "0").replace(",", "."));
            o.numberOfBody = MyFunctions.parseIntegerJsonObject(jsonObject, "number_of_bodies", 0);
            // Each nested parser gets the whole beer object and picks its own keys from it.
            o.alcohol = HoAlcohol.GetObjectJson(jsonObject);
            o.temperature = HoTemperature.GetObjectJson(jsonObject);
            o.color = HoColor.GetObjectJson(jsonObject);
            o.style = HoStyle.GetObjectJson(jsonObject);
            o.origin = HoOrigin.GetObjectJson(jsonObject);
            o.season = HoSeason.GetObjectJson(jsonObject);
            o.ibu = HoIbu.GetObjectJson(jsonObject);
            // The list is built only when the key exists, otherwise cups stays null and
            // writeToParcel records that with a 0 marker. If "glass" is not an array, getJSONArray
            // throws and matchs is never read.
            if(jsonObject.has("glass"))
                o.cups = HoCup.GetListJson(jsonObject.getJSONArray("glass"));
            // Same rule for matchs: a missing "food_pairing" key leaves it null.
            if (jsonObject.has("food_pairing"))
                o.matchs = HoMatch.GetListJson(jsonObject.getJSONArray("food_pairing"));
        } catch (Exception e) {
            Log.e("HoBeer", e.getMessage());
        }
        return o;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format. The Parcel constructor reads in exactly this
        // sequence, so adding, removing or reordering a field here needs the same change there, or
        // every later value is misread.
        dest.writeLong(this.objID);
        dest.writeString(this.urlImageSmallest);
        dest.writeString(this.urlImageSmall);
        dest.writeString(this.urlImageMedium);
        dest.writeString(this.urlImageLarge);
        // urlImage is written after the sized URLs, not in declaration order, and the constructor
        // mirrors this.
        dest.writeString(this.urlImage);
        dest.writeString(this.urlBuy);
        dest.writeString(this.name);
        // writeValue stores the value's type along with it, so a null brand is allowed and comes
        // back as null.
        dest.writeValue(this.brand);
        dest.writeString(this.desc);
        // Booleans travel as a byte: 1 for true, read back as true when non-zero.
        dest.writeByte(this.wanted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.tasted ? (byte) 1 : (byte) 0);
        dest.writeInt(this.numberOfWanted);
        dest.writeInt(this.numberOfTasted);
        dest.writeString(this.descAverageRating);
        dest.writeDouble(this.averageRating);
        dest.writeInt(this.numberOfRatings);
        dest.writeString(this.descAverageReview);
        dest.writeDouble(this.averageReview);
        dest.writeInt(this.numberOfReviews);
        dest.writeString(this.descAverageAroma);
        dest.writeDouble(this.averageAroma);
        dest.writeInt(this.numberOfAroma);
        dest.writeString(this.descAverageAppearance);
        dest.writeDouble(this.averageAppearance);
        dest.writeInt(this.numberOfAppearance);
        dest.writeString(this.descAverageFlavor);
        dest.writeDouble(this.averageFlavor);
        dest.writeInt(this.numberOfFlavor);
        dest.writeString(this.descAverageBody);
        dest.writeDouble(this.averageBody);
        dest.writeInt(this.numberOfBody);
        dest.writeValue(this.alcohol);
        dest.writeValue(this.temperature);
        dest.writeValue(this.color);
        dest.writeValue(this.style);
        dest.writeValue(this.origin);
        dest.writeValue(this.season);
        dest.writeValue(this.ibu);
        // myRating and myReview are null after JSON parsing, and writeValue stores that null.
        dest.writeValue(this.myRating);
        dest.writeValue(this.myReview);
        // A marker byte comes before each list so the reader can tell a null list (0) from a
        // present one (1), even an empty one.
        if (this.ratings == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.ratings);
        }
        if (this.reviews == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.reviews);
        }
        if (this.cups == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.cups);
        }
        if (this.matchs == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.matchs);
        }
    }

    /**
     * Rebuilds a beer from a Parcel written by writeToParcel, so the reads must match that method
     * one for one.
     */
    protected HoBeer(Parcel in) {
        this.objID = in.readLong();
        this.urlImageSmallest = in.readString();
        this.urlImageSmall = in.readString();
        this.urlImageMedium = in.readString();
        this.urlImageLarge = in.readString();
        this.urlImage = in.readString();
        this.urlBuy = in.readString();
        this.name = in.readString();
        // Each readValue gets the nested type's class loader so the stored Parcelable can be found
        // and recreated.
        this.brand = (HoBrand) in.readValue(HoBrand.class.getClassLoader());
        this.desc = in.readString();
        this.wanted = in.readByte() != 0;
        this.tasted = in.readByte() != 0;
        this.numberOfWanted = in.readInt();
        this.numberOfTasted = in.readInt();
        this.descAverageRating = in.readString();
        this.averageRating = in.readDouble();
        this.numberOfRatings = in.readInt();
        this.descAverageReview = in.readString();
        this.averageReview = in.readDouble();
        this.numberOfReviews = in.readInt();
        this.descAverageAroma = in.readString();
        this.averageAroma = in.readDouble();
        this.numberOfAroma = in.readInt();
        this.descAverageAppearance = in.readString();
        this.averageAppearance = in.readDouble();
        this.numberOfAppearance = in.readInt();
        this.descAverageFlavor = in.readString();
        this.averageFlavor = in.readDouble();
        this.numberOfFlavor = in.readInt();
        this.descAverageBody = in.readString();
        this.averageBody = in.readDouble();
        this.numberOfBody = in.readInt();
        this.alcohol = (HoAlcohol) in.readValue(HoAlcohol.class.getClassLoader());
        this.temperature = (HoTemperature) in.readValue(HoTemperature.class.getClassLoader());
        this.color = (HoColor) in.readValue(HoColor.class.getClassLoader());
        this.style = (HoStyle) in.readValue(HoStyle.class.getClassLoader());
        this.origin = (HoOrigin) in.readValue(HoOrigin.class.getClassLoader());
        this.season = (HoSeason) in.readValue(HoSeason.class.getClassLoader());
        this.ibu = (HoIbu) in.readValue(HoIbu.class.getClassLoader());
        this.myRating = (HoRating) in.readValue(HoRating.class.getClassLoader());
        this.myReview = (HoReview) in.readValue(HoReview.class.getClassLoader());
        // 0x01 means writeToParcel wrote the list, so a fresh ArrayList is filled. Any other
        // marker leaves the field null.
        if (in.readByte() == 0x01) {
            this.ratings = new ArrayList<HoRating>();
            in.readList(this.ratings, HoRating.class.getClassLoader());
        } else {
            this.ratings = null;
        }
        if (in.readByte() == 0x01) {
            this.reviews = new ArrayList<HoReview>();
            in.readList(this.reviews, HoReview.class.getClassLoader());
        } else {
            this.reviews = null;
        }
        if (in.readByte() == 0x01) {
            this.cups = new ArrayList<HoCup>();
            in.readList(this.cups, HoCup.class.getClassLoader());
        } else {
            this.cups = null;
        }
        if (in.readByte() == 0x01) {
            this.matchs = new ArrayList<HoMatch>();
            in.readList(this.matchs, HoMatch.class.getClassLoader());
        } else {
            this.matchs = null;
        }
    }

    /**
     * Android reads this static CREATOR field to rebuild HoBeer instances from a Parcel and to
     * make arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public HoBeer createFromParcel(Parcel source) {
            return new HoBeer(source);
        }

        @Override
        public HoBeer[] newArray(int size) {
            return new HoBeer[size];
        }
    };

}
