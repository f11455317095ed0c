/*
 * Validates e-mail addresses with the platform pattern, and Brazilian CPF numbers by length and
 * check digits.
 */
package cyrotec.behoppy.utils;

import android.util.Patterns;

public class Verificador {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts the masked text ("123.456.789-09") or plain digits; checks both check digits.
     */
    public static boolean isCPFValid(String cpf) {
        if (cpf == null) return false;
        String d = cpf.replaceAll("[^0-9]", "");
        // Eleven equal digits pass the check-digit sums, so they are refused first.
        if (d.length() != 11 || d.matches("(\\d)\\1{10}")) return false;
        return checkDigit(d, 9) == d.charAt(9) - '0' && checkDigit(d, 10) == d.charAt(10) - '0';
    }

    /**
     * For "123.456.789-09": weights 10..2 give 210, 2100 % 11 = 10, so 0; weights 11..2 give 255,
     * 2550 % 11 = 9.
     */
    private static int checkDigit(String d, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += (d.charAt(i) - '0') * (len + 1 - i);
        }
        int r = sum * 10 % 11;
        return r == 10 ? 0 : r;
    }
}
