/*
 * Models an app user and moves it between four forms: server JSON, the app's private "HoUser"
 * SharedPreferences file, an Android Parcel, and an outgoing JSON update body. The static
 * GetObjectJson family turns server objects into HoUser instances, and the list helpers call a
 * single-object parser for each array element. GetMyUser and SetMyUser load and store the
 * signed-in user, and SetMyUser also identifies or clears the user with the Batch SDK and the
 * analytics tracker. Parsing, loading and GetJson catch and log their exceptions, so callers get
 * partial or empty results rather than errors.
 */
package cyrotec.behoppy.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.batch.android.Batch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import cyrotec.behoppy.AnalyticsTrackers;
import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.MyFunctions;

/**
 * All fields are public and mutable, and each factory fills only some of them. Fields a given
 * parser or loader does not touch keep Java defaults (0, false or null), so which fields are
 * meaningful depends on which method built the instance.
 */
public class HoUser implements Parcelable {

  /**
   * Server id. GetMyUser treats a stored 0 as "no signed-in user", and SetMyUser sends it as a
   * decimal string for the Batch identifier and the analytics client id.
   */
  public long   objID;  

  /**
   * Full display name. GetJson splits it on spaces into first and last name, and byName sorts on
   * it, so both need it non-null.
   */
  public String name;

  /**
   * Filled from the server's "token" key, then stored in preferences and carried in the parcel.
   */
  public String facebookToken;

  public boolean isMember;

  /**
   * Set only by GetObjectJson from "is_following"; it is neither stored in preferences nor written
   * to the parcel.
   */
  public boolean isFollowing;

  public String email;

  public String telephone;

  public String gender;

  /**
   * Holds the birthday as the string produced by DateUtils.getFormattedDate, not the raw server
   * value. It stays null when the server birthday is empty, and GetJson sends it back as
   * "birthday".
   */
  public String date;

  public String bio;

  public String city;

  public String state;

  /**
   * Read from the "new_user" key; not persisted or parceled.
   */
  public boolean isFirstLogin;

  public int countTasted;

  public String urlImage;

  public int countWanted;

  public int countFavorited;

  /**
   * Parsed from the server's "score" key.
   */
  public int countPosts;

  public int countRatings;

  public int countReviews;
  

  public int countFollowers;

  public int countFollowing;


  /**
   * Set only when the JSON has "last_beer"; otherwise null.
   */
  public HoBeer lastBeer;

  /**
   * Null unless following_in_common_count is above zero and the "following_in_common" array is
   * present.
   */
  public List<HoUser> followingInCommon;

  public int countFollowingInCommon;


  public int countScans;

  public int countBadges;

  /**
   * Read from the top-level "hoppy" key, separate from hoppy_sum, which comes from the rank data.
   */
  public int countHoppys;

  /**
   * Boxed so it can be null; the parcel uses writeValue/readValue to keep that null. SetMyUser and
   * GetJson unbox it, so it must be non-null before either is called.
   */
  public Boolean privacy_enabled;

  //rank
  public int rankDaily;

  /**
   * The four rank fields come from the nested "rank" object in GetObjectJson. GetObjectJsonRanking
   * fills all of them from one "rank" value.
   */
  public int rankMonthly;

  public int rankYearly;

  public int rankAllTime;

  /**
   * Read from "level" inside "hop_status".
   */
  public int levelIndex;

  /**
   * Receives the "level_profile_picture_border" key, while urlImageLevelBorder receives
   * "level_profile_picture_noborder".
   */
  public String urlImageLevel;

  public String urlImageLevelBorder;

  /**
   * urlImageLevel1 to urlImageLevel4 come from the "noborder" object's keys profile_picture_large0
   * to profile_picture_large3, so the field suffix is the key suffix plus one.
   */
  public String urlImageLevel1;

  public String urlImageLevel2;

  public String urlImageLevel3;

  public String urlImageLevel4;

  /**
   * urlImageLevelBorder1 to urlImageLevelBorder4 come from the "border" object with the same
   * large0 to large3 keys.
   */
  public String urlImageLevelBorder1;

  public String urlImageLevelBorder2;

  public String urlImageLevelBorder3;

  public String urlImageLevelBorder4;

  public String levelName;

  /**
   * Read inside the "rank" object by GetObjectJson, but at the top level of a ranking entry.
   */
  public int hoppy_sum;

  /**
   * Filled only from JSON "beers"; not stored in preferences or the parcel.
   */
  public int countBeers;

  public int countNextLevel;


  /**
   * Boxed like privacy_enabled; SetMyUser unboxes it, so it must be non-null there.
   */
  public Boolean canRedeem;

  /**
   * GetObjectJson falls back to a fixed message when "can_redeem_message" is absent, while
   * GetMyUser falls back to "".
   */
  public String messageCanRedeem;

  //BADGES
  public List<HoBadgeCategory> listCategories;

  /**
   * Used by every factory; fields start at Java defaults and are then filled in place.
   */
  public HoUser() {

  }

  
  /**
   * Parses each element with GetObjectJson and never returns null. GetObjectJson catches its own
   * errors, so the loop only stops early when an element is not a JSON object or the array is
   * null. In that case the list holds the users parsed before the failure; a failure on element 3
   * keeps elements 0 to 2.
   */
  public static ArrayList<HoUser> GetListJson(JSONArray arrayJson) {
    ArrayList<HoUser> arrBean = new ArrayList<>();
    try {
      for(int i = 0; i < arrayJson.length(); i++){
        JSONObject jsonObj = arrayJson.getJSONObject(i);
        HoUser objBean  = GetObjectJson(jsonObj);
        arrBean.add(objBean);
      }
    }catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return arrBean;
  }

  /**
   * Same loop as GetListJson, but each element is read with the ranking-entry layout.
   */
  public static ArrayList<HoUser> GetListJsonRanking(JSONArray arrayJson) {
    ArrayList<HoUser> arrBean = new ArrayList<>();
    try {
      for(int i = 0; i < arrayJson.length(); i++){
        JSONObject jsonObj = arrayJson.getJSONObject(i);
        HoUser objBean = GetObjectJsonRanking(jsonObj);
        arrBean.add(objBean);
      }
    }catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return arrBean;
  }
  /**
   * Reads a full user object. A failure in a nested read, such as a "rank" value that is not an
   * object, ends parsing. The partly filled object is still returned with later fields at their
   * defaults, so this never returns null.
   */
  public static HoUser GetObjectJson(JSONObject jsonObj)  {
    HoUser objBean  =  new HoUser();
    try {
      objBean.objID = MyFunctions.parseLongJsonObject(jsonObj, "id", 0L);
      objBean.urlImage = MyFunctions.parseStringJsonObject(jsonObj, "profile_picture_large", "");
      objBean.name = MyFunctions.parseStringJsonObject(jsonObj, "name", "");
      objBean.facebookToken = MyFunctions.parseStringJsonObject(jsonObj, "token", "");
      objBean.email = MyFunctions.parseStringJsonObject(jsonObj, "email", "");
      objBean.telephone = MyFunctions.parseStringJsonObject(jsonObj, "telephone", "");
      objBean.gender = MyFunctions.parseStringJsonObject(jsonObj, "gender", "");
      objBean.city = MyFunctions.parseStringJsonObject(jsonObj, "city", "");
      objBean.state = MyFunctions.parseStringJsonObject(jsonObj, "state", "");
      objBean.bio = MyFunctions.parseStringJsonObject(jsonObj, "bio", "");
      objBean.countTasted = MyFunctions.parseIntegerJsonObject(jsonObj, "tasted", 0);
      objBean.countWanted = MyFunctions.parseIntegerJsonObject(jsonObj, "wanted", 0);
      objBean.countFavorited = MyFunctions.parseIntegerJsonObject(jsonObj, "favorites", 0);
      objBean.countPosts = MyFunctions.parseIntegerJsonObject(jsonObj, "score", 0);
      objBean.countRatings = MyFunctions.parseIntegerJsonObject(jsonObj, "ratings", 0);
      objBean.countReviews = MyFunctions.parseIntegerJsonObject(jsonObj, "reviews", 0);
      objBean.countScans = MyFunctions.parseIntegerJsonObject(jsonObj, "scans", 0);
      objBean.countBadges = MyFunctions.parseIntegerJsonObject(jsonObj, "badges", 0);
      objBean.countHoppys = MyFunctions.parseIntegerJsonObject(jsonObj, "hoppy", 0);
      objBean.countFollowers = MyFunctions.parseIntegerJsonObject(jsonObj, "followers", 0);
      objBean.countFollowing = MyFunctions.parseIntegerJsonObject(jsonObj, "following", 0);

      objBean.countBeers = MyFunctions.parseIntegerJsonObject(jsonObj, "beers", 0);

      objBean.privacy_enabled = MyFunctions.parseBooleanJsonObject(jsonObj, "privacy_enabled", false);
      String birth = MyFunctions.parseStringJsonObject(jsonObj, "birthday", "");
      // An empty birthday leaves date null rather than "", unlike the other string fields, which
      // default to "".
      if(!birth.isEmpty()) {
        Date dateObj = DateUtils.GetDateFromDateString(birth);
        objBean.date = DateUtils.getFormattedDate(dateObj);
      }
      // "rank" is optional. Without it, all rank, hoppy_sum, level and level-image fields keep 0
      // or null.
      if(jsonObj.has("rank")) {

        //PEGA RANKINGS + HOPPYS
        JSONObject jsonDic = jsonObj.getJSONObject("rank");
        objBean.rankDaily = MyFunctions.parseIntegerJsonObject(jsonDic, "rank_daily", 0);
        objBean.rankMonthly = MyFunctions.parseIntegerJsonObject(jsonDic, "rank_monthly", 0);
        objBean.rankYearly = MyFunctions.parseIntegerJsonObject(jsonDic, "rank_yearly", 0);
        objBean.rankAllTime = MyFunctions.parseIntegerJsonObject(jsonDic, "rank_all_time", 0);
        objBean.hoppy_sum = MyFunctions.parseIntegerJsonObject(jsonDic, "hoppy_sum", 0);
        objBean.countNextLevel= MyFunctions.parseIntegerJsonObject(jsonDic, "next_level", 0);
        // Here "hop_status" is nested inside "rank". In GetObjectJsonRanking it sits at the top
        // level of the entry.
        if(jsonDic.has("hop_status")) {
          JSONObject jsonDicLevel = jsonDic.getJSONObject("hop_status");

          objBean.levelIndex = MyFunctions.parseIntegerJsonObject(jsonDicLevel, "level", 0);
          objBean.urlImageLevel = MyFunctions.parseStringJsonObject(jsonDicLevel, "level_profile_picture_border", "");
          objBean.urlImageLevelBorder = MyFunctions.parseStringJsonObject(jsonDicLevel, "level_profile_picture_noborder", "");
          objBean.levelName = MyFunctions.parseStringJsonObject(jsonDicLevel, "description", "");

          // The "noborder" and "border" objects are each optional, and a missing one leaves its
          // four URL fields null.
          if (jsonDicLevel.has("noborder")) {
            JSONObject jsonLevel1 = jsonDicLevel.getJSONObject("noborder");
            objBean.urlImageLevel1 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large0", "");
            objBean.urlImageLevel2 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large1", "");
            objBean.urlImageLevel3 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large2", "");
            objBean.urlImageLevel4 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large3", "");
          }

          if (jsonDicLevel.has("border")) {
            JSONObject jsonLevel2 = jsonDicLevel.getJSONObject("border");
            objBean.urlImageLevelBorder1 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large0", "");
            objBean.urlImageLevelBorder2 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large1", "");
            objBean.urlImageLevelBorder3 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large2", "");
            objBean.urlImageLevelBorder4 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large3", "");
          }
        }

      }

      // Read with parseIsTrueJsonObject, not parseBooleanJsonObject as used for the other flags.
      objBean.canRedeem = MyFunctions.parseIsTrueJsonObject(jsonObj, "can_redeem_coupons", false);
      objBean.messageCanRedeem = MyFunctions.parseStringJsonObject(jsonObj, "can_redeem_message", "No momento não estamos resgatando.");

      objBean.isFirstLogin = MyFunctions.parseBooleanJsonObject(jsonObj, "new_user", false);
      objBean.isFollowing = MyFunctions.parseBooleanJsonObject(jsonObj, "is_following", false);
      // Delegates the nested object to HoBeer's own parser.
      if(jsonObj.has("last_beer") ) {
        objBean.lastBeer = HoBeer.GetObjectJson(jsonObj.getJSONObject("last_beer"));
      }

      objBean.countFollowingInCommon = MyFunctions.parseIntegerJsonObject(jsonObj, "following_in_common_count", 0);

      // Both a positive count and the array are required. Nested users go through GetListJson and
      // therefore this same method, so they may carry their own lists.
      if(objBean.countFollowingInCommon > 0) {
        if (jsonObj.has("following_in_common")) {
          objBean.followingInCommon = GetListJson(jsonObj.getJSONArray("following_in_common"));
        }
      }

    }catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return  objBean;
  }


  /**
   * Reads only the id and name, from the "user_id" and "user_name" keys; every other field keeps
   * its default.
   */
  public static HoUser GetObjectJsonProfile(JSONObject jsonObj)  {
    HoUser objBean  =  new HoUser();
    try {
      objBean.objID = MyFunctions.parseLongJsonObject(jsonObj, "user_id", 0L);
      objBean.name = MyFunctions.parseStringJsonObject(jsonObj, "user_name", "");
    }catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return  objBean;
  }

  /**
   * Reads a leaderboard entry. The entry's single "rank" value is copied into all four period
   * fields, so a caller reading rankDaily or rankAllTime gets the same number. The name comes from
   * "user_name" rather than "name".
   */
  public static HoUser GetObjectJsonRanking(JSONObject jsonObj)  {
    HoUser objBean  =  new HoUser();
    try {
      objBean.rankDaily = MyFunctions.parseIntegerJsonObject(jsonObj, "rank", 0);
      objBean.rankMonthly = MyFunctions.parseIntegerJsonObject(jsonObj, "rank", 0);
      objBean.rankYearly = MyFunctions.parseIntegerJsonObject(jsonObj, "rank", 0);
      objBean.rankAllTime = MyFunctions.parseIntegerJsonObject(jsonObj, "rank", 0);

      objBean.objID = MyFunctions.parseLongJsonObject(jsonObj, "id", 0L);
      objBean.urlImage = MyFunctions.parseStringJsonObject(jsonObj, "profile_picture_large", "");
      objBean.name = MyFunctions.parseStringJsonObject(jsonObj, "user_name", "");
      objBean.hoppy_sum = MyFunctions.parseIntegerJsonObject(jsonObj, "hoppy_sum", 0);
      objBean.countNextLevel = MyFunctions.parseIntegerJsonObject(jsonObj, "next_level", 0);
      // "hop_status" is read from the entry's top level; the level parsing that follows matches
      // GetObjectJson key for key.
      if(jsonObj.has("hop_status")) {
        JSONObject jsonDicLevel = jsonObj.getJSONObject("hop_status");

        objBean.levelIndex = MyFunctions.parseIntegerJsonObject(jsonDicLevel, "level", 0);
        objBean.urlImageLevel = MyFunctions.parseStringJsonObject(jsonDicLevel, "level_profile_picture_border", "");
        objBean.urlImageLevelBorder = MyFunctions.parseStringJsonObject(jsonDicLevel, "level_profile_picture_noborder", "");
        objBean.levelName = MyFunctions.parseStringJsonObject(jsonDicLevel, "description", "");

        if (jsonDicLevel.has("noborder")) {
          JSONObject jsonLevel1 = jsonDicLevel.getJSONObject("noborder");
          objBean.urlImageLevel1 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large0", "");
          objBean.urlImageLevel2 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large1", "");
          objBean.urlImageLevel3 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large2", "");
          objBean.urlImageLevel4 = MyFunctions.parseStringJsonObject(jsonLevel1, "profile_picture_large3", "");
        }

        if (jsonDicLevel.has("border")) {
          JSONObject jsonLevel2 = jsonDicLevel.getJSONObject("border");
          objBean.urlImageLevelBorder1 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large0", "");
          objBean.urlImageLevelBorder2 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large1", "");
          objBean.urlImageLevelBorder3 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large2", "");
          objBean.urlImageLevelBorder4 = MyFunctions.parseStringJsonObject(jsonLevel2, "profile_picture_large3", "");
        }
      }

    }catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return  objBean;
  }     
 
  /**
   * Rebuilds the signed-in user from the keys SetMyUser writes. It returns null when no id is
   * stored, which is the case before the first sign-in or after SetMyUser(context, null) clears
   * the file. Fields never persisted come back at defaults: follower and following counts,
   * countBeers, lastBeer, isFollowing, isFirstLogin, followingInCommon and listCategories.
   */
  public static HoUser GetMyUser( Context context) {
    HoUser registeredUser = null;
    SharedPreferences sharedPref = context.getSharedPreferences("HoUser", Context.MODE_PRIVATE);
    HoUser objBean = new HoUser();
    try {
      objBean.objID = sharedPref.getLong("id", 0L);
      // The id is checked first, so a cleared file returns null without reading the other keys.
      if (objBean.objID == 0)
        return registeredUser;

      objBean.urlImage = sharedPref.getString("urlImage", "");
      objBean.facebookToken = sharedPref.getString("facebookToken", "");
      objBean.name = sharedPref.getString("name", "");
      objBean.email = sharedPref.getString("email", "");
      objBean.telephone = sharedPref.getString("telephone", "");
      objBean.gender = sharedPref.getString("gender", "");
      objBean.date = sharedPref.getString("date", "");
      objBean.city = sharedPref.getString("city", "");
      objBean.state = sharedPref.getString("state", "");
      objBean.bio = sharedPref.getString("bio", "");
      objBean.countTasted = sharedPref.getInt("countTasted", 0);
      objBean.countWanted = sharedPref.getInt("countWanted", 0);
      objBean.countFavorited = sharedPref.getInt("countFavorited", 0);
      objBean.countPosts = sharedPref.getInt("countPosts", 0);
      objBean.countRatings = sharedPref.getInt("countRatings", 0);
      objBean.countReviews = sharedPref.getInt("countReviews", 0);

      objBean.countScans = sharedPref.getInt("countScans", 0);
      objBean.countBadges = sharedPref.getInt("countBadges", 0);
      objBean.countHoppys = sharedPref.getInt("countHoppys", 0);
      // getBoolean returns a primitive, so privacy_enabled and canRedeem are never null on a user
      // loaded here.
      objBean.privacy_enabled = sharedPref.getBoolean("privacy_enabled", false);

      objBean.rankDaily = sharedPref.getInt("rankDaily", 0);
      objBean.rankMonthly = sharedPref.getInt("rankMonthly", 0);
      objBean.rankYearly = sharedPref.getInt("rankYearly", 0);
      objBean.rankAllTime = sharedPref.getInt("rankAllTime", 0);
      objBean.levelIndex = sharedPref.getInt("levelIndex", 0);
      objBean.urlImageLevel= sharedPref.getString("urlImageLevel", "");
      objBean.urlImageLevelBorder= sharedPref.getString("urlImageLevelBorder", "");
      objBean.urlImageLevel1= sharedPref.getString("urlImageLevel1", "");
      objBean.urlImageLevel2= sharedPref.getString("urlImageLevel2", "");
      objBean.urlImageLevel3= sharedPref.getString("urlImageLevel3", "");
      objBean.urlImageLevel4= sharedPref.getString("urlImageLevel4", "");
      objBean.urlImageLevelBorder1= sharedPref.getString("urlImageLevelBorder1", "");
      objBean.urlImageLevelBorder2= sharedPref.getString("urlImageLevelBorder2", "");
      objBean.urlImageLevelBorder3= sharedPref.getString("urlImageLevelBorder3", "");
      objBean.urlImageLevelBorder4= sharedPref.getString("urlImageLevelBorder4", "");
      objBean.levelName= sharedPref.getString("levelName", "");
      objBean.hoppy_sum = sharedPref.getInt("hoppy_sum", 0);
      objBean.countNextLevel = sharedPref.getInt("countNextLevel", 0);

      objBean.canRedeem = sharedPref.getBoolean("canRedeem", false);
      objBean.messageCanRedeem= sharedPref.getString("messageCanRedeem", "");

      registeredUser = objBean;
    } catch (Exception e) {
      Log.e("HoUser",e.getMessage());
    }
    return registeredUser;
  }

  /**
   * A null argument signs out. Otherwise the user is identified in Batch by id, profile attributes
   * are sent with islogged true and a lastaction date, the analytics client id is set, and the
   * fields are written to preferences. "" + email turns a null email into the text "null". A null
   * privacy_enabled or canRedeem throws during unboxing after Batch, analytics and the earlier
   * preference writes have already run.
   */
  public static void SetMyUser(Context context, HoUser objectToUpdate){

    // Sign-out path: clears the Batch identifier and attributes, resets the analytics client id
    // and empties the preferences file.
    if(objectToUpdate == null) {
      Batch.User.editor()
              .setIdentifier(null)
              .clearAttributes()
              .save();
      // This second save runs after clearAttributes and marks the user as logged out.
      Batch.User.editor()
              .setAttribute("islogged",false)
              .setAttribute("lastaction", DateUtils.getDateAlphabetic(new Date()))
              .save();

      //ANALYTICS
      AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).setClientId(null);


      // commit() clears synchronously, so a GetMyUser call right after returns null.
      SharedPreferences sharedPref = context.getSharedPreferences("HoUser",  Context.MODE_PRIVATE);
      if(sharedPref != null){
        sharedPref.edit().clear().commit();
      }
      return;
    }

    //BATCH LOGIN
    Batch.User.editor()
            .setIdentifier(""+objectToUpdate.objID)
            .setAttribute("id",""+objectToUpdate.objID)
            .setAttribute("name",objectToUpdate.name)
            .setAttribute("email",""+objectToUpdate.email)
            .setAttribute("gender", objectToUpdate.gender)
            .setAttribute("city", objectToUpdate.city)
            .setAttribute("state", objectToUpdate.state)
            .setAttribute("bio", objectToUpdate.bio)
            .setAttribute("birthdate", objectToUpdate.date)
            .setAttribute("islogged", true)
            .setAttribute("lastaction", DateUtils.getDateAlphabetic(new Date()))
            .save();

    //ANALTYICS
    AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).setClientId(""+objectToUpdate.objID);

    SharedPreferences sharedPref = context.getSharedPreferences("HoUser", Context.MODE_PRIVATE);

    // Each value goes through its own editor and apply(). apply() updates the in-memory
    // preferences at once and writes to disk in the background, so GetMyUser in the same process
    // sees the new values immediately.
    sharedPref.edit().putLong("id", objectToUpdate.objID).apply();
    sharedPref.edit().putString("urlImage", objectToUpdate.urlImage).apply();
    sharedPref.edit().putString("facebookToken", objectToUpdate.facebookToken).apply();
    sharedPref.edit().putString("name", objectToUpdate.name).apply();
    sharedPref.edit().putString("email", objectToUpdate.email).apply();
    sharedPref.edit().putString("telephone", objectToUpdate.telephone).apply();
    sharedPref.edit().putString("gender", objectToUpdate.gender).apply();
    sharedPref.edit().putString("date", objectToUpdate.date).apply();
    sharedPref.edit().putString("city", objectToUpdate.city).apply();
    sharedPref.edit().putString("state", objectToUpdate.state).apply();
    sharedPref.edit().putString("bio", objectToUpdate.bio).apply();
    sharedPref.edit().putInt("countTasted", objectToUpdate.countTasted).apply();
    sharedPref.edit().putInt("countWanted", objectToUpdate.countWanted).apply();
    sharedPref.edit().putInt("countFavorited", objectToUpdate.countFavorited).apply();
    sharedPref.edit().putInt("countPosts", objectToUpdate.countPosts).apply();
    sharedPref.edit().putInt("countRatings", objectToUpdate.countRatings).apply();
    sharedPref.edit().putInt("countReviews", objectToUpdate.countReviews).apply();

    sharedPref.edit().putInt("countScans", objectToUpdate.countScans).apply();
    sharedPref.edit().putInt("countBadges", objectToUpdate.countBadges).apply();
    sharedPref.edit().putInt("countHoppys", objectToUpdate.countHoppys).apply();

    sharedPref.edit().putBoolean("privacy_enabled", objectToUpdate.privacy_enabled).apply();

    sharedPref.edit().putInt("rankDaily", objectToUpdate.rankDaily).apply();
    sharedPref.edit().putInt("rankMonthly", objectToUpdate.rankMonthly).apply();
    sharedPref.edit().putInt("rankYearly", objectToUpdate.rankYearly).apply();
    sharedPref.edit().putInt("rankAllTime", objectToUpdate.rankAllTime).apply();
    sharedPref.edit().putInt("levelIndex", objectToUpdate.levelIndex).apply();
    sharedPref.edit().putString("urlImageLevel", objectToUpdate.urlImageLevel).apply();
    sharedPref.edit().putString("urlImageLevelBorder", objectToUpdate.urlImageLevelBorder).apply();
    sharedPref.edit().putString("urlImageLevel1", objectToUpdate.urlImageLevel1).apply();
    sharedPref.edit().putString("urlImageLevel2", objectToUpdate.urlImageLevel2).apply();
    sharedPref.edit().putString("urlImageLevel3", objectToUpdate.urlImageLevel3).apply();
    sharedPref.edit().putString("urlImageLevel4", objectToUpdate.urlImageLevel4).apply();
    sharedPref.edit().putString("urlImageLevelBorder1", objectToUpdate.urlImageLevelBorder1).apply();
    sharedPref.edit().putString("urlImageLevelBorder2", objectToUpdate.urlImageLevelBorder2).apply();
    sharedPref.edit().putString("urlImageLevelBorder3", objectToUpdate.urlImageLevelBorder3).apply();
    sharedPref.edit().putString("urlImageLevelBorder4", objectToUpdate.urlImageLevelBorder4).apply();
    sharedPref.edit().putString("levelName", objectToUpdate.levelName).apply();
    sharedPref.edit().putInt("hoppy_sum", objectToUpdate.hoppy_sum).apply();
    sharedPref.edit().putInt("countNextLevel", objectToUpdate.countNextLevel).apply();
    sharedPref.edit().putBoolean("canRedeem", objectToUpdate.canRedeem).apply();
    sharedPref.edit().putString("messageCanRedeem", objectToUpdate.messageCanRedeem).apply();

    sharedPref.edit().commit();
  }


  /**
   * Builds the update body as {"user": {...}}. "user" is added last, so any exception before it,
   * such as a null name or a null privacy_enabled, returns an empty JSON object instead of a
   * partial body.
   */
  public static JSONObject GetJson(HoUser objectToUpdate) {
    JSONObject jsonMainObject = new JSONObject();
    try {
      //NAME
      JSONObject jsonChildObject = new JSONObject();
      String[] names = objectToUpdate.name.split(" ");
      // String.split returns no element only for a name made of spaces alone; an empty name still
      // passes this test, with names[0] "". A null name throws, is caught below, and an empty JSON
      // object is returned.
      if(names.length > 0) {
        jsonChildObject.put("first_name", names[0]);
        // Everything up to and including the last occurrence of the first word plus a space is
        // stripped, leaving the rest as last_name. Quoting keeps regex characters in the name
        // literal. Example: "Ana Maria Souza" gives first_name "Ana" and last_name "Maria Souza";
        // a single-word name "Ana" gives an empty last_name.
        String pattern = "(.*)" + Pattern.quote(names[0]) + " ";
        String newLastName = names.length > 1 ? objectToUpdate.name.replaceFirst(pattern, "") : "";
        jsonChildObject.put("last_name", newLastName);
      }else{
        jsonChildObject.put("first_name", "");
        jsonChildObject.put("last_name", "");
      }
      //BIO
      jsonChildObject.put("bio",objectToUpdate.bio);

      //EMAIL
      jsonChildObject.put("email",objectToUpdate.email);

      //GENDER
      jsonChildObject.put("gender",objectToUpdate.gender);

      //BIRTH
      jsonChildObject.put("birthday",objectToUpdate.date);

      //CITY
      jsonChildObject.put("city",objectToUpdate.city);

      //STATE
      jsonChildObject.put("state",objectToUpdate.state);

      //PRIVACY ENABLED
      jsonChildObject.put("privacy_enabled",objectToUpdate.privacy_enabled ? "1" :"0");

      //ADD IN THE ROOT
      jsonMainObject.put("user",jsonChildObject);


    } catch (Exception e) {
      Log.e("User",e.getMessage());
    }
    return jsonMainObject;
  }

  /**
   * Android calls this to rebuild users from a Parcel through the protected Parcel constructor.
   */
  public static final Parcelable.Creator<HoUser> CREATOR = new Parcelable.Creator<HoUser>() {
    @Override
    public HoUser createFromParcel(Parcel source) {
      return new HoUser(source);
    }

    @Override
    public HoUser[] newArray(int size) {
      return new HoUser[size];
    }
  };

  /**
   * Compares names ignoring case, so "ana" and "Ana" are equal. A null name on either side throws.
   */
  public static final Comparator<HoUser> byName = new Comparator<HoUser>() {
    @Override
    public int compare(HoUser o1, HoUser o2) {
      return o1.name.compareToIgnoreCase(o2.name);
    }
  };

  /**
   * Returns 0 because no file descriptors are written.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * A Parcel has no keys, so this order must match the Parcel constructor field for field; any new
   * field must be added at the same position in both. isMember, isFollowing, isFirstLogin,
   * countBeers, the follower counts, lastBeer and followingInCommon are not written, and they
   * arrive at their defaults.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeLong(this.objID);
    dest.writeString(this.urlImage);
    dest.writeString(this.facebookToken);
    dest.writeString(this.name);
    dest.writeString(this.email);
    dest.writeString(this.telephone);
    dest.writeString(this.gender);
    dest.writeString(this.date);
    dest.writeString(this.city);
    dest.writeString(this.state);
    dest.writeString(this.bio);
    dest.writeInt(this.countTasted);
    dest.writeInt(this.countWanted);
    dest.writeInt(this.countFavorited);
    dest.writeInt(this.countPosts);
    dest.writeInt(this.countRatings);
    dest.writeInt(this.countReviews);

    dest.writeInt(this.countScans);
    dest.writeInt(this.countBadges);
    dest.writeInt(this.countHoppys);

    // writeValue records the boxed Boolean, including null, which writeInt could not do.
    dest.writeValue(this.privacy_enabled);

    dest.writeInt(this.rankDaily);
    dest.writeInt(this.rankMonthly);
    dest.writeInt(this.rankYearly);
    dest.writeInt(this.rankAllTime);

    dest.writeInt(this.levelIndex);
    dest.writeString(this.urlImageLevel);
    dest.writeString(this.urlImageLevelBorder);
    dest.writeString(this.urlImageLevel1);
    dest.writeString(this.urlImageLevel2);
    dest.writeString(this.urlImageLevel3);
    dest.writeString(this.urlImageLevel4);
    dest.writeString(this.urlImageLevelBorder1);
    dest.writeString(this.urlImageLevelBorder2);
    dest.writeString(this.urlImageLevelBorder3);
    dest.writeString(this.urlImageLevelBorder4);
    dest.writeString(this.levelName);
    dest.writeInt(this.hoppy_sum);
    dest.writeInt(this.countNextLevel);

    dest.writeValue(this.canRedeem);
    dest.writeString(this.messageCanRedeem);

    // Written last. writeTypedList encodes a null list so that createTypedArrayList returns null
    // on the other side.
    dest.writeTypedList(this.listCategories);
  }

  /**
   * Reads in exactly the order writeToParcel writes. A mismatch shifts every following read.
   */
  protected HoUser(Parcel in) {
    this.objID = in.readLong();
    this.urlImage = in.readString();
    this.facebookToken = in.readString();
    this.name = in.readString();
    this.email = in.readString();
    this.telephone = in.readString();
    this.gender = in.readString();
    this.date = in.readString();
    this.city = in.readString();
    this.state = in.readString();
    this.bio = in.readString();
    this.countTasted = in.readInt();
    this.countWanted = in.readInt();
    this.countFavorited = in.readInt();
    this.countPosts = in.readInt();
    this.countRatings = in.readInt();
    this.countReviews = in.readInt();

    this.countScans = in.readInt();
    this.countBadges = in.readInt();
    this.countHoppys = in.readInt();

    // readValue returns the Boolean or null written by writeValue, and the cast restores the boxed
    // type.
    this.privacy_enabled = (Boolean) in.readValue(Boolean.class.getClassLoader());

    this.rankDaily = in.readInt();
    this.rankMonthly = in.readInt();
    this.rankYearly = in.readInt();
    this.rankAllTime = in.readInt();

    this.levelIndex = in.readInt();
    this.urlImageLevel = in.readString();
    this.urlImageLevelBorder = in.readString();
    this.urlImageLevel1 = in.readString();
    this.urlImageLevel2 = in.readString();
    this.urlImageLevel3 = in.readString();
    this.urlImageLevel4 = in.readString();
    this.urlImageLevelBorder1 = in.readString();
    this.urlImageLevelBorder2 = in.readString();
    this.urlImageLevelBorder3 = in.readString();
    this.urlImageLevelBorder4 = in.readString();
    this.levelName = in.readString();
    this.hoppy_sum = in.readInt();
    this.countNextLevel = in.readInt();

    this.canRedeem = (Boolean) in.readValue(Boolean.class.getClassLoader());
    this.messageCanRedeem= in.readString();
    this.listCategories = in.createTypedArrayList(HoBadgeCategory.CREATOR);
  }
}
