/*
 * Holds one beer rating parsed from JSON: the author, a comment, an overall score and four
 * sub-scores, an upvote count and whether it was upvoted, plus the update time both as a Date for
 * sorting and as relative text. Besides plain list parsing, one builder merges a fresh JSON page
 * into an existing list, dropping a given user's ratings from the page and replacing older ratings
 * by the same authors. Ratings sort by votes through compareTo, byVote or compare, or by date
 * through byDate, and the Parcelable methods carry them between Android components.
 */
package cyrotec.behoppy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.TimeAgo;

public class HoRating implements Parcelable, Comparator<HoRating>, Comparable<HoRating> {
    public long objID;
    public HoUser user;
    /**
     * Relative time text computed once at parse time by TimeAgo, so it does not change as time
     * passes; dateOrder keeps the Date used for sorting.
     */
    public String date;
    public Date dateOrder;
    public String comment;
    public int score;
    public int aroma_score;
    public int appearance_score;
    public int taste_score;
    public int body_score;
    /**
     * A boxed Boolean, so it can hold null; writeValue and readValue carry it through a Parcel,
     * null included.
     */
    public Boolean voted;
    public int numberVotes;


    public HoRating(){

    }



    //Ordena por número de votos
    @Override
    public int compareTo(HoRating d) {
        // Natural order puts more votes first: with 5 and 2 votes, Integer.compare(2, 5) is
        // negative, so the 5-vote rating sorts before the 2-vote one.
        return Integer.compare(d.numberVotes, this.numberVotes);
    }

    @Override
    public int compare(HoRating ratingObj1, HoRating ratingObj2) {
        // This Comparator method orders the other way, ascending: for 2 and 5 votes, 2 minus 5 is
        // negative, so the 2-vote rating comes first; byVote below gives the descending order.
        return ratingObj1.numberVotes-ratingObj2.numberVotes;
    }

    //Ordena por número de votos
    public static final Comparator<HoRating> byVote = new Comparator<HoRating>() {
        @Override
        public int compare(HoRating ratingObj1, HoRating ratingObj2) {
            // Same descending order as compareTo, for places that need a Comparator object.
            return Integer.compare(ratingObj2.numberVotes, ratingObj1.numberVotes);
        }
    };

    //Ordena por date
    public static final Comparator<HoRating> byDate = new Comparator<HoRating>() {
        @Override
        public int compare(HoRating objRating1, HoRating objRating2) {
            //DESC Order; a rating without a date comes last
            if (objRating1.dateOrder == null || objRating2.dateOrder == null)
                return objRating1.dateOrder == objRating2.dateOrder ? 0 : objRating1.dateOrder == null ? 1 : -1;
            return objRating2.dateOrder.compareTo(objRating1.dateOrder);
        }
    };

    //Get List From JSON

    public static ArrayList<HoRating> GetListJson(JSONArray JArrayService) {
        ArrayList<HoRating> arrayObj = new ArrayList<HoRating>();
        try {
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoRating objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoRating",ex.getMessage());}
        return arrayObj;
    }

    //Get List From JSON Removing User and removing Duplicates
    public static ArrayList<HoRating> GetListJsonRemovingUserRemovingDuplicates(JSONArray JArrayService, HoUser objUser, ArrayList<HoRating> arrayOldObjService) {
        // Any exception makes this method return an empty list rather than the partial result
        // GetListJson would give.
        ArrayList<HoRating> arrayObjReturn;

        try {
            ArrayList<HoRating> arrayObjServiceInterno = new ArrayList<HoRating>();
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoRating objService = GetObjectJson(obj);

                // Only ratings in the new page are checked against objUser, and a null objUser
                // keeps them all; ratings already in the old list are never filtered by objUser.
                if (objUser == null || objService.user.objID!= objUser.objID ) {
                    arrayObjServiceInterno.add(objService);
                }
            }

            //Removing Duplicates
            //Entra no web_service
            //Sai do DB

            arrayObjReturn = new ArrayList<HoRating>();
            //Não pertence ao novo
            for (int intCount = 0; intCount < arrayOldObjService.size(); intCount++) {
                // An old rating is kept only when no rating in the new page has the same author
                // id; the scan runs through the whole page without stopping at a match.
                Boolean inside = false;
                HoRating ratingObj = arrayOldObjService.get(intCount);
                for (int intCount2 = 0; intCount2 < arrayObjServiceInterno.size(); intCount2++) {
                    HoRating ratingObjInterno = arrayObjServiceInterno.get(intCount2);
                    // A rating whose parsing stopped before its user was set has a null user,
                    // which makes this comparison throw and the whole call return an empty list.
                    if (ratingObj.user.objID==ratingObjInterno.user.objID){
                        inside=true;
                    }
                }

                // Example: old list A by user 1 and B by user 2, new page C by user 2 and D by
                // user 3, objUser 3; the page becomes C, A is kept, B is replaced, and the result
                // is A then C, since old-only ratings always come before the new ones.
                if (!inside){
                    arrayObjReturn.add(ratingObj);
                }
            }

            //Adiciona todos
            for (int intCount2 = 0; intCount2 < arrayObjServiceInterno.size(); intCount2++) {
                // Every filtered new rating is appended in page order, so two ratings by the same
                // author within one page both stay.
                HoRating ratingObjInterno = arrayObjServiceInterno.get(intCount2);
                arrayObjReturn.add(ratingObjInterno);
            }
        } catch (Exception ex) {
            Log.e("HoRating", ex.getMessage());
            arrayObjReturn = new ArrayList<HoRating>();
        }

        return arrayObjReturn;
    }

    //Get List Comment From JSON
    public static ArrayList<HoRating> GetListCommentJson(JSONArray JArrayService) {
        // Parses exactly like GetListJson and stops at the first failing element in the same way.
        ArrayList<HoRating> arrayObj = new ArrayList<HoRating>();
        try {
            for (int intCount = 0; intCount < JArrayService.length(); intCount++) {
                JSONObject obj = JArrayService.getJSONObject(intCount);
                HoRating objService = GetObjectJson(obj);
                arrayObj.add(objService);
            }
        } catch (Exception ex) {Log.e("HoRating",ex.getMessage());}
        return arrayObj;
    }


    /**
     * Returns a rating even when parsing fails partway; unset fields keep null, 0 or false.
     */
    public static HoRating GetObjectJson(JSONObject obj) {
        HoRating objService = new HoRating();
        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "rating_id", 0);
            objService.comment = MyFunctions.parseStringJsonObject(obj, "comment", "");

            String updatedDate = MyFunctions.parseStringJsonObject(obj, "updated_at", "");
            // Both date fields are set only when updated_at is non-empty; otherwise dateOrder
            // stays null and byDate sorts the rating last.
            if (!updatedDate.isEmpty()) {
                objService.dateOrder = DateUtils.GetDateFromDateStringComplete(updatedDate);
                objService.date=TimeAgo.toRelative(objService.dateOrder);
            }

            // The author is read from the rating object's own keys, not from a nested user object.
            objService.user = HoUser.GetObjectJson(obj);

            objService.score = MyFunctions.parseIntegerJsonObject(obj, "score", 0);
            objService.aroma_score = MyFunctions.parseIntegerJsonObject(obj, "aroma_score", 0);
            objService.appearance_score =  MyFunctions.parseIntegerJsonObject(obj, "appearance_score", 0);
            objService.taste_score =  MyFunctions.parseIntegerJsonObject(obj, "taste_score", 0);
            objService.body_score =  MyFunctions.parseIntegerJsonObject(obj, "body_score", 0);

            // numberVotes drives every vote-based ordering in this class.
            objService.numberVotes =  MyFunctions.parseIntegerJsonObject(obj, "upvote_count", 0);
            objService.voted =  MyFunctions.parseIsTrueJsonObject(obj, "upvoted", false);





        } catch (Exception ex) {Log.e("HoRating",ex.getMessage());}
        return objService;
    }





    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is the id, comment, date, dateOrder as a Serializable, user, the five score
        // ints, voted as a value, then numberVotes; the constructor below must read this same
        // sequence.
        dest.writeLong(this.objID);
        dest.writeString(this.comment);
        dest.writeString(this.date);
        dest.writeSerializable(this.dateOrder);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.score);
        dest.writeInt(this.aroma_score);
        dest.writeInt(this.appearance_score);
        dest.writeInt(this.taste_score);
        dest.writeInt(this.body_score);
        dest.writeValue(this.voted);
        dest.writeInt(this.numberVotes);
    }

    protected HoRating(Parcel in) {
        this.objID = in.readLong();
        this.comment = in.readString();
        this.date = in.readString();
        // readSerializable returns Object, hence the cast; a null dateOrder written above comes
        // back as null.
        this.dateOrder = (Date) in.readSerializable();
        this.user = in.readParcelable(HoUser.class.getClassLoader());
        this.score = in.readInt();
        this.aroma_score = in.readInt();
        this.appearance_score = in.readInt();
        this.taste_score = in.readInt();
        this.body_score = in.readInt();
        this.voted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.numberVotes = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild ratings, including those held inside other Parcelables.
     */
    public static final Parcelable.Creator<HoRating> CREATOR = new Parcelable.Creator<HoRating>() {
        @Override
        public HoRating createFromParcel(Parcel source) {
            return new HoRating(source);
        }

        @Override
        public HoRating[] newArray(int size) {
            return new HoRating[size];
        }
    };
}
