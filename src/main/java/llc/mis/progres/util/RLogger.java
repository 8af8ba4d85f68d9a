/*
 * Writes messages to the Android info log under the tag "RLOG". Exceptions are written as the
 * title followed by the full stack trace, captured through a StringWriter.
 */
package llc.mis.progres.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RLogger {

    public static void log(String string){
        Log.i("RLOG", string);
    }

    public static void logException(String title, Exception exc){
        Log.i("RLOG", title+" "+exceptionToString(exc));
    }

    private static String exceptionToString(Throwable e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
