// Stand-in for the app's backend, written from the app's calls: small org.json helpers
// (Android's org.json throws the checked JSONException from put).
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    private Json() {
    }

    /** obj("id", 1, "type", "user") — a null value leaves its key out, so no JSON null is ever sent. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The value as text, or null when the key is absent or JSON null. */
    static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    /** Text that is absent, JSON null or the literal "null" (what the app sends for no value) becomes "". */
    static String text(JSONObject o, String key) {
        String s = str(o, key);
        return s == null || s.equals("null") ? "" : s;
    }

    static double num(JSONObject o, String key) {
        double d = o == null ? 0 : o.optDouble(key, 0);
        return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return o == null ? new JSONObject() : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
