/*
 * Converts server date strings to display text and epoch milliseconds, and converts timestamps to
 * text. Plain "yyyy-MM-dd" dates are read in the device's default zone, while the "…'Z'"
 * timestamps are read in UTC. Output uses the default locale and zone. Every parsing method
 * swallows exceptions, so failure gives null, an array of nulls or 0. Each call builds its own
 * SimpleDateFormat, so no formatter state is shared between calls.
 */
package llc.mis.progres.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    public static String dateToReadable(String date){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date inputDate = null;
        String formattedDate = null;

        try {
            // DateFormat.parse reads from the start and ignores trailing text, so a full
            // "yyyy-MM-ddTHH:mm…" string still yields its date part here.
            inputDate = inputFormat.parse(date);
            formattedDate = new SimpleDateFormat("dd MMMM yyyy").format(inputDate);
        }catch (Exception e){
        }
        return formattedDate;
    }

    public static String dateToReadableTask(String date){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date inputDate = null;
        String formattedDate = null;

        try {
            inputDate = inputFormat.parse(date);
            formattedDate = new SimpleDateFormat("dd.MM.yyyy, EEEE").format(inputDate);
        }catch (Exception e){
        }
        return formattedDate;
    }

    /**
     * The result is local midnight of that day in milliseconds, and 0 also means the string did
     * not parse.
     */
    public static long dateToTimeStampTask(String date){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date inputDate = null;

        try {
            inputDate = inputFormat.parse(date);
            return inputDate.getTime();
        }catch (Exception e){
        }
        return 0;
    }

    public static long createdAtToTimestamp(String time){
        // The 'Z' is matched as a literal letter: it marks UTC, so the fields are read in UTC.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date inputDate = null;

        try {
            // The input must have exactly three millisecond digits and the literal Z, so a string
            // ending in an offset such as +03:00 fails and yields 0.
            inputDate = inputFormat.parse(time);
            return inputDate.getTime();
        }catch (Exception e){
        }
        return 0;
    }

    /**
     * Always returns a two-element array of date and "HH:mm", read in UTC and shown in the default
     * time zone. On a parse failure both entries stay null.
     */
    public static String[] dateTimeToReadable(String dateTime){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date inputDate = null;
        String[] res = new String[2];

        try {
            inputDate = inputFormat.parse(dateTime);
            // Both parts are written in the default zone, so 23:30 UTC lands on the next day in
            // any zone one hour or more ahead of UTC.
            res[0] = new SimpleDateFormat("dd.MM.yyyy").format(inputDate);
            res[1] = new SimpleDateFormat("HH:mm").format(inputDate);
        }catch (Exception e){
        }
        return res;
    }

    public static String dateStampToReadable(long timestamp){
        Date needDate = new Date();
        needDate.setTime(timestamp);
        return new SimpleDateFormat("dd.MM.yyyy").format(needDate);
    }

    /**
     * "SSSSSS" pads the millisecond count to six digits rather than giving microseconds, so 123 ms
     * prints as "000123". The output is local time with no zone suffix.
     */
    public static String getTS(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        Date date =  Calendar.getInstance().getTime();
        return formatter.format(date);
    }
}
