/*
 * Creates Typeface objects from font files in the app's assets and keeps them in one static map,
 * so repeat requests return the same instance. getRobotoTypeface maps index 0, 1 and 2 to regular,
 * bold and italic, and maps every other index to light. getRubikTypeface maps 0 to Rubik regular
 * and 1 to the same "rob_1" entry, so both getters share that Roboto Bold object. The Context is
 * used only for its assets, and only when a key is missing from the map.
 */
package llc.mis.progres.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {
    /**
     * Static cache shared by both getters and keyed "rob_" (Rubik regular: "rub_") plus the index.
     * Each typeface is created from assets once and then reused.
     */
    public static HashMap<String, Typeface> fonts = new HashMap<>();
    /**
     * Each case checks the map, creates the typeface on a miss, and then reads it back from the
     * map, so the caller always gets the stored instance.
     */
    public static Typeface getRobotoTypeface(int index, Context con){
        switch (index){
            case 0:
                if(!fonts.containsKey("rob_"+String.valueOf(index))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Regular.ttf");
                    fonts.put("rob_"+String.valueOf(index), typeface);
                }
                return fonts.get("rob_"+String.valueOf(index));
            case 1:
                if(!fonts.containsKey("rob_"+String.valueOf(index))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Bold.ttf");
                    fonts.put("rob_"+String.valueOf(index), typeface);
                }
                return fonts.get("rob_"+String.valueOf(index));
            case 2:
                if(!fonts.containsKey("rob_"+String.valueOf(index))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Italic.ttf");
                    fonts.put("rob_"+String.valueOf(index), typeface);
                }
                return fonts.get("rob_"+String.valueOf(index));
            // Every index outside 0 to 2, negatives included, uses the fixed key "rob_5", so index
            // 3 and index 7 both receive the one Light typeface.
            default:
                if(!fonts.containsKey("rob_"+String.valueOf(5))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Light.ttf");
                    fonts.put("rob_"+String.valueOf(5), typeface);
                }
                return fonts.get("rob_"+String.valueOf(5));
        }

    }

    /**
     * Only indices 0 and 1 return a typeface; any other index returns null. Index 1 is Roboto Bold
     * under getRobotoTypeface's "rob_1"; Rubik Regular has its own "rub_0".
     */
    public static Typeface getRubikTypeface(int index, Context con){
        switch (index){
            case 1:
                if(!fonts.containsKey("rob_"+String.valueOf(index))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Roboto-Bold.ttf");
                    fonts.put("rob_"+String.valueOf(index), typeface);
                }
                return fonts.get("rob_"+String.valueOf(index));
            case 0:
                if(!fonts.containsKey("rub_"+String.valueOf(index))){
                    Typeface typeface = Typeface.createFromAsset(con.getAssets(), "fonts/Rubik-Regular.ttf");
                    fonts.put("rub_"+String.valueOf(index), typeface);
                }
                return fonts.get("rub_"+String.valueOf(index));
        }
        return null;
    }
}
