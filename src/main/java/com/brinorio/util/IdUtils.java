package com.brinorio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * South African ID numbers: YYMMDD birth date, four gender digits, a citizenship digit, one more
 * digit and a Luhn check digit.
 */
public class IdUtils {

    public static class IdComponents {
        private final boolean valid;

        IdComponents(boolean valid) {
            this.valid = valid;
        }

        /**
         * True when the number is 13 digits, its birth date exists and its check digit matches.
         */
        public boolean isValid() {
            return valid;
        }
    }

    public static IdComponents parse(String idNumber) {
        // Null, or anything other than exactly 13 ASCII digits, is invalid.
        if (idNumber == null || !idNumber.matches("[0-9]{13}")) {
            return new IdComponents(false);
        }
        return new IdComponents(isDate(idNumber.substring(0, 6)) && luhn(idNumber));
    }

    private static boolean isDate(String yymmdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
        // Non-lenient, so month 13 or day 32 fails instead of rolling over.
        format.setLenient(false);
        try {
            format.parse(yymmdd);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            // Every second digit from the right is doubled. A result over 9 loses 9, so 8 doubles
            // to 16 and counts as 7.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        // The number is valid only when the total is a multiple of 10.
        return sum % 10 == 0;
    }
}
