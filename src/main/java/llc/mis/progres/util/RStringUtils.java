package llc.mis.progres.util;

public class RStringUtils {

    /**
     * True for null and for "". A string of spaces, or the text "null" that optString gives for a
     * JSON null, is not empty.
     */
    public static boolean isEmpty(String string){
        return string == null || string.length() == 0;
    }
}
