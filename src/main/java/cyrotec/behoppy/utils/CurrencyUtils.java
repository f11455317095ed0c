/*
 * Turns doubles into display strings: one with a chosen number of decimals and a comma as the
 * decimal mark, and two with Brazilian Portuguese grouping and decimal symbols.
 */
package cyrotec.behoppy.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class CurrencyUtils {

	/**
	 * With decimals 2 the pattern is "0.00", and zero or less gives "0". In a locale whose decimal
	 * mark is ".", 3.5 becomes "3.50" and then "3,50". Any exception is logged and "" is returned.
	 */
	public static String getCurrencyStringFormatted(double value, int decimals) {
		String retorno = "";
		try {
			String pattern = "0";
			if (decimals > 0) {
				pattern = pattern + ".";
				for (int i = 0; i < decimals; i++) {
					pattern = pattern + "0";
				}
			}
			DecimalFormat df = new DecimalFormat(pattern);
			// Zero is the pattern itself, with the comma for the decimal mark.
			if (value == 0)
				retorno = pattern.replace(".", ",");
			else
				retorno = df.format(value).replaceAll(Pattern.quote("."), ",");
		} catch (Exception e) {
			Log.e("CurrencyUtils", e.getMessage());
		}
		return retorno;
	}

	public static String getThousandWithDecimalStringFormatted(double value){
		// pt-BR groups with "." and uses "," for decimals: 1234567.891 gives "1.234.567,89".
		DecimalFormat formatter = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		return formatter.format(value);
	}

	public static String getThousandNoDecimalStringFormatted(double value){
		// No fraction digits, rounded by DecimalFormat's default half-even mode: 1234567 gives
		// "1.234.567".
		DecimalFormat formatter = new DecimalFormat("#,##0", new DecimalFormatSymbols(new Locale("pt", "BR")));
		return formatter.format(value);
	}

}
