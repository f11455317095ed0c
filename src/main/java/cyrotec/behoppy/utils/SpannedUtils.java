/*
 * Helpers for styled text: printf-style formatting that keeps the spans already present, mapping
 * or removing spans, trimming whitespace, and parsing HTML across API levels.
 */
package cyrotec.behoppy.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannedUtils {
    /**
     * Matches a single java.util.Formatter specifier, including %%, an optional argument index or
     * the < relative form, flags, width, precision and date/time conversions. The match is used to
     * cut each specifier out of the text.
     */
    private static final Pattern FMT_SPEC = Pattern.compile("" +
            "%" +
            "(?:" +
            "%" +
            "|" +
            "(?:([1-9])\\$" + // <argument_index>
            "|<)?" + // <relative>
            "([-#+ 0,(])?" + // <flags>
            "([1-9]\\d*)?" + // <width>
            "(\\.[0-9]+)?" + // <.precision>
            "(?:([bBhHsScCdoxXeEfgGaAn])|" +
            "(?:([tT])([HIklMSLNpzZsQBbhAaCYyjmdeRTrDFc])))" + // <conversion>
            ")");

    public static class v {
        public static CharSequence formatSpanned(CharSequence s, Object... args) {
            // Varargs form that passes straight through to the array-taking formatSpanned.
            return SpannedUtils.formatSpanned(s, args);
        }

        private v() {
        }
    }

    /**
     * Formats each matched specifier on its own with String.format and the full args array, then
     * writes the result into a builder copy of s. Because only the matched ranges are replaced,
     * spans on the surrounding text survive.
     */
    public static CharSequence formatSpanned(CharSequence s, Object[] args) {
        SpannableStringBuilder ssb
                = new SpannableStringBuilder(s);
        Matcher m = FMT_SPEC.matcher(s);
        int adjustLen = 0;
        while (m.find()) {
            String fstring = s.subSequence(m.start(), m.end()).toString();
            String repl = String.format(fstring, args);
            ssb.replace(m.start() + adjustLen, m.end() + adjustLen, repl);
            // adjustLen maps positions in the original s onto the builder as it grows or shrinks.
            // For example, with %1$s (4 chars) replaced by "Hello" (5 chars), later matches shift
            // by +1.
            adjustLen += repl.length() - (m.end() - m.start());
        }
        return ssb;
    }

    /**
     * f is called once with each span. Returning null removes the span, returning a different
     * object puts that object on the same range with the same flags, and returning the same object
     * leaves the span as it is. A Spannable input is changed in place, a Spanned input is copied
     * first, and plain text comes back unchanged.
     */
    public static CharSequence mapSpans(CharSequence v, Func1<Object, Object> f) {
        if (v instanceof Spanned) {
            Spannable sv;
            if (v instanceof Spannable) {
                sv = (Spannable) v;
            } else {
                sv = SpannableString.valueOf(v);
            }
            Object[] spans = sv.getSpans(0, sv.length(), Object.class);
            for (Object s : spans) {
                Object s0 = f.call(s);
                if (s0 == null) {
                    sv.removeSpan(s);
                } else if (s0 != s) {
                    int st = sv.getSpanStart(s);
                    int se = sv.getSpanEnd(s);
                    int sf = sv.getSpanFlags(s);
                    sv.removeSpan(s);
                    sv.setSpan(s0, st, se, sf);
                } // else noop
            }
            v = sv;
        }
        return v;
    }

    public static CharSequence trim(CharSequence v) {
        int i = 0;
        int j = v.length();
        // Moves inward from both ends past Character.isWhitespace characters. For "  ab " this
        // gives i=2 and j=4. All-whitespace input gives an empty subsequence.
        for (; i < j && Character.isWhitespace(v.charAt(i)); i++) ;
        for (; j > i && Character.isWhitespace(v.charAt(j - 1)); j--) ;
        return v.subSequence(i, j);
    }

    public static CharSequence htmlToSpanned(String html) {
        // From API 24 the two-argument fromHtml is used in legacy mode, and older releases fall
        // back to the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? htmlToSpannedNougat(html) : Html.fromHtml(html);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static CharSequence htmlToSpannedNougat(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    private SpannedUtils() {
    }
}
