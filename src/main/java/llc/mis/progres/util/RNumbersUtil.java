/*
 * Formats numbers with spaces between thousands groups, using a static DecimalFormat for each
 * method that is built lazily on first use and then reused.
 */
package llc.mis.progres.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class RNumbersUtil {

    private static DecimalFormat df = null;
    private static DecimalFormat df1 = null;

    public static String getModifiedPrice(float price){
        if(df == null){
            DecimalFormatSymbols ddf = DecimalFormatSymbols.getInstance();
            ddf.setGroupingSeparator(' ');
            // The pattern has no fraction part, so prices round to whole numbers, and
            // setGroupingSize(3) replaces the pattern's grouping of 2, so 1234567.8 becomes "1 234
            // 568".
            df = new DecimalFormat("#,##", ddf);
            df.setGroupingSize(3);
            df.setGroupingUsed(true);
        }
        return df.format(price);
    }

    public static String getSingleDigitDouble(double number){
        if(df1 == null){
            DecimalFormatSymbols ddf = DecimalFormatSymbols.getInstance();
            ddf.setGroupingSeparator(' ');
            ddf.setDecimalSeparator('.');
            df1 = new DecimalFormat("#,##", ddf);

            // One fraction digit at most, with '.' as the separator, so 1234.56 becomes "1 234.6".
            df1.setMaximumFractionDigits(1);
            df1.setGroupingSize(3);
            df1.setGroupingUsed(true);
        }
        return df1.format(number);
    }
}
