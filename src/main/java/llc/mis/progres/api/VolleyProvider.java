/*
 * Implements ApiProvider as a process-wide singleton that turns an API request type, URL path,
 * JSON payload and auth token into a Volley request. makeJsonRequest picks the HTTP method, tag
 * and cache flag for the type, logs the call with masked payload and token, and logs connectivity.
 * It then builds a ReparoJsonObjectRequest whose listeners wrap the outcome in an ApiResponse and
 * call process, handing it to the caller's callback. Requests go through addToRequestQueue into
 * one static RequestQueue that is created on first use from the ReparoApplication instance, so
 * that application must exist before the first request.
 */
package llc.mis.progres.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import llc.mis.progres.ReparoApplication;
import llc.mis.progres.api.volley_provider.ReparoJsonObjectRequest;
import llc.mis.progres.util.RLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyProvider implements ApiProvider {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built object.
     */
    private static volatile VolleyProvider instance;

    /**
     * Shared by all callers and created lazily in getRequestQueue; it stays null until the first
     * request is queued.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Reads the volatile field once into a local, takes the class lock only while it is still
     * null, and checks again inside the lock so two racing threads cannot each create an instance.
     */
    public static VolleyProvider getInstance() {
        VolleyProvider result = instance;
        if (result == null) {
            synchronized (VolleyProvider.class) {
                result = instance;
                if (result == null) {
                    instance = result = new VolleyProvider();
                }
            }
        }
        return result;
    }

    @Override
    public void loadImage(int type, String remote_path, String authToken) {

    }

    @Override
    public void loadFile(int type, String remote_path, String authToken) {

    }

    @Override
    public void makeJsonRequest(int type, String path, JSONObject payload, String authToken, ApiRequestCallback clb) {
        // Passes null as extraData, so ApiResponse.extra stays null for successes made through
        // this overload.
        makeJsonRequest(type, path, payload, authToken, null, clb);
    }

    /**
     * Sends the request whether or not a network is present; the connectivity checks below only
     * log. Tags are not unique: GET_TASK and UPDATE_PROJECT_REQUEST share "get_task", and
     * CONFIRM_PROJECT_PLAN and GET_USER share "confirm_project_plan", so anything cancelling by
     * tag hits both.
     */
    @Override
    public void makeJsonRequest(final int type, final String path, final JSONObject payload, final String authToken, final Object extraData, final ApiRequestCallback clb) {

        // Has no initializer because every case and the default assign it, which lets the compiler
        // prove it is set before use.
        int method;
        // Stays empty for types that reach the default branch; addToRequestQueue then tags the
        // request with VolleyLog.TAG.
        String TAG = "";
        // Controls whether Volley may store and reuse the response; only one type turns it on.
        boolean shouldCache = false;

        // map the API request type to its HTTP method and request tag
        switch (type) {
            case ApiManager.LOGIN_REQUEST:
                method = Request.Method.POST;
                TAG = "login";
                break;
            case ApiManager.REGISTER_SEND_CODE_REQUEST:
                method = Request.Method.POST;
                TAG = "register_send_code";
                break;
            case ApiManager.REGISTER_REQUEST:
                method = Request.Method.POST;
                TAG = "register";
                break;
            case ApiManager.PROJECTS_REQUEST:
                method = Request.Method.GET;
                TAG = "projects";
                break;
            case ApiManager.CREATE_PROJECT_REQUEST:
                method = Request.Method.POST;
                TAG = "create_project";
                break;
            case ApiManager.PROJECT_STAGE_REQUEST:
                method = Request.Method.GET;
                TAG = "get_stages";
                break;
            case ApiManager.PROJECT_STAGE_WORKS_REQUEST:
                method = Request.Method.GET;
                TAG = "get_works";
                break;
            case ApiManager.ROLES_REQUEST:
                method = Request.Method.GET;
                TAG = "get_roles";
                break;
            case ApiManager.ADD_USER_REQUEST:
                method = Request.Method.POST;
                TAG = "add_user";
                break;
            case ApiManager.CREATE_TASK_REQUEST:
                method = Request.Method.POST;
                TAG = "create_task";
                break;
            case ApiManager.RESET_PASSWORD_GET_SMS:
                method = Request.Method.POST;
                TAG = "reset_get_code";
                break;
            case ApiManager.RESET_PASSWORD_CONFIRM_CODE:
                method = Request.Method.POST;
                TAG = "reset_send_code";
                break;
            case ApiManager.RESET_PASSWORD_CHANGE_PASSWORD:
                method = Request.Method.POST;
                TAG = "reset_change_pwd";
                break;
            case ApiManager.NOTES_REQUEST:
                method = Request.Method.GET;
                TAG = "get_notes";
                break;
            case ApiManager.CREATE_NOTE_REQUEST:
                method = Request.Method.POST;
                TAG = "create_note";
                break;
            case ApiManager.UPDATE_TASK:
                method = Request.Method.PUT;
                TAG = "update_task";
                break;
            case ApiManager.GET_EVENTS:
                method = Request.Method.GET;
                TAG = "get_events";
                // GET_EVENTS is the only type whose response may be read from or written to
                // Volley's cache; every other request has caching turned off below.
                shouldCache = true;
                break;
            case ApiManager.UPDATE_USER:
                method = Request.Method.PUT;
                TAG = "update_user";
                break;
            case ApiManager.REMOVE_USER:
                method = Request.Method.POST;
                TAG = "remove_user";
                break;
            case ApiManager.DELETE_FILE:
                method = Request.Method.PUT;
                TAG = "delete_file";
                break;
            case ApiManager.CREATE_EXPENSE:
                method = Request.Method.POST;
                TAG = "create_expense";
                break;
            case ApiManager.DELETE_EXPENSE:
                method = Request.Method.PUT;
                TAG = "delete_spending";
                break;
            case ApiManager.UPDATE_EXPENSE:
                method = Request.Method.PUT;
                TAG = "update_spending";
                break;
            case ApiManager.GET_EXPENSE:
                method = Request.Method.GET;
                TAG = "get_spendings";
                break;
            case ApiManager.GET_TASK:
                method = Request.Method.GET;
                TAG = "get_task";
                break;
            case ApiManager.GET_SINGLE_EXPENSE:
                method = Request.Method.GET;
                TAG = "get_spending";
                break;
            case ApiManager.UPDATE_PROJECT_REQUEST:
                method = Request.Method.PUT;
                TAG = "get_task";
                break;
            case ApiManager.UPDATE_USER_PHONE:
                method = Request.Method.PUT;
                TAG = "update_user_phone";
                break;
            case ApiManager.GET_SINGLE_FILE:
                method = Request.Method.GET;
                TAG = "get_single_file";
                break;
            case ApiManager.GET_DEFAULT_STRUCTURE:
                method = Request.Method.GET;
                TAG = "get_default_structure";
                break;
            case ApiManager.CONFIRM_PROJECT_PLAN:
                method = Request.Method.POST;
                TAG = "confirm_project_plan";
                break;
            case ApiManager.GET_USER:
                method = Request.Method.GET;
                TAG = "confirm_project_plan";
                break;
            case ApiManager.REMOVE_INVITE:
                method = Request.Method.POST;
                TAG = "remove_invite";
                break;
            case ApiManager.UPDATE_FCM_TOKEN:
                method = Request.Method.PUT;
                TAG = "update_fcm_token";
                break;
            case ApiManager.SUBSCRIBE_FOR_PROJECT:
                method = Request.Method.POST;
                TAG = "SUBSCRIBE_FOR_PROJECT";
                break;
            case ApiManager.UNSUBSCRIBE_FROM_PROJECT:
                method = Request.Method.POST;
                TAG = "UNSUBSCRIBE_FROM_PROJECT";
                break;
            case ApiManager.CREATE_GUEST_USER:
                method = Request.Method.POST;
                TAG = "CREATE_GUEST_USER";
                break;
            case ApiManager.REGISTER_GUEST_USER:
                TAG = "REGISTER_GUEST_USER";
                method = Request.Method.POST;
                break;
            case ApiManager.DELETE_COMMENT:
                method = Request.Method.DELETE;
                TAG = "DELETE_COMMENT";
                break;

            // An unlisted type is still sent, as a GET with an empty tag.
            default:
                method = Request.Method.GET;
        }

        // Writes the method and path, but only the payload's field names and whether a token
        // exists, so values and the token never reach the log.
        RLogger.log("Before sending request, method " + method + ", path " + path + ", payload " + describePayload(payload) + ", auth " + (TextUtils.isEmpty(authToken) ? "none" : "<hidden>"));

        ConnectivityManager cm = (ConnectivityManager) ReparoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 23 and newer report the active network's transports; older devices only log whether
        // getActiveNetworkInfo returned anything.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean networkAvailable = cm.getActiveNetwork() != null;
            boolean hasCapabilities = false;
            boolean hasWiFi = false, hasCellular = false, hasEthernet = false, hasBluetooth = false;
            // When capabilities are null, every transport flag stays false and hasCapabilities is
            // logged as false.
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc != null) {
                hasCapabilities = true;
                hasWiFi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                hasCellular = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                hasEthernet = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                hasBluetooth = nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
            RLogger.log("Network available = " + networkAvailable + ", has network capabilities = " + hasCapabilities + ", has wifi transport " + hasWiFi + ", has cellular transport " + hasCellular + ", has ethernet transport " + hasEthernet + ", has bluetooth transport " + hasBluetooth);
        } else {
            RLogger.log("Network available = " + (cm.getActiveNetworkInfo() != null));
        }
        // Built and queued whatever the connectivity result was, so offline failures arrive
        // through the error listener.
        ReparoJsonObjectRequest jsObjRequest =
                new ReparoJsonObjectRequest(method, path, payload, authToken, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley delivers this callback on the main thread when the queue comes
                        // from Volley.newRequestQueue.
                        RLogger.log("Response for request " + type + ", path " + path + ", payload " + describePayload(payload) + " = " + response.toString());
                        // Any response that parsed as JSON is reported as CODE_OK, whatever its
                        // actual HTTP status; extra is set before process so the callback can read
                        // it.
                        ApiResponse apiResponse = new ApiResponse(ResponseStatus.CODE_OK, response, type, clb);
                        apiResponse.extra = extraData;
                        apiResponse.process();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        int errorCode;
                        String errorMessage;
                        // With a server reply, the HTTP status becomes the code and the body text
                        // the message. For example, status 400 with body {"errors":["Bad code"]}
                        // yields code 400 and message "Bad code".
                        if (error.networkResponse != null) {
                            errorCode = error.networkResponse.statusCode;
                            errorMessage = new String(error.networkResponse.data);
                            try {
                                JSONObject obj = new JSONObject(errorMessage);
                                // Only the first entry of the errors array is kept; an empty or
                                // missing array leaves the whole body text as the message.
                                JSONArray errors = obj.optJSONArray("errors");
                                if (errors!= null && errors.length() > 0) {
                                    errorMessage = errors.getString(0);
                                }
                            }
                            catch (Exception ex) {
                                // A body that is not JSON, or whose first error cannot be read as
                                // a string, leaves the raw body text as the message.
                                ;
                            }
                        }
                        else {
                            // No HTTP reply at all, as with a timeout or no connection, gives
                            // CODE_UNKNOWN_ERROR and a fixed message.
                            errorCode = ResponseStatus.CODE_UNKNOWN_ERROR;
                            errorMessage = "no response received";
                        }
                        RLogger.log("Error response for request " + type + ", path " + path + ", payload" + describePayload(payload) + " = code " + errorCode + ", mess " + errorMessage);
                        // Unlike the success path, this response carries no extraData.
                        new ApiResponse(errorCode, errorMessage, type, clb).process();
                    }
                });
        // Must be set before queueing, because the queue reads the flag when it dispatches the
        // request.
        jsObjRequest.setShouldCache(shouldCache);
        addToRequestQueue(jsObjRequest, TAG);
    }

    /**
     * Masks a payload for logging. null gives "null"; an object with keys phone and code gives
     * <hidden, fields ["phone","code"]>; an empty object has null names() and gives <hidden,
     * fields []>.
     */
    private static String describePayload(JSONObject payload) {
        if (payload == null) return "null";
        JSONArray names = payload.names();
        return "<hidden, fields " + (names == null ? "[]" : names.toString()) + ">";
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Turns on Volley's debug logging for the whole process each time a request is queued.
        VolleyLog.DEBUG = true;
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? VolleyLog.TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * The first call creates and starts the queue with the application as context, and later calls
     * reuse it.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(ReparoApplication.getInstance());
        }
        return mRequestQueue;
    }
}
