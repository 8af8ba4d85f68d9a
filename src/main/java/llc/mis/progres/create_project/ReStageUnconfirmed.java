/*
 * Holds one project stage parsed from a JSON object, together with its list of unconfirmed tasks.
 * Its displayed icon, title and description come only from type ("design", "repair" or "shop"),
 * not from the parsed title and description fields. Any other type gives a null icon and empty
 * strings.
 */
package llc.mis.progres.create_project;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReStageUnconfirmed {
    public String title;
    public String description;
    public String iconCode;
    public String type;
    public List<ReTaskUnconfirmed> works;

    /**
     * optString returns "" for missing keys, so no string field is left null and the type
     * comparisons below cannot fail on parsed input.
     */
    public ReStageUnconfirmed(JSONObject response){
        title = response.optString("title");
        description = response.optString("description");
        iconCode = response.optString("icon_code");
        type = response.optString("type");
        works = new ArrayList<>();
        // works is always a list: empty when "works" is absent, and entries that are not objects
        // are skipped.
        JSONArray array = response.optJSONArray("works");
        if(array != null)
            for(int i = 0; i < array.length(); i++){
                JSONObject object = array.optJSONObject(i);
                if(object != null){
                    works.add(new ReTaskUnconfirmed(object));
                }
            }
    }

    /**
     * Example: type "shop" gives shop_icon; "other" gives null, so callers must handle a missing
     * icon.
     */
    public Drawable getStageIcon(Context context){
        Resources res = context.getResources();
        if(type.equals("design")){
             return res.getDrawable(R.drawable.designer_icon);
        } else if(type.equals("repair")){
            return res.getDrawable(R.drawable.builder_icon);
        } else if(type.equals("shop")){
            return res.getDrawable(R.drawable.shop_icon);
        }
        return null;
    }

    public String getTitle(){
        // Uses application resources, so no Context argument is needed, unlike getStageIcon.
        Resources res = ReparoApplication.getInstance().getResources();
        if(type.equals("design")){
            return res.getString(R.string.design);
        } else if(type.equals("repair")){
            return res.getString(R.string.repairs);
        } else if(type.equals("shop")){
            return res.getString(R.string.shop);
        }
        return "";
    }

    public String getDescription(){
        Resources res = ReparoApplication.getInstance().getResources();
        if(type.equals("design")){
            return res.getString(R.string.design_description);
        } else if(type.equals("repair")){
            return res.getString(R.string.repairs_description);
        } else if(type.equals("shop")){
            return res.getString(R.string.shop_description);
        }
        return "";
    }
}
