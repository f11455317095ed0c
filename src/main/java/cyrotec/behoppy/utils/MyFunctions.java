/*
 * Static helpers shared across the app. They read and write the private "universal"
 * SharedPreferences file, read JSON fields leniently with a caller's default, and handle file
 * names and strings, writing a JPEG to external storage, and dp/px/sp conversions. Each JSON
 * reader checks isNull first, then catches any exception, logs it and keeps the default. So a
 * missing, null or mistyped key yields a value instead of a throw. parseIsTrueJsonObject builds on
 * parseStringJsonObject, and remove builds on asList, so a change to either of those carries into
 * the other.
 */
package cyrotec.behoppy.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFunctions {
    /**
     * Keeps a comma-joined list of emails under "last_user_tutorial" and returns true, after
     * appending the email, only the first time that email is seen. Example: stored "u1,u2" and
     * email "u3" leaves "u1,u2,u3" and returns true; a second call with "u3" finds it and returns
     * false. PermissionUtil.isFirstTimeUser uses the same file and key, so either call marks the
     * email for both.
     */
    public static boolean isFirstTimeUser(
            final Activity activity, final String userEmail
    ) {
        boolean resp = false;
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("universal", Context.MODE_PRIVATE);

        String lastUsers = sharedPref.getString("last_user_tutorial","");
        // Whole entries of the list are compared, so an email contained inside a stored one is
        // still new; an empty email matches the empty list and returns false.
        if (!Arrays.asList(lastUsers.split(",")).contains(userEmail)) {
        // An empty list gets the email alone, so the stored text never starts with a comma; commit
        // writes before returning, so a read right after sees the new list.
        if(lastUsers.isEmpty()){

            sharedPref.edit().putString("last_user_tutorial",userEmail).commit();

            }
        else {
            sharedPref.edit().putString("last_user_tutorial",lastUsers+","+userEmail).commit();}
            resp = true;
        }

        return resp;
    }

    /**
     * Fixed literal kept in code.
     */
    public static String getVersionName() { return "1.30";}

    /**
     * Writes into the same "universal" file that the other helpers here and PermissionUtil use;
     * commit finishes the write before returning.
     */
    public static void writeUniversalString(Context activity,String field, String string){
        SharedPreferences pr = activity.getSharedPreferences("universal", Context.MODE_PRIVATE);
        pr.edit().putString(field,string).commit();

    }

    /**
     * An unset field comes back as the empty string, the same as a stored empty value.
     */
    public static String getUniversalString(Context activity,String field){

        SharedPreferences pr = activity.getSharedPreferences("universal", Context.MODE_PRIVATE);
        return pr.getString(field,"");

    }

    /**
     * Cuts the directory part at the platform separator, which is "/" on Android, then the last
     * extension. Example: "/sdcard/pics/a.b.jpg" gives "a.b". A name with no dot comes back whole,
     * and ".nomedia" gives "" because its only dot is at index 0.
     */
    public static String removeExtension(String s) {

        String separator = System.getProperty("file.separator");
        String filename;

        // Remove the path upto the filename.
        int lastSeparatorIndex = s.lastIndexOf(separator);
        if (lastSeparatorIndex == -1) {
            filename = s;
        } else {
            filename = s.substring(lastSeparatorIndex + 1);
        }

        // Remove the extension.
        int extensionIndex = filename.lastIndexOf(".");
        if (extensionIndex == -1)
            return filename;

        return filename.substring(0, extensionIndex);
    }

    /**
     * Works on the whole string without stripping a path, and a dot at index 0 counts as none.
     * Example: "photo.JPEG" gives "JPEG", ".nomedia" gives "" and "a.b/c" gives "b/c".
     */
    public static String getExtension(String s) {

        String ext = "";
        int i = s.lastIndexOf('.');

        if (i != -1 && i != 0) {
            ext = s.substring(i+1);
        }
        return ext;
    }

    /**
     * Puts every value of input into a new array in the order keys() yields them, dropping the
     * keys. On any exception the partial array is discarded and an empty one is returned.
     */
    public static JSONArray convertJSONObjectToJSSONArray(JSONObject input) {
        JSONArray result;
        try{
            Iterator keys = input.keys();
            JSONArray jsonArray = new JSONArray();

            while (keys.hasNext()){
                String key = (String) keys.next();
                jsonArray.put( input.get(key) );
            }
            result = jsonArray;
        } catch (Exception e) {
            result = new JSONArray();
            Log.e("ConvertJson", e.getMessage());
        }
        return result;
    }

    /**
     * The value is read as whole seconds and multiplied by 1000 for Date's milliseconds. Example:
     * 60 becomes 60000 ms. A missing or null key, or a value getLong can't coerce, keeps
     * defaultValue.
     */
    public static Date parseDateJsonObject(JSONObject json, String key, Date defaultValue) {
        Date result = defaultValue;
        try {
            if (!json.isNull(key)) {
                result = new Date(json.getLong(key) * 1000);
            }
        }catch (Exception e) {
            Log.e("parseDate", e.getMessage());
        }
        return result;
    }

    /**
     * getInt also coerces numeric strings such as "7"; anything it rejects is logged and
     * defaultValue is returned.
     */
    public static int parseIntegerJsonObject(JSONObject json, String key, int defaultValue) {
        int result = defaultValue;
        try {
            if (!json.isNull(key)) {
                result = json.getInt(key);
            }
        }catch (Exception e) {

            Log.e("parseInt", e.getMessage());
        }
        return result;
    }

    /**
     * Accepts three encodings of a flag. A String is false only when it equals "0", ignoring case.
     * A Boolean is used as is. An Integer is true only when it is 1. Any other type, such as a
     * Long or Double, and a missing or null key give defaultValue.
     */
    public static boolean parseIsTrueJsonObject(JSONObject json, String key, boolean defaultValue) {
        boolean result;
        try {
            if (!json.isNull(key)) {
                if (json.get(key) instanceof String) {
                    result = !parseStringJsonObject(json,key,"").equalsIgnoreCase("0");
                } else if (json.get(key) instanceof Boolean) {
                    result = json.getBoolean(key);
                } else if (json.get(key) instanceof Integer) {
                    result = json.getInt(key) == 1;
                } else { result = defaultValue; }
            } else { result = defaultValue; }
        }catch (Exception e) {
            result = defaultValue;
            Log.e("MyFunctions", e.getMessage());
        }
        return result;
    }


    /**
     * Both JSON null and the literal text "null" count as absent and give defaultValue. getString
     * also turns numbers and booleans into text, so 5 gives "5".
     */
    public static String parseStringJsonObject(JSONObject json, String key, String defaultValue) {
        String result = defaultValue;
        try {
            if (!json.isNull(key) && !json.getString(key).equals("null")) {
                result = json.getString(key);
            }
        }catch (Exception e) {
            Log.e("parseString", e.getMessage());
        }
        return result;
    }

    /**
     * Returns valuetoReturn when origin is null, empty or only whitespace, and origin unchanged
     * otherwise.
     */
    public static String assertStringNullForValue(String origin, String valuetoReturn) {
        String result = origin;
        try {
            if (isStringEmpty(origin)) {
                result = valuetoReturn;
            }
        }catch (Exception e) {
            Log.e("parseString", e.getMessage());
        }
        return result;
    }

    /**
     * getBoolean accepts a Boolean or the strings "true" and "false" in any case; 1 or "1" is
     * rejected and gives defaultValue.
     */
    public  static boolean parseBooleanJsonObject(JSONObject json, String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            if (!json.isNull(key)) {
                result = json.getBoolean(key);
            }
        }catch (Exception e) {
            Log.e("MyFunctions", e.getMessage());
        }
        return result;
    }

    public  static double parseDoubleJsonObject(JSONObject json, String key, double defaultValue) {
        double result = defaultValue;
        try {
            if (!json.isNull(key)) {
                result = json.getDouble(key);
            }
        }catch (Exception e) {
            Log.e("parseDouble", e.getMessage());
        }
        return result;
    }

    /**
     * getLong truncates a fractional number, so 2.9 gives 2.
     */
    public  static long parseLongJsonObject(JSONObject json, String key, long defaultValue) {
        long result = defaultValue;
        try {
            if (!json.isNull(key)) {
                result = json.getLong(key);
            }
        }catch (Exception e) {
            Log.e("MyFunctions", e.getMessage());
        }
        return result;
    }

    public static String formattedEmptyString (String input) {
        return !isStringEmpty(input) ? input : "-";
    }

    public static Boolean isStringEmpty(String input) {
        // True for null and for a string of whitespace, so formattedEmptyString gives "-" for both.
        return input == null || input.trim().length() <= 0 ? true : false;
    }

    /**
     * Writes the bitmap as JPEG at quality 80 into a "to" folder on external storage; returns null
     * when writing failed.
     */
    public static File savebitmap(String filename, Bitmap bmp) {
        File file ;
        // The folder sits at the root of shared external storage, so writing here needs the
        // storage permission that PermissionUtil requests from API 23 up.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/to";
        File dir = new File(file_path);
        // mkdirs creates any missing parents; if it fails, opening the stream below throws and the
        // method returns null.
        if(!dir.exists())
            dir.mkdirs();
        // ".JPEG" is appended to filename, and an existing file of that name is overwritten.
        file = new File(dir, filename+".JPEG");
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

            fOut.flush();

        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }


    /**
     * asList keeps only the entries that are JSONObjects, so idx counts within that filtered list
     * and all other entries are left out of the result. Example: [{a}, 3, {b}, {c}] with idx 1
     * removes {b} and returns [{a}, {c}]. An idx outside 0..size-1 throws
     * IndexOutOfBoundsException here, and from is not modified.
     */
    public static JSONArray remove(int idx, JSONArray from) {
        List<JSONObject> objs = asList(from);
        objs.remove(idx);

        JSONArray ja = new JSONArray();
        for (JSONObject obj:objs) {
            ja.put(obj);
        }
        return ja;
    }

    public static SpannableString getTextStyleSpan(String str,String boldString )
    {

        SpannableString formated = new SpannableString(str);
        // If boldString does not occur, start1 is -1 and the text is left plain.
        int start1=str.indexOf(boldString);
        // Only the first occurrence is bolded. Example: "Hi all" with "all" gives start1 3 and
        // end1 6. SPAN_INCLUSIVE_INCLUSIVE also bolds text later inserted at either edge of the
        // span.
        int end1=start1+(boldString).length();

        if (start1 >= 0)
            formated.setSpan(new StyleSpan(Typeface.BOLD), start1, end1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return formated;
    }

    /**
     * optJSONObject gives null for entries that are not objects, so those are skipped and the list
     * can be shorter than ja.
     */
    public static List<JSONObject> asList(JSONArray ja) {
        int len = ja.length();
        ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Divides by the display density. Example: at density 2.0, 30 px becomes 15 dp; pxFromDp is
     * its inverse.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * scaledDensity includes the user's font-size setting, so results grow with larger system
     * text.
     */
    public static float pxFromSp(final Context context, final float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
