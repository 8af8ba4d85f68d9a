/*
 * A task with a title, an optional icon code and a selection flag, built either from user-typed
 * text or from a JSON object's "title" and "icon_code".
 */
package llc.mis.progres.create_project;

import org.json.JSONObject;

public class ReTaskUnconfirmed {
    public String title;
    public String iconCode;
    public boolean selected;

    /**
     * Typed tasks keep a null iconCode, and selected starts false.
     */
    public ReTaskUnconfirmed(String title){
        this.title = title;
    }

    public ReTaskUnconfirmed(JSONObject response){
        title = response.optString("title");
        iconCode = response.optString("icon_code");
    }
}
