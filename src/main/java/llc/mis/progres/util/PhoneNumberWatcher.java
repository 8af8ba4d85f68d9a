package llc.mis.progres.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Keeps the field starting with "+" and groups digits as they are typed. Every edit it makes runs
 * with mSelfChange set, so the resulting callbacks are ignored.
 */
public class PhoneNumberWatcher implements TextWatcher {
    private static final String TAG = "PhoneNumberWatcher";

    /**
     * The formatter to reformat the number after user input.
     */
    private AsYouTypeFormatter mFormatter;

    /**
     * This field is set to true during text change event created by formatter, so that we don't
     * reformat again during this event.
     */
    public boolean mSelfChange = false;

    /**
     * A flag to keep track whether formatting is needed. There are two cases we need to stop formatting:
     * 1) The user inserted text containing separators, e.g. pasted a formatted phone number.
     * 2) The user deleted a separator.
     */
    private boolean mStopFormatting;

    /**
     * When false, all three callbacks return at once and the text is left exactly as typed.
     */
    private boolean needWatch = true;

    /**
     * Region passed to the formatter; null is rejected.
     */
    public PhoneNumberWatcher(String countryCode) {
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }
        mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    public PhoneNumberWatcher() {
        this(Locale.getDefault().getCountry());
        Log.d("PhoneNumberWatcher",Locale.getDefault().getCountry());
    }

    /**
     * This method is used to detect the case 2 in mStopFormatting comment.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(!needWatch)
            return;
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            stopFormatting();
        }
    }


    /**
     * This method is used to detect the case 1 in mStopFormatting comment.
     */

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(!needWatch)
            return;
        if (!mSelfChange && !mStopFormatting && count > 0 && hasSeparator(s, start, count)) {
            stopFormatting();
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if(!needWatch)
            return;
        if (mSelfChange) {
            // Ignore the change caused by s.replace().
            return;
        }

        // An emptied field gets its "+" back, so the prefix cannot be cleared.
        if(s.toString().length() == 0){
            mSelfChange = true;
            s.append("+");
            mSelfChange = false;
        }else{
            // A missing leading "+" is added. For example, "7912" becomes "+7912".
            if(s.toString().length() > 0 && s.charAt(0) != '+') {
                mSelfChange = true;
                s.replace(0, s.length(), "+"+s.toString(), 0, s.length()+1);
                mSelfChange = false;
            }

            // Keeps digits plus a "+" at index 0 only. The result replaces the text only when a
            // "+" also sits later, e.g. "+79+1" becomes "+791".
            char[] chars = s.toString().toCharArray();
            String formattedStr = "";
            for(int i=0; i<chars.length; i++){
                if(Character.isDigit(chars[i]) || chars[i] == '+' && i == 0){
                    formattedStr += chars[i];
                }
            }
            if(s.toString().lastIndexOf("+") > 0){
                mSelfChange = true;
                s.replace(0, s.length(), formattedStr, 0, formattedStr.length());
                mSelfChange = false;
            }
        }
        // The whole text is re-fed to the formatter. The remembered position keeps the cursor
        // after the same digit once separators move.
        String formatted = reformat(s, Selection.getSelectionEnd(s));
        if (formatted != null) {
            int rememberedPos = mFormatter.getRememberedPosition();
            mSelfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            // The text could be changed by other TextWatcher after we changed it. If we found the
            // text is not the one we were expecting, just give up calling setSelection().
            if (formatted.equals(s.toString())) {
                Selection.setSelection(s, rememberedPos);
            }
            mSelfChange = false;
        }
    }

    /**
     * Feeds every non-separator into a cleared formatter. Each character is submitted only when
     * the next one is found, or after the loop. This lets hasCursor mark the last non-separator at
     * or before cursor - 1. Returns null when the text has no non-separators.
     */
    private String reformat(CharSequence s, int cursor) {
        // The index of char to the leftward of the cursor.
        int curIndex = cursor - 1;
        String formatted = null;
        mFormatter.clear();
        // 0 means no character is pending.
        char lastNonSeparator = 0;
        boolean hasCursor = false;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (android.telephony.PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = getFormattedNumber(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }
            if (i == curIndex) {
                hasCursor = true;
            }
        }
        if (lastNonSeparator != 0) {
            formatted = getFormattedNumber(lastNonSeparator, hasCursor);
        }
        return formatted;
    }

    private String getFormattedNumber(char lastNonSeparator, boolean hasCursor) {
        return hasCursor ? mFormatter.inputDigitAndRememberPosition(lastNonSeparator)
                : mFormatter.inputDigit(lastNonSeparator);
    }

    private void stopFormatting() {
        mStopFormatting = true;
        mFormatter.clear();
    }

    /**
     * True if any character in [start, start + count) is a separator.
     */
    private boolean hasSeparator(final CharSequence s, final int start, final int count) {
        for (int i = start; i < start + count; i++) {
            char c = s.charAt(i);
            if (!android.telephony.PhoneNumberUtils.isNonSeparator(c)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNeedWatch() {
        return needWatch;
    }

    public void setNeedWatch(boolean needWatch) {
        this.needWatch = needWatch;
    }
}
