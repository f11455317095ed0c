package cyrotec.behoppy.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Replaces the default typefaces with the app font from assets. Whatever fails leaves the system
 * font in its place.
 */
public class FontsOverride {

    private static final String FONT_ASSET = "fonts/DejaVuSans.ttf";
    private static Typeface font;

    /**
     * Called by every activity; the font is loaded once.
     */
    public static void overrideDefaultFont(Context context) {
        if (font != null) return;
        try {
            // font is set before the fields are replaced, so a failure after loading is not
            // retried. A failed load leaves it null, and the next call tries again.
            font = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
            replaceField("DEFAULT", font);
            replaceField("SANS_SERIF", font);
            // Android 5 and later also look the family up by name.
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> map = (Map<String, Typeface>) field.get(null);
            // The map is changed in place. If that fails, the Throwable is caught and the replaced
            // fields stay as they are.
            map.put("sans-serif", font);
        } catch (Throwable e) {
            Log.w("FontsOverride", "Fonte do sistema mantida: " + e);
        }
    }

    private static void replaceField(String name, Typeface font) {
        // Each field fails on its own, so DEFAULT can change while SANS_SERIF keeps the system
        // font.
        try {
            Field field = Typeface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Throwable e) {
            Log.w("FontsOverride", name + " mantida: " + e);
        }
    }
}
