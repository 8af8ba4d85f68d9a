/*
 * Provides one shared ApiProvider that answers JSON requests two seconds later on the main thread,
 * using JSON built into the code for the five listed request types. Each answer is wrapped in an
 * ApiResponse with status 200, the request type and the caller's callback, and then processed, so
 * the caller's response handling runs as it would for a network answer. getInstance creates the
 * instance lazily with double-checked locking on a volatile field. The path, body, auth token and
 * extra request info are never read, and file and image loads return at once.
 */
package llc.mis.progres.api;

import android.os.Handler;
import android.os.Looper;

import llc.mis.progres.util.RLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiProvider that never touches the network: JSON requests of types LOGIN_REQUEST,
 * PROJECTS_REQUEST, CREATE_PROJECT_REQUEST, PROJECT_STAGE_REQUEST and PROJECT_STAGE_WORKS_REQUEST
 * are answered with fixed JSON, and file and image loads do nothing.
 */
public class MockProvider implements ApiProvider {
    /**
     * getInstance reads this field outside any lock, so volatile is what makes a fully built
     * instance visible to a thread that finds it non-null there.
     */
    private volatile static MockProvider instance;

    /**
     * Uses double-checked locking: the common path costs one volatile read, and only the first
     * callers take the class lock, where the field is checked again so that exactly one
     * MockProvider is ever created.
     */
    public static MockProvider getInstance(){
        // Copying the field into a local means the fast path reads the volatile field once, not
        // twice.
        MockProvider localInstance = instance;
        if (localInstance == null) {
            synchronized (MockProvider.class) {
                // Read again under the lock because another thread may have created the instance
                // between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MockProvider();
                }
            }
        }
        return localInstance;
    }

    /**
     * Empty body, so a file load produces no result and no callback.
     */
    @Override
    public void loadFile(int requestType, String path, String authToken) {
    }

    /**
     * Empty body, so an image load produces no result and no callback.
     */
    @Override
    public void loadImage(int requestType, String path, String authToken) {
    }

    @Override
    public void makeJsonRequest(int type, String path, JSONObject body, String authToken, ApiRequestCallback clb) {
        // Forwards to the six-argument overload with null extra info.
        makeJsonRequest(type, path, body, authToken, null, clb);
    }

    @Override
    public void makeJsonRequest(final int type, String path, JSONObject body, String authToken, final Object extraRequestInfo, final ApiRequestCallback clb) {
        RLogger.log("In make json request");
        // The handler is bound to the main looper, so run() executes on the main thread two
        // seconds later, whatever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        // Answers with canned data after a short delay, as a real request would
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RLogger.log("In make json request RUN");
                // Stays null for any request type the switch does not list; the response is still
                // built with CODE_OK and a null object.
                JSONObject jObj = null;

                try {
                    switch (type) {
                        case ApiManager.LOGIN_REQUEST:
                            jObj = new JSONObject("{" +
                                    "\"data\":{" +
                                    "   \"id\":1," +
                                    "   \"type\":\"session\"," +
                                    "   \"attributes\":{" +
                                    "       \"token\":\"MOCK_SESSION_TOKEN\"" +
                                    "   }," +
                                    "   \"relationships\":{" +
                                    "       \"user\":{" +
                                    "           \"data\":{" +
                                    "               \"id\":\"1\"," +
                                    "               \"type\":\"user\"" +
                                    "           }" +
                                    "       }" +
                                    "   }" +
                                    "}," +
                                    "\"included\":[" +
                                    "   {" +
                                    "       \"id\":\"1\"," +
                                    "       \"type\":\"user\"," +
                                    "       \"attributes\":{" +
                                    "           \"email\":\"user.two@mail.example\"," +
                                    "           \"username\":\"user_two\"," +
                                    "           \"name\":\"Test User Two\"," +
                                    "           \"phone\":\"+70000000002\"" +
                                    "       }" +
                                    "   }" +
                                    "]" +
                                    "}");
                            break;
                        case ApiManager.PROJECTS_REQUEST:
                            jObj = new JSONObject("{\"data\":[{\"id\":3,\"type\":\"project\",\"attributes\":{\"ownerId\":3,\"title\":null,\"state\":\"active\",\"extraInfo\":{}},\"relationships\":{\"users\":{\"data\":[{\"id\":\"3\",\"type\":\"user\"}]},\"stages\":{\"data\":[]}}}],\"included\":[{\"id\":\"3\",\"type\":\"user\",\"attributes\":{\"email\":\"user.three@mail.example\",\"username\":\"user_three\",\"name\":\"Test User Three\",\"phone\":\"+70000000003\"}}]}");
                            break;
                        case ApiManager.CREATE_PROJECT_REQUEST:
                            jObj = new JSONObject("{\"data\":{\"id\":\"1\",\"type\":\"project\",\"attributes\":{\"ownerId\":1,\"title\":\"Test project\",\"state\":\"active\",\"extraInfo\":{\"rooms\":\"4\"}},\"relationships\":{\"users\":{\"data\":[{\"id\":\"1\",\"type\":\"user\"}]},\"stages\":{\"data\":[{\"id\":\"1\",\"type\":\"stage\"},{\"id\":\"2\",\"type\":\"stage\"},{\"id\":\"3\",\"type\":\"stage\"}]}}},\"included\":[{\"id\":\"1\",\"type\":\"user\",\"attributes\":{\"email\":\"user.one@mail.example\",\"username\":\"user_one\",\"name\":\"Test User One\",\"phone\":\"+70000000001\"}}]}");
                            break;
                        case ApiManager.PROJECT_STAGE_REQUEST:
                            jObj = new JSONObject("{\"data\":[{\"id\":4,\"type\":\"stage\",\"attributes\":{\"projectId\":5,\"title\":\"Stage1\",\"state\":\"active\",\"iconCode\":null},\"relationships\":{\"works\":{\"data\":[]}}},{\"id\":5,\"type\":\"stage\",\"attributes\":{\"projectId\":5,\"title\":\"Stage2\",\"state\":\"active\",\"iconCode\":null},\"relationships\":{\"works\":{\"data\":[]}}}]}");
                            break;
                        case ApiManager.PROJECT_STAGE_WORKS_REQUEST:
                            jObj = new JSONObject("{\"data\":[{\"id\":7,\"type\":\"work\",\"attributes\":{\"stageId\":6,\"title\":\"Work1\",\"state\":\"active\",\"iconCode\":null,\"authorId\":16,\"performerId\":null,\"dueDate\":null}},{\"id\":8,\"type\":\"work\",\"attributes\":{\"stageId\":6,\"title\":\"Work2\",\"state\":\"active\",\"iconCode\":null,\"authorId\":16,\"performerId\":null,\"dueDate\":null}}]}");
                            break;
                    }
                    // Reached only if parsing succeeded; process() on the wrapped response is what
                    // hands the canned data on toward the callback.
                    new ApiResponse(ResponseStatus.CODE_OK, jObj, type, clb).process();
                } catch (JSONException e) {
                    // Only the JSONObject constructors above can throw here; in that case no
                    // ApiResponse is built or processed.
                    RLogger.logException("Exception reaching apiresponse", e);
                    e.printStackTrace();
                }
            }
        }, 2000);
    }
}
