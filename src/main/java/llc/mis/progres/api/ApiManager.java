/*
 * Builds the app's backend requests and starts them, mostly as JSON calls handed to a shared
 * provider and, for file download and upload, as direct OkHttp calls. A JSON call puts together a
 * path under SERVER, an optional JSONObject body, the auth token from User (null for sign-in,
 * signup and a few public calls), one of the int request ids below and the caller's callback, then
 * passes them all to the provider from getApiProvider(). loadFile and the two upload methods use
 * one lazily created OkHttpClient. They report through ApiResponse with the same request ids, plus
 * local codes 444 for failure, 445 for a cancelled upload and 446 for a download the server
 * refused. Callers reach the object through getInstance().
 */
package llc.mis.progres.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import info.guardianproject.netcipher.NetCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.create_project.ReStageUnconfirmed;
import llc.mis.progres.create_project.ReTaskUnconfirmed;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    /**
     * Base URL for every JSON call. It is read once, when the class loads, from the system
     * property "progres.server", falling back to a built-in default, so setting the property later
     * has no effect.
     */
    private static final String SERVER = System.getProperty("progres.server", "https://app.example");

    /**
     * Request ids. Each method passes its id to the provider or to ApiResponse so the shared
     * callback can tell which call finished. The two upload ids are also the OkHttp tags that
     * cancelRequest matches on.
     */
    public static final int LOGIN_REQUEST = 1;
    public static final int REGISTER_REQUEST = 2;
    public static final int REGISTER_SEND_CODE_REQUEST = 3;
    public static final int PROJECTS_REQUEST = 4;

    public static final int CREATE_PROJECT_REQUEST = 5;
    public static final int PROJECT_STAGE_REQUEST = 6;
    public static final int PROJECT_STAGE_WORKS_REQUEST = 7;
    public static final int ROLES_REQUEST = 8;
    public static final int ADD_USER_REQUEST = 9;
    public static final int CREATE_TASK_REQUEST = 10;
    public static final int RESET_PASSWORD_GET_SMS = 11;
    public static final int RESET_PASSWORD_CONFIRM_CODE = 12;
    public static final int RESET_PASSWORD_CHANGE_PASSWORD = 13;
    public static final int NOTES_REQUEST = 14;
    public static final int CREATE_NOTE_REQUEST = 15;
    public static final int UPDATE_TASK = 16;
    public static final int GET_EVENTS = 17;
    public static final int UPDATE_USER = 18;
    public static final int UPLOAD_TASK_FILE = 19;
    public static final int LOAD_FILE = 20;
    public static final int REMOVE_USER = 21;
    public static final int DELETE_FILE = 22;
    public static final int CREATE_EXPENSE = 23;
    public static final int DELETE_EXPENSE = 24;
    public static final int UPDATE_EXPENSE = 25;
    public static final int GET_EXPENSE = 26;
    public static final int UPLOAD_EXPENSE_FILE = 27;
    public static final int GET_TASK = 28;
    public static final int GET_SINGLE_EXPENSE = 29;
    public static final int UPDATE_PROJECT_REQUEST = 30;
    public static final int UPDATE_USER_PHONE = 31;
    public static final int GET_SINGLE_FILE = 32;
    public static final int GET_DEFAULT_STRUCTURE = 33;
    public static final int CONFIRM_PROJECT_PLAN = 34;
    public static final int GET_USER = 35;
    public static final int REMOVE_INVITE = 36;
    public static final int UPDATE_FCM_TOKEN = 37;
    public static final int SUBSCRIBE_FOR_PROJECT = 38;
    public static final int UNSUBSCRIBE_FROM_PROJECT = 39;
    public static final int HEALTH_CHECK = 40;
    public static final int CREATE_GUEST_USER = 41;
    public static final int REGISTER_GUEST_USER = 42;
    public static final int USERS_ROLES = 43;


    public static final int GET_EXPENSES_FOR_PROJECT = 44;
    public static final int GET_WORKS_FOR_PROJECT = 45;
    public static final int GET_DOCS_FOR_PROJECT = 46;
    public static final int DELETE_COMMENT = 47;
    public static final int GET_EVENTS_FOR_PROJECTS = 48;


    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile ApiManager instance;

    /**
     * The one OkHttp client used for downloads and uploads. getClient and both upload methods
     * create it on first need. cancelRequest does nothing while it is still null.
     */
    private OkHttpClient client;

    /**
     * Double-checked locking: the unsynchronised read avoids locking once the object exists, and
     * the second read inside the lock stops two threads that both saw null from each creating one.
     */
    public static ApiManager getInstance() {
        ApiManager localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApiManager();
                }
            }
        }

        // Fills the context with the application object on every call while it is null, so it is
        // set even if the object was created before the application instance was available.
        if (instance.context == null) {
            instance.context = ReparoApplication.getInstance();
        }
        return localInstance;
    }

    static final String TAG = "ApiManager";
    /**
     * Every JSON call goes through the object returned here, so changing this one line changes the
     * transport for all of them.
     */
    private ApiProvider getApiProvider() {
        return VolleyProvider.getInstance();
    }

    private Context context;

    /**
     * Sends phone, password and UI language wrapped under "session". It passes no token because
     * the caller has none yet.
     */
    public void loginRequest(String phone, String password, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/sessions");
        JSONObject json = new JSONObject();
        // Language is the first configured locale's toString form, for example "en_US" for US
        // English.
        String lang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", phone);
            user.put("password", password);
            user.put("lang", lang);
            json.put("session", user);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in login request", e);
        }
        getApiProvider().makeJsonRequest(LOGIN_REQUEST, uriBuilder.toString(), json, null, clb);
    }

    public void deleteComment(long commentId) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/comments/"+ commentId);
        // Passes no body and no callback, so only the id and token go to the provider and the
        // caller gets no result back.
        getApiProvider().makeJsonRequest(DELETE_COMMENT, uriBuilder.toString(), null, User.getAuthToken(), null);
    }


    /**
     * Sends signup fields under "user" with the platform fixed to "android" and the locale string.
     * It passes no token, matching loginRequest.
     */
    public void registerRequest(String name, String phone, String password, String role, String email, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/registration");
        JSONObject json = new JSONObject();
        String lang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", phone);
            user.put("password", password);
            user.put("name", name);
            user.put("role", role);
            user.put("email", email);
            user.put("platform", "android");
            user.put("lang", lang);
            json.put("user", user);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in register request", e);
        }
        getApiProvider().makeJsonRequest(REGISTER_REQUEST, uriBuilder.toString(), json, null, clb);
    }

    /**
     * Sends the SMS code and the user id from signup as top-level keys rather than nested under
     * "user".
     */
    public void registerSendReceivedCodeRequest(String receivedCode, String userId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/sms_confirmation");
        JSONObject json = new JSONObject();
        try {
            json.put("code", receivedCode);
            json.put("user_id", userId);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in login request", e);
        }
        getApiProvider().makeJsonRequest(REGISTER_SEND_CODE_REQUEST, uriBuilder.toString(), json, null, clb);
    }

    /**
     * Asks the server for a guest account. Unlike registerRequest, "lang" is put at the top level
     * of the body and "user" holds only the platform.
     */
    public void createGuest(ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/create_guest");
        JSONObject json = new JSONObject();
        String lang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
        try {
            JSONObject user = new JSONObject();
            user.put("platform", "android");


            json.put("lang", lang);

            json.put("user", user);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in login request", e);
        }
        getApiProvider().makeJsonRequest(CREATE_GUEST_USER, uriBuilder.toString(), json, null, clb);
    }

    /**
     * Turns the session behind the current token into a full account. The token goes both in the
     * body as "authentication_token" and as the request token, so both places carry the same
     * value.
     */
    public void registerGuest(String name, String phone, String password, String role, String email, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/registration_guest");
        JSONObject json = new JSONObject();
        String lang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", phone);
            user.put("password", password);
            user.put("name", name);
            user.put("role", role);
            user.put("email", email);
            user.put("platform", "android");
            user.put("lang", lang);
            json.put("user", user);
            json.put("authentication_token", User.getAuthToken());
        } catch (Exception e) {
            RLogger.logException("Exception putting data in register request", e);
        }
        getApiProvider().makeJsonRequest(REGISTER_GUEST_USER, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Fetches the short project list for the current user, with no body.
     */
    public void getProjects(ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/short");
        getApiProvider().makeJsonRequest(PROJECTS_REQUEST, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }


    /**
     * Requests users and roles for one project. The id is concatenated into the path, so projectId
     * 42 gives ".../api/v1/projects/42/roles".
     */
    public void getProjectsUsersAndRoles(long projectId,  ApiRequestCallback clb) {
        Log.d("TAG", "UsersAndRolesForProjects "+ projectId);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/roles");
        getApiProvider().makeJsonRequest(USERS_ROLES, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Creates a project. The title goes under "project" and every descriptive field under
     * "project.extra_info". The floats and area go in as JSON numbers.
     */
    public void createProject(String pName, String pType, float rooms, float bathrooms, float entrances,
                              float height, double area, float windows, float outer, String address,
                              String wallType, String repairType, String estateType, String ceilingType, String currency, String lang, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects");
        JSONObject json = new JSONObject();
        ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();
        try {
            JSONObject project = new JSONObject();
            project.put("title", pName);
            JSONObject extraInfo = new JSONObject();
            extraInfo.put("project_type", pType);
            // JSONObject.put rejects NaN and infinite numbers with a JSONException. A NaN room
            // count stops the build at this point, "project" is never attached and the request
            // goes out with an empty body.
            extraInfo.put("rooms", rooms);
            extraInfo.put("bathrooms", bathrooms);
            extraInfo.put("entrances", entrances);
            extraInfo.put("height", height);
            extraInfo.put("area", area);
            extraInfo.put("windows", windows);
            extraInfo.put("outer", outer);
            extraInfo.put("address", address);
            extraInfo.put("wall_type", wallType);
            extraInfo.put("repair_type", repairType);
            extraInfo.put("estate_type", estateType);
            extraInfo.put("repair_type", repairType);
            extraInfo.put("ceiling_type", ceilingType);
            extraInfo.put("currency", currency);
            extraInfo.put("lang", lang);

            project.put("extra_info", extraInfo);
            json.put("project", project);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create project request", e);
        }
        getApiProvider().makeJsonRequest(CREATE_PROJECT_REQUEST, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Same body shape as createProject but sent to the project's own path under
     * UPDATE_PROJECT_REQUEST. extra_info carries the same keys, only in a different order.
     */
    public void updateProject(long projectId, String pName, String pType, float rooms, float bathrooms, float entrances,
                              float height, double area, float windows, float outer, String address,
                              String wallType, String repairType, String estateType, String ceilingType, String currency, String lang, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId);
        JSONObject json = new JSONObject();
        try {
            JSONObject project = new JSONObject();
            project.put("title", pName);
            JSONObject extraInfo = new JSONObject();
            extraInfo.put("rooms", rooms);
            extraInfo.put("bathrooms", bathrooms);
            extraInfo.put("entrances", entrances);
            extraInfo.put("height", height);
            extraInfo.put("area", area);
            extraInfo.put("windows", windows);
            extraInfo.put("outer", outer);
            extraInfo.put("address", address);
            extraInfo.put("wall_type", wallType);
            extraInfo.put("repair_type", repairType);
            extraInfo.put("estate_type", estateType);
            extraInfo.put("repair_type", repairType);
            extraInfo.put("ceiling_type", ceilingType);
            extraInfo.put("project_type", pType);
            extraInfo.put("currency", currency);
            extraInfo.put("lang", lang);

            project.put("extra_info", extraInfo);
            json.put("project", project);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create project request", e);
        }
        getApiProvider().makeJsonRequest(UPDATE_PROJECT_REQUEST, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }


    /**
     * Lists the stages of one project. The id is only in the path.
     */
    public void getProjectStages(long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/stages");
        getApiProvider().makeJsonRequest(PROJECT_STAGE_REQUEST, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Lists the works of one stage.
     */
    public void getStageWorks(long stageId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/stages/"+ stageId + "/works");
        getApiProvider().makeJsonRequest(PROJECT_STAGE_WORKS_REQUEST, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Short list of every work in a project, identified by GET_WORKS_FOR_PROJECT rather than the
     * stage-works id.
     */
    public void getProjectWorks(long pId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ pId + "/works/short");
        getApiProvider().makeJsonRequest(GET_WORKS_FOR_PROJECT, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Creates a work inside a stage. taskType is sent as "state" and userToId as "performer_id",
     * and the date string is passed through as given.
     */
    public void createNewTask(long stageId, String taskType, String taskTitle, String taskDate, long userToId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/stages/"+ stageId + "/works");
        JSONObject json = new JSONObject();
        try {
            JSONObject work = new JSONObject();
            work.put("title", taskTitle);
            work.put("state", taskType);
            work.put("performer_id", userToId);
            work.put("due_date", taskDate);
            json.put("work", work);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create project request", e);
        }
        getApiProvider().makeJsonRequest(CREATE_TASK_REQUEST, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Role list request with neither body nor token, so it can run before sign-in.
     */
    public void getRoles(ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/roles");
        getApiProvider().makeJsonRequest(ROLES_REQUEST, uriBuilder.toString(), null, null, clb);
    }

    /**
     * Adds a user to a project by phone number and role id. Both values are top-level keys.
     */
    public void addUserToProject(String phone, long roleId, long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/add_user");
        JSONObject json = new JSONObject();
        try {
            json.put("user_phone", phone);
            json.put("role_id", roleId);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in add user to project request", e);
        }
        getApiProvider().makeJsonRequest(ADD_USER_REQUEST, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Starts a password reset for a phone number. The current token is attached even though the
     * caller may not be signed in.
     */
    public void getSmsForPasswordReset(String phone, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/forgot_pwd");
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phone);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in add user to project request", e);
        }
        getApiProvider().makeJsonRequest(RESET_PASSWORD_GET_SMS, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }
    /**
     * Sends the reset code to the path of the user id the reset flow returned.
     */
    public void confirmCodeForPasswordReset(String code, long userId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/"+ userId + "/forgot_pwd_confirm");
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in add user to project request", e);
        }
        getApiProvider().makeJsonRequest(RESET_PASSWORD_CONFIRM_CODE, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Sets the new password using the reset token from the confirm step. The same value fills both
     * "password" and "password_confirmation", so the two can never differ.
     */
    public void changePassword(String newPassword, long userId, String passwordResetToken, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/"+ userId + "/forgot_pwd_new_password");
        JSONObject json = new JSONObject();
        try {
            json.put("token", passwordResetToken);
            json.put("password", newPassword);
            json.put("password_confirmation", newPassword);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in add user to project request", e);
        }
        getApiProvider().makeJsonRequest(RESET_PASSWORD_CHANGE_PASSWORD, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Fetches comments for one work.
     */
    public void getLastNotesForTask(long taskId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId + "/comments");
        getApiProvider().makeJsonRequest(NOTES_REQUEST, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Posts a comment to a work, with the text nested under "comment".
     */
    public void createNewNote(long taskId, String noteText, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId + "/comments");
        JSONObject json = new JSONObject();
        try {
            JSONObject comment = new JSONObject();
            comment.put("text", noteText);
            json.put("comment", comment);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in add user to project request", e);
        }
        getApiProvider().makeJsonRequest(CREATE_NOTE_REQUEST, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }




    /**
     * Sends title, state and author for a work to its own path, along with the performer and due
     * date when they are set.
     */
    public void updateTask(ReTask task, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ task.id);
        JSONObject json = new JSONObject();
        try {
            JSONObject work = new JSONObject();
            work.put("title", task.title);
            work.put("state", task.state);
            // A performer id of 0 means none is assigned, so the key is left out rather than sent
            // as 0.
            if (task.performerId != 0) {
                work.put("performer_id", task.performerId);
            }
            // Due date is sent only when RStringUtils.isEmpty rejects it, so an unset date never
            // overwrites the server value with an empty string.
            if (!RStringUtils.isEmpty(task.dueDate)) {
                work.put("due_date", task.dueDate);
            }
            work.put("author_id", task.authorId);

            json.put("work", work);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(UPDATE_TASK, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Fetches events across all projects.
     */
    public void getEvents(ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/events");
        getApiProvider().makeJsonRequest(GET_EVENTS, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Fetches events for one project, under GET_EVENTS_FOR_PROJECTS.
     */
    public void getEventsForProject(long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/events");
        getApiProvider().makeJsonRequest(GET_EVENTS_FOR_PROJECTS, uriBuilder.toString(), null, User.getAuthToken(), clb);
    }

    /**
     * Updates name and email of the signed-in user. The user id in the path comes from
     * User.getInstance() at call time.
     */
    public void updateUser(String newUsername, String mail, ApiRequestCallback apiRequestCallback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/"+ User.getInstance().getId());
        JSONObject json = new JSONObject();
        try {
            JSONObject work = new JSONObject();
            work.put("name", newUsername);
            work.put("email", mail);
            json.put("user", work);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(UPDATE_USER, uriBuilder.toString(), json, User.getAuthToken(), apiRequestCallback);
    }

    /**
     * Fetches the signed-in user's record using the same id lookup as updateUser.
     */
    public void getUserData(ApiRequestCallback apiRequestCallback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/"+ User.getInstance().getId());
        getApiProvider().makeJsonRequest(GET_USER, uriBuilder.toString(), null, User.getAuthToken(), apiRequestCallback);
    }

    /**
     * Removes a registered member, sending reUser.id as "user_id".
     */
    public void removeTeamMember(ReUser reUser, long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/remove_user");
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", reUser.id);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(REMOVE_USER, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Removes a pending invite. The id of the unregistered entry is sent as "invite_id" to a
     * separate path.
     */
    public void removeUnregisteredTeamMember(ReUserNotRegistered reUser, long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/remove_invite");
        JSONObject json = new JSONObject();
        try {
            json.put("invite_id", reUser.id);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(REMOVE_INVITE, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Archives a document by sending a state change to its path instead of deleting it. The
     * response arrives under DELETE_FILE.
     */
    public void deleteFile(long docId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/documents/"+ docId);
        JSONObject json = new JSONObject();
        try {
            JSONObject document = new JSONObject();
            document.put("state", "archieved");
            json.put("document", document);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(DELETE_FILE, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Creates an expense under a work. Quantity, measure, planned price and date are sent as
     * given. A null statusPlanned throws inside the try, so "expense" is never attached and the
     * body is empty.
     */
    public void createSpending(String title,  String category, String statusPlanned,
                               double amount, String measure, float priceValue, String dueDateText,
                               long taskId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId + "/expenses");
        JSONObject json = new JSONObject();
        try {
            JSONObject expense = new JSONObject();
            expense.put("title", title);
            expense.put("category", category);
            expense.put("state", statusPlanned);
            expense.put("quantity", amount);
            expense.put("measure", measure);
            expense.put("price_planned", priceValue);
            // A completed expense also gets an actual price equal to the planned one. Status
            // "completed" with price 150 sends price_planned 150 and price_actual 150.
            if (statusPlanned.equals("completed"))
                expense.put("price_actual", priceValue);
            expense.put("date", dueDateText);
            json.put("expense", expense);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create expense request", e);
        }
        getApiProvider().makeJsonRequest(CREATE_EXPENSE, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Updates an expense in place. Sentinel inputs are turned into null, and put with a null value
     * drops the key, so those fields are simply left out of the body.
     */
    public void updateExpense(long expenseId, String title,  String category, String statusPlanned,
                               double amount, String measure, float priceValue, String dueDateText,
                               ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/expenses/"+ expenseId);
        JSONObject json = new JSONObject();
        try {
            JSONObject expense = new JSONObject();
            expense.put("title", title);
            // The literal string "null" for category is treated as no category, and the key is
            // omitted.
            expense.put("category", category.equals("null")?null:category);
            expense.put("state", statusPlanned);
            // A quantity of 0 boxes to a null Double, so no quantity is sent, while 2.5 is sent as
            // 2.5.
            expense.put("quantity", amount == 0? null: amount);
            expense.put("measure", measure.equals("")? null: measure);
            // Only one price is sent: the actual price for a completed expense, otherwise the
            // planned one. Unlike createSpending, a completed update never touches the planned
            // price.
            if (statusPlanned.equals("completed"))
                expense.put("price_actual", priceValue);
            else
                expense.put("price_planned", priceValue);
            expense.put("date", dueDateText.equals("null")? null: dueDateText);
            json.put("expense", expense);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create expense request", e);
        }
        getApiProvider().makeJsonRequest(UPDATE_EXPENSE, uriBuilder.toString(), json, User.getAuthToken(), clb);
    }

    /**
     * Archives an expense by a state update to its path, reported under DELETE_EXPENSE.
     */
    public void deleteExpense(ReExpense expense,final ApiRequestCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/expenses/"+ expense.id);
        JSONObject json = new JSONObject();
        try {
            JSONObject expense_data = new JSONObject();
            expense_data.put("state", "archieved");
            json.put("expense", expense_data);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create expense request", e);
        }
        getApiProvider().makeJsonRequest(DELETE_EXPENSE, uriBuilder.toString(), json, User.getAuthToken(), callback);
    }

    /**
     * Marks an expense completed with its actual price.
     */
    public void completeExpense(ReExpense expense, float actualPrice,  ApiRequestCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/expenses/"+ expense.id);
        JSONObject json = new JSONObject();
        try {
            JSONObject expense_data = new JSONObject();
            expense_data.put("state", "completed");
            expense_data.put("price_actual", actualPrice);
            json.put("expense", expense_data);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in create expense request", e);
        }
        // Uses UPDATE_EXPENSE, so callers cannot tell this response from one sent by updateExpense
        // by the id alone.
        getApiProvider().makeJsonRequest(UPDATE_EXPENSE, uriBuilder.toString(), json, User.getAuthToken(), callback);
    }

    /**
     * Lists expenses of one work.
     */
    public void getExpensesForTask(long taskId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId + "/expenses");
        // The work id also goes to the provider as an extra argument, which the other fetch
        // methods here do with their own ids.
        getApiProvider().makeJsonRequest(GET_EXPENSE, uriBuilder.toString(), null, User.getAuthToken(), taskId, clb);
    }

    /**
     * Short expense list for a whole project. The project id is both in the path and passed along.
     */
    public void getExpensesForProject(long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/expenses/short");
        getApiProvider().makeJsonRequest(GET_EXPENSES_FOR_PROJECT, uriBuilder.toString(), null, User.getAuthToken(), projectId, clb);
    }

    /**
     * Lists the documents of a project, passing the project id along.
     */
    public void getDocsForProject(long projectId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/documents");
        getApiProvider().makeJsonRequest(GET_DOCS_FOR_PROJECT, uriBuilder.toString(), null, User.getAuthToken(), projectId, clb);
    }


    /**
     * Fetches one expense by id, passing that id along.
     */
    public void getExpenseById(long expenseId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/expenses/"+ expenseId);
        getApiProvider().makeJsonRequest(GET_SINGLE_EXPENSE, uriBuilder.toString(), null, User.getAuthToken(), expenseId, clb);
    }

    /**
     * Fetches one work by id.
     */
    public void getTask(long taskId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId);
        getApiProvider().makeJsonRequest(GET_TASK, uriBuilder.toString(), null, User.getAuthToken(), taskId, clb);
    }

    /**
     * Fetches one document's record. It does not download the file; loadFile does that.
     */
    public void getFileById(long fileId, ApiRequestCallback clb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/documents/"+ fileId);
        getApiProvider().makeJsonRequest(GET_SINGLE_FILE, uriBuilder.toString(), null, User.getAuthToken(), fileId, clb);
    }



    /**
     * Creates the shared client on first call: 5-minute connect, 1-minute read, 2-minute write
     * timeouts and CurlLoggingInterceptor as a network interceptor. Later calls return the same
     * instance.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES) // connect timeout
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES).addNetworkInterceptor(new CurlLoggingInterceptor())
                    .build();
        }
        return client;
    }

    /**
     * Downloads a document into the app's external files directory under file.fileName. It records
     * the local path in the database and reports through callback with LOAD_FILE.
     */
    public void loadFile(ReFile file, final ApiRequestCallback callback) {
        Context context = ReparoApplication.getInstance();



        // getExternalFilesDir can return null when storage is unavailable. In that case the File
        // constructor and isInsideDirectory both resolve against the process working directory.
        File outputDir = context.getExternalFilesDir(null);
        final File outputFile = new File(outputDir, file.fileName);
        // Rejects names that escape the directory once resolved. "../a.pdf" and an empty name both
        // fail and are reported as 444 before any network call.
        if (!isInsideDirectory(outputDir, outputFile)) {
            RLogger.log("Invalid file name for "+ file.url);
            new ApiResponse(444, "", LOAD_FILE, callback).process();
            return;
        }

        OkHttpClient iClient = getClient();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(file.url);
        // The file's own url is used as given instead of being built from SERVER, and the token
        // goes in the X-Authentication-Token header.
        Request request = new Request.Builder().url(uriBuilder.toString())
                .addHeader("X-Authentication-Token", User.getAuthToken())
                .removeHeader("Accept-Encoding")
                .get().build();
        try {
            iClient.newCall(request)
                    .enqueue(new Callback() {
                        // OkHttp runs these callbacks on its own dispatcher thread, not the
                        // caller's, so ApiResponse.process is reached from a background thread.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            RLogger.logException("exception uploading file for task", e);
                            new ApiResponse(444, "", LOAD_FILE, callback).process();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int responseCode = response.code();
                            // When ResponseStatus.isSuccess rejects the code, nothing is written
                            // and the caller gets 446 rather than the server's code.
                            if (ResponseStatus.isSuccess(responseCode)) {
                                // Copies in 4096-byte chunks until read returns -1 at end of
                                // stream. Only then is the local path recorded. A read or write
                                // that fails midway closes both streams, removes the partial copy
                                // and reports 444.
                                try (InputStream is = response.body().byteStream();
                                     FileOutputStream fos = new FileOutputStream(outputFile)) {
                                    byte[] buffer = new byte[4096];
                                    int n = 0;
                                    while (-1 != (n = is.read(buffer))) {
                                        fos.write(buffer, 0, n);
                                    }
                                    fos.flush();
                                } catch (IOException e) {
                                    RLogger.logException("Exception loading file "+ file.url, e);
                                    outputFile.delete();
                                    new ApiResponse(444, "", LOAD_FILE, callback).process();
                                    return;
                                }
                                // Carries the server's success code. Its extra is set only after
                                // the path is saved, so the callback always sees a file whose
                                // localFilePath points at the finished download.
                                ApiResponse apiResponse = new ApiResponse(responseCode, "", LOAD_FILE, callback);

                                file.localFilePath = outputFile.getPath();
                                file.saveToDb();
                                apiResponse.extra = file;
                                apiResponse.process();
                            } else {
                                RLogger.log("Loading file error response "+ file.url);
                                new ApiResponse(446, "", LOAD_FILE, callback).process();
                            }
                        }
                    });
        } catch (Exception e) {
            RLogger.logException("Exception loading file "+ file.url, e);
            new ApiResponse(444, "", LOAD_FILE, callback).process();
        }
    }

    /**
     * Returns true only when the file resolves, after canonicalisation, to a path strictly below
     * dir. An IOException while resolving either path counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // A null dir is replaced with the working directory, so the check still compares two
            // absolute paths.
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as ".../files2/a" from passing against
            // base ".../files", and keeps the directory itself from counting as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels every queued or running call whose tag equals tag. The upload ids are boxed to
     * Integer on both sides, so cancelRequest(UPLOAD_TASK_FILE) matches by value.
     */
    public void cancelRequest(Object tag) {
        if (client != null) {
            // Queued and running calls are held in two separate dispatcher lists, so both must be
            // scanned to catch a call in either state.
            for (Call call : client.dispatcher().queuedCalls()) {
                if (Objects.equals(call.request().tag(), tag)) {
                    call.cancel();
                }
            }
            for (Call call : client.dispatcher().runningCalls()) {
                if (Objects.equals(call.request().tag(), tag)) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Uploads one file as multipart "documents[]" to a work, reporting byte progress through
     * countListener and the result under UPLOAD_TASK_FILE.
     */
    public void uploadFilesToTask(long taskId, File file, final ApiRequestCallback callback, ProgressCountingBody.BodyCountListener countListener) {
        // Builds the same client as getClient when none exists yet, so either path leaves one
        // shared client behind.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES) // connect timeout
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .addNetworkInterceptor(new CurlLoggingInterceptor())
                    .build();
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/works/"+ taskId + "/add_documents");
        // Extension is everything after the last dot. A name with no dot yields lastIndexOf -1, so
        // the whole name is used as the extension, for example "README".
        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An extension the device does not know is sent as plain bytes.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("documents[]", file.getName(),
                        RequestBody.create(file, MediaType.parse(mime != null ? mime : "application/octet-stream")))
                .build();

        // Wraps the multipart body so the listener sees bytes as they are written.
        ProgressCountingBody progressCountingBody = new ProgressCountingBody(requestBody, countListener);

        Request request = new Request.Builder()
                .url(uriBuilder.toString())
                .addHeader("X-Authentication-Token", User.getAuthToken())
                .removeHeader("Accept-Encoding")
                .tag(UPLOAD_TASK_FILE)
                .post(progressCountingBody).build();
        try {
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            RLogger.logException("exception uploading file for task", e);
                            int resultCode = 444;
                            // A cancelled call also ends in onFailure, so isCanceled separates a
                            // user cancel (445) from a network error (444).
                            if (call.isCanceled())
                                resultCode = 445;
                            new ApiResponse(resultCode, "", UPLOAD_TASK_FILE, callback).process();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int responseCode = response.code();
                            // Any status code, including errors, is passed on with the server's
                            // code. A body that is not JSON leaves jsonObject null and is still
                            // delivered.
                            String responseString = response.body().string();
                            RLogger.log("Uload file for task: code "+ responseCode + ", "+ responseString);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseString);
                            } catch(Exception e) {
                                RLogger.logException("exception parsing upload file response "+ responseString, e);
                            }
                            new ApiResponse(responseCode, jsonObject, UPLOAD_TASK_FILE, callback).process();
                        }
                    });
        } catch (Exception e) {
            RLogger.logException("Exception uploading file for task "+ taskId, e);
            new ApiResponse(444, "", UPLOAD_TASK_FILE, callback).process();
        }
    }

    /**
     * Same upload flow as uploadFilesToTask, aimed at an expense's documents and reported under
     * UPLOAD_EXPENSE_FILE.
     */
    public void uploadFileToExpense(long expenseId, File file, final ApiRequestCallback callback, ProgressCountingBody.BodyCountListener countListener) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES) // connect timeout
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .addNetworkInterceptor(new CurlLoggingInterceptor())
                    .build();
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/expenses/"+ expenseId + "/add_documents");
        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An extension the device does not know is sent as plain bytes.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("documents[]", file.getName(),
                        RequestBody.create(file, MediaType.parse(mime != null ? mime : "application/octet-stream")))
                .build();

        ProgressCountingBody progressCountingBody = new ProgressCountingBody(requestBody, countListener);

        Request request = new Request.Builder()
                .url(uriBuilder.toString())
                .addHeader("X-Authentication-Token", User.getAuthToken())
                .removeHeader("Accept-Encoding")
                .tag(UPLOAD_EXPENSE_FILE)
                .post(progressCountingBody).build();
        try {
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            RLogger.logException("exception uploading file for task", e);
                            int resultCode = 444;
                            if (call.isCanceled())
                                resultCode = 445;
                            new ApiResponse(resultCode, "", UPLOAD_EXPENSE_FILE, callback).process();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int responseCode = response.code();
                            String responseString = response.body().string();
                            RLogger.log("Uload file for task: code "+ responseCode + ", "+ responseString);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseString);
                            } catch(Exception e) {
                                RLogger.logException("exception parsing upload file response "+  responseString, e);
                            }
                            new ApiResponse(responseCode, jsonObject, UPLOAD_EXPENSE_FILE, callback).process();
                        }
                    });
        } catch (Exception e) {
            RLogger.logException("Exception uploading file for expense "+  expenseId, e);
            new ApiResponse(444, "", UPLOAD_EXPENSE_FILE, callback).process();
        }
    }

    /**
     * Sends a new phone number for the signed-in user, nested under "user".
     */
    public void updateUserPhone(String newPhone, ApiRequestCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/users/change_phone");
        JSONObject json = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("phone", newPhone);
            json.put("user", user);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(UPDATE_USER_PHONE, uriBuilder.toString(), json, User.getAuthToken(), callback);
    }


    /**
     * Asks for the default stage structure of a project. Only projectId goes into the request.
     */
    public void getDefaultStages(long projectId, String projectType, final ApiRequestCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/default_structure");
        getApiProvider().makeJsonRequest(GET_DEFAULT_STRUCTURE, uriBuilder.toString(), null, User.getAuthToken(), callback);
    }

    /**
     * Sends the stages the user kept, each with its title, description, icon code, type and the
     * titles of its selected works, under "stages".
     */
    public void confirmProjectPlan(List<ReStageUnconfirmed> stages, long projectId, ApiRequestCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/"+ projectId + "/create_structure");
        JSONObject json = new JSONObject();
        try {
            JSONArray stagesArr = new JSONArray();
            for (ReStageUnconfirmed stage: stages) {
                JSONObject stageJSON = new JSONObject();
                stageJSON.put("title", stage.title);
                stageJSON.put("description", stage.getDescription());
                stageJSON.put("icon_type", stage.iconCode);
                stageJSON.put("type", stage.type);
                JSONArray worksArr = new JSONArray();
                for (ReTaskUnconfirmed task : stage.works) {
                    // Unselected works are dropped. A stage with three works and one selected is
                    // sent with a one-item "works" array, and a stage with none selected still
                    // goes out with an empty array.
                    if (task.selected) {
                        JSONObject taskJSON = new JSONObject();
                        taskJSON.put("title", task.title);
                        worksArr.put(taskJSON);
                    }
                }
                stageJSON.put("works", worksArr);
                stagesArr.put(stageJSON);
            }
            json.put("stages", stagesArr);
        } catch (Exception e) {
            RLogger.logException("Exception putting data in updateTask request", e);
        }
        getApiProvider().makeJsonRequest(CONFIRM_PROJECT_PLAN, uriBuilder.toString(), json, User.getAuthToken(), callback);
    }

    /**
     * Posts a fixed sign-in body to the sessions path over a NetCipher HTTPS connection on a new
     * thread. It uses its own host literal instead of SERVER and reports to no callback.
     */
    public void testLogin() {
        Log.d("ApiManager", "TEST LOGIN");
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.encodedPath("https://app.example")
                        .appendEncodedPath("api/v1/sessions");
                JSONObject json = new JSONObject();
                try {
                    JSONObject user = new JSONObject();
                    user.put("phone", "+70000000000");
                    user.put("password", "PASSWORD_PLACEHOLDER");
                    json.put("session", user);
                } catch (Exception e) {
                    RLogger.logException("Exception putting data in login request", e);
                }

                try {
                    URL url = new URL(uriBuilder.toString());
                    // Opens the connection through NetCipher rather than OkHttp or the provider.
                    // Any failure only prints a stack trace.
                    HttpURLConnection urlConnection = NetCipher.getHttpsURLConnection(url);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(json.toString().getBytes("UTF-8"));
                    os.close();
                    // Reading the response code waits for the server's reply; the value itself is
                    // discarded.
                    urlConnection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Registers a push token for the current session. JSON errors are thrown to the caller rather
     * than logged as in the other builders.
     */
    public void updateFCMToken(String push_token, ApiRequestCallback cb) throws JSONException {
        String token = User.getAuthToken();
        // With no stored auth token the method returns at once, and cb is never called.
        if (token.equals("")) {
            return;
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/sessions/update_push_token");

        JSONObject json = new JSONObject();
        // The auth token is sent both in the body and as the request token, with the platform
        // fixed to "android".
        json.put("push_token", push_token).put("platform", "android").put("authentication_token", token);

        getApiProvider().makeJsonRequest(UPDATE_FCM_TOKEN, uriBuilder.toString(), json, token, cb);
    }

    /**
     * Turns on pushes for a project, sending the token in both the body and the request.
     */
    public void subscribeForProject(int project_id, ApiRequestCallback subscribeForProjectCb) throws JSONException {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/" + project_id + "/enable_pushes");

        JSONObject json = new JSONObject();
        json.put("authentication_token", User.getAuthToken());
        getApiProvider().makeJsonRequest(SUBSCRIBE_FOR_PROJECT, uriBuilder.toString(), json, User.getAuthToken(), subscribeForProjectCb);
    }

    /**
     * Mirror of subscribeForProject that calls disable_pushes instead.
     */
    public void unsubscribeFromProject(int project_id, ApiRequestCallback unsubscribeFromProjectCb) throws JSONException {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/projects/" + project_id + "/disable_pushes");

        JSONObject json = new JSONObject();
        json.put("authentication_token", User.getAuthToken());
        getApiProvider().makeJsonRequest(UNSUBSCRIBE_FROM_PROJECT, uriBuilder.toString(), json, User.getAuthToken(), unsubscribeFromProjectCb);
    }

    /**
     * Sends neither body nor token, so it can check the server before sign-in.
     */
    public void healthCheck(ApiRequestCallback cb) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(SERVER)
                .appendEncodedPath("api/v1/feedbacks/healthcheck");
        getApiProvider().makeJsonRequest(HEALTH_CHECK, uriBuilder.toString(), null, null, cb );
    }
}
