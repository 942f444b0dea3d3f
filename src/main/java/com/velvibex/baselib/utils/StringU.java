/*
 * Offers null-safe checks on user input: emptiness, digits, phone, email, password and mainland id
 * card formats, plus Gson-based tests for JSON text. Every check returns false for null instead of
 * throwing, and the patterns are compiled once.
 */
package com.velvibex.baselib.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.regex.Pattern;

public class StringU {

    // mainland mobile: 11 digits starting with 1
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // password: 6-16 letters and digits
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    /**
     * Any number of digits, so "0" and very long runs both pass; no sign or decimal point.
     */
    private static final Pattern NUM = Pattern.compile("^\\d+$");
    private static final Pattern ID_CARD_15 = Pattern.compile("^\\d{15}$");
    private static final Pattern ID_CARD_18 = Pattern.compile("^\\d{17}[0-9Xx]$");

    // ISO 7064 mod 11-2 weights and check characters of the 18-character id
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CARD_CHECK = "10X98765432";

    private StringU() {
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String str) {
        return !isNullOrEmpty(str);
    }

    /**
     * Digits only (at least one).
     */
    public static boolean checkStrIsNum(String str) {
        return str != null && NUM.matcher(str).matches();
    }

    public static boolean isPhone(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isPassword(String str) {
        return str != null && PASSWORD.matcher(str).matches();
    }

    /**
     * Mainland id card: 15 digits, or 18 characters whose last one is the check digit (X allowed).
     */
    public static boolean checkIdCardBrief(String str) {
        if (str == null) {
            return false;
        }
        // Fifteen digits pass with no further check.
        if (ID_CARD_15.matcher(str).matches()) {
            return true;
        }
        if (!ID_CARD_18.matcher(str).matches()) {
            return false;
        }
        // Weighted sum of the first 17 digits. Example: seventeen 1s sum to the weights' total
        // 100, and 100 % 11 = 1 selects check character '0', so "111111111111111110" passes;
        // seventeen 0s sum to 0 and need '1'.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (str.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // toUpperCase lets a final 'x' match 'X', which is selected when sum % 11 == 2.
        return Character.toUpperCase(str.charAt(17)) == ID_CARD_CHECK.charAt(sum % 11);
    }

    /**
     * A JSON object or array.
     */
    public static boolean isJson(String str) {
        // Text that is not JSON, or that parses to a number, string or null, gives false.
        return isJson(parse(str));
    }

    public static boolean isJson(JsonElement element) {
        return isJsonObject(element) || isJsonArray(element);
    }

    public static boolean isJsonArray(String str) {
        return isJsonArray(parse(str));
    }

    public static boolean isJsonArray(JsonElement element) {
        return element != null && element.isJsonArray();
    }

    public static boolean isJsonObject(JsonElement element) {
        return element != null && element.isJsonObject();
    }

    // null when the text is no JSON
    private static JsonElement parse(String str) {
        if (isNullOrEmpty(str)) {
            return null;
        }
        try {
            // Gson's syntax and I/O parse errors are JsonParseException subtypes, so all malformed
            // input ends in null.
            return JsonParser.parseString(str);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
