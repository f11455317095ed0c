/*
 * Models one review parsed from JSON, with builders for lists of reviews and orderings to sort
 * them. GetObjectJson fills the fields from the keys it names, and every list builder calls it
 * once per array element. The merging builder lays a fresh server list over a held one, so a
 * user's newer review replaces their old one. compareTo and byVote sort by votes highest first,
 * compare sorts by votes lowest first, and byDate sorts newest first.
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

public class HoReview implements Parcelable, Comparator<HoReview>, Comparable<HoReview> {

    public long objID;
    public String comment;
    /**
     * Relative-time text built from dateOrder; null when the JSON has no updated_at.
     */
    public String date;
    public Date dateOrder;
    public HoUser user;
    public Boolean voted;
    public int numberVotes;
    /**
     * Not read from JSON: GetObjectJson sets it to false, and only the parcel round trip carries
     * any other value.
     */
    public Boolean isExpanded;

    public HoReview() {
    }


    @Override
    public int compareTo(HoReview d) {
        // Sorts by numberVotes, highest first. A review with more votes returns -1, so it comes
        // ahead of one with fewer; equal counts give 0.
        return Integer.compare(d.numberVotes, numberVotes);
    }



    /**
     * Ascending by votes: lhs with 2 and rhs with 5 give -3, so the review with fewer votes sorts
     * first.
     */
    @Override
    public int compare(HoReview lhs, HoReview rhs) {
        return lhs.numberVotes - rhs.numberVotes;
    }


    public static ArrayList<HoReview> GetListJson(JSONArray arrayObj) {
        ArrayList<HoReview> arrayObjService = new ArrayList<>();
        // GetObjectJson catches its own errors, so an exception here comes from the array itself,
        // such as a null array or a non-object element; the reviews read before it are still
        // returned.
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoReview", ex.getMessage());
        }
        return arrayObjService;
    }


    // Keeps the old reviews whose user has no new review, then appends the new ones
    // (reviews by removeUser are left out of the new ones).
    public static ArrayList<HoReview> GetListJsonRemovingUserRemovingDuplicates(JSONArray arrayObj, HoUser removeUser, ArrayList<HoReview> arrayObjOld) {
        ArrayList<HoReview> arrayObjService;
        // Any exception in this block, such as a null arrayObjOld or a review whose user is null,
        // drops both lists and yields an empty one.
        try {
            ArrayList<HoReview> arrayObjNew = new ArrayList<>();
            for (int i = 0; i < arrayObj.length(); i++) {
                HoReview obj = GetObjectJson(arrayObj.getJSONObject(i));
                if (removeUser == null || obj.user.objID != removeUser.objID) {
                    arrayObjNew.add(obj);
                }
            }

            arrayObjService = new ArrayList<>();
            for (int i = 0; i < arrayObjOld.size(); i++) {
                Boolean hasNewReview = false;
                HoReview reviewObj = arrayObjOld.get(i);
                // Reviews are matched by user objID only, and the scan does not stop at the first
                // hit, so the cost is old size times new size. Example: old reviews by users 1 and
                // 2, and new ones by 2 and 3 with removeUser 3, give the result [old by 1, new by
                // 2].
                for (int j = 0; j < arrayObjNew.size(); j++) {
                    HoReview newReviewObj = arrayObjNew.get(j);
                    if (reviewObj.user.objID == newReviewObj.user.objID) {
                        hasNewReview = true;
                    }
                }
                if (!hasNewReview) {
                    arrayObjService.add(reviewObj);
                }
            }

            for (int i = 0; i < arrayObjNew.size(); i++) {
                HoReview newReviewObj = arrayObjNew.get(i);
                arrayObjService.add(newReviewObj);
            }

        } catch (Exception ex) {
            Log.e("HoReview", ex.getMessage());
            arrayObjService = new ArrayList<>();
        }
        return arrayObjService;
    }


    public static ArrayList<HoReview> GetListCommentJson(JSONArray arrayObj) {
        ArrayList<HoReview> arrayObjService = new ArrayList<>();
        try {
            for (int i = 0; i < arrayObj.length(); i++) {
                arrayObjService.add(GetObjectJson(arrayObj.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("HoReview", ex.getMessage());
        }
        return arrayObjService;
    }


    public static HoReview GetObjectJson(JSONObject obj) {
        HoReview objService = new HoReview();

        // Fields are set in order, so if one step throws, the earlier fields keep their values and
        // the later ones stay at their defaults: null user, zero votes, and null voted and
        // isExpanded. The method never returns null.
        try {
            objService.objID = MyFunctions.parseLongJsonObject(obj, "review_id", 0L);
            objService.comment = MyFunctions.parseStringJsonObject(obj, "review", "");
            String dateStr = MyFunctions.parseStringJsonObject(obj, "updated_at", "");
            // With no updated_at, dateOrder and date stay null, and byDate puts the review last.
            if (!dateStr.isEmpty()) {
                objService.dateOrder = DateUtils.GetDateFromDateStringComplete(dateStr);
                objService.date = TimeAgo.toRelative(objService.dateOrder);
            }
            objService.user = HoUser.GetObjectJson(obj);
            objService.numberVotes = MyFunctions.parseIntegerJsonObject(obj, "upvote_count", 0);
            objService.voted = MyFunctions.parseIsTrueJsonObject(obj, "upvoted", false);
            objService.isExpanded = false;

        } catch (Exception ex) {
            Log.e("HoReview", ex.getMessage());
        }

        return objService;
    }

    /**
     * Newest dateOrder first; a review without a date comes last.
     */
    public static final Comparator<HoReview> byDate = new Comparator<HoReview>() {
        @Override
        public int compare(HoReview lhs, HoReview rhs) {
            if (lhs.dateOrder == null || rhs.dateOrder == null)
                return lhs.dateOrder == rhs.dateOrder ? 0 : lhs.dateOrder == null ? 1 : -1;
            // The arguments are swapped to put the newest first: lhs older than rhs makes the
            // result positive, so lhs goes after.
            return rhs.dateOrder.compareTo(lhs.dateOrder);
        }
    };


    /**
     * Highest votes first, the same order as compareTo.
     */
    public static final Comparator<HoReview> byVote = new Comparator<HoReview>() {
        @Override
        public int compare(HoReview lhs, HoReview rhs) {
            return Integer.compare(rhs.numberVotes, lhs.numberVotes);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.objID);
        dest.writeString(this.comment);
        dest.writeString(this.date);
        // The Date goes through writeSerializable and the Booleans through writeValue, both of
        // which carry null as well as a value.
        dest.writeSerializable(this.dateOrder);
        dest.writeParcelable(this.user, flags);
        dest.writeValue(this.voted);
        dest.writeInt(this.numberVotes);
        dest.writeValue(this.isExpanded);
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    protected HoReview(Parcel in) {
        this.objID = in.readLong();
        this.comment = in.readString();
        this.date = in.readString();
        this.dateOrder = (Date) in.readSerializable();
        this.user = in.readParcelable(HoUser.class.getClassLoader());
        this.voted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.numberVotes = in.readInt();
        this.isExpanded = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android finds this static field by name to rebuild the review from a parcel.
     */
    public static final Creator<HoReview> CREATOR = new Creator<HoReview>() {
        @Override
        public HoReview createFromParcel(Parcel source) {
            return new HoReview(source);
        }

        @Override
        public HoReview[] newArray(int size) {
            return new HoReview[size];
        }
    };
}
