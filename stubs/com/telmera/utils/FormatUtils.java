/*
 * Stand-in for the telmera utility library's FormatUtils (outside code, not served): phone number
 * and e-mail checks and phone number variants, all null-safe. Built on android.telephony.
 */
package com.telmera.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class FormatUtils {

    private FormatUtils() {
    }

    /** Keeps the digits and a leading "+": "+33 (6) 12-34" gives "+3361234". */
    public static String cleanPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        StringBuilder sb = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A number of 3 to 15 digits, with an optional leading "+", written only with digits,
     * spaces, dots, dashes, slashes and brackets.
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        String trimmed = number.trim();
        if (!trimmed.matches("\\+?[0-9 .\\-/()]+")) {
            return false;
        }
        return cleanPhoneNumber(trimmed).matches("\\+?[0-9]{3,15}");
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The ways the number may be written: as given, cleaned, in international form ("+33…" and
     * "0033…") and in national form for the user's country.
     */
    public static ArrayList<String> getPhonesPossibilities(String number, Context context) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        if (number == null) {
            return new ArrayList<String>(result);
        }
        result.add(number);
        String cleaned = cleanPhoneNumber(number);
        if (cleaned.isEmpty()) {
            return new ArrayList<String>(result);
        }
        result.add(cleaned);
        if (cleaned.startsWith("00")) {
            cleaned = "+" + cleaned.substring(2);
            result.add(cleaned);
        }
        String country = context == null ? Locale.getDefault().getCountry() : Utils.getUserCountry(context);
        country = country.toUpperCase(Locale.US);
        String e164 = country.isEmpty() ? null : PhoneNumberUtils.formatNumberToE164(cleaned, country);
        if (e164 != null) {
            result.add(e164);
            result.add("00" + e164.substring(1));
            String national = PhoneNumberUtils.formatNumber(e164, country);
            if (national != null) {
                result.add(national);
                result.add(cleanPhoneNumber(national));
            }
        }
        return new ArrayList<String>(result);
    }
}
