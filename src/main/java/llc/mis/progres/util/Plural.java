/*
 * Chooses a noun form from a count by Russian rules, so 21 takes one, 22 takes few, and 12 or 25
 * take many.
 */
package llc.mis.progres.util;

public class Plural {
    public static String format(int count, String one, String few, String many) {
        // Negative counts give a last digit between -9 and 0, so they always fall to many.
        int lastDigit = count % 10;

        if (lastDigit == 1 && (count % 100 != 11)) {
            return one;
        } else if (lastDigit >= 2 && lastDigit <= 4 && !(count % 100 >= 10 && count % 100 < 20)) {
            return few;
        } else {
            return many;
        }
    }

    public static String englishFormat(int count, String one, String many) {
        if(count == 1){
            return one;
        }else{
            return many;
        }
    }
}
