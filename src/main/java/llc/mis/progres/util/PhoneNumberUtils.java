/*
 * Uses libphonenumber to check phone strings and to find the region of a number. phoneValid parses
 * against the default locale's country, so a number without a leading + is read as a national
 * number of that country, and any exception is logged and reported as false. The two region
 * lookups parse with an empty default region, so numbers without a leading + fail. On failure,
 * getCountryCodeForNumber falls back to the default locale's country code and getCountryForNumber
 * returns an empty string.
 */
package llc.mis.progres.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {
    public static boolean phoneValid(String phoneNumber) {
        try {
            Phonenumber.PhoneNumber pn = PhoneNumberUtil.getInstance().parse(phoneNumber, Locale.getDefault().getCountry());
            String isoCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(pn.getCountryCode());
            return PhoneNumberUtil.getInstance().isValidNumber(pn);
        } catch (Exception e) {
            RLogger.logException("Failed to parse phone", e);
            return false;
        }
    }

    public static String getCountryCodeForNumber(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String regionCode;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "");
            regionCode = phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());

        } catch (NumberParseException e) {
            RLogger.logException("NumberParseException was thrown: ", e);
            regionCode = Locale.getDefault().getCountry();
        }
        return regionCode;
    }

    public static String getCountryForNumber(String phone) {
        String regionCode = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "");
            String isoCode = phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());

            Locale loc = new Locale("", isoCode);
            // The country name is given in the default locale's language, so "RU" shows as
            // "Russia" under English.
            regionCode = loc.getDisplayCountry();

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return regionCode;
    }
}
