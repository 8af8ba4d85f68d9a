/*
 * Holds the outcome of one server request and turns it into local state before reporting back.
 * process() starts a worker thread that looks at the status code and either runs the error path or
 * dispatches on requestType to a parser. A parser reads the data, attributes and included parts of
 * the body, writes models to the database and to the shared project and user singletons, and puts
 * its result in extra or extra2. Parsers that find a required part missing overwrite code with
 * 444. Both paths end in finishOnMainThread, so the callback sees the final code and extra, and
 * for some request types the caller must fill extra before process() runs.
 */
package llc.mis.progres.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.create_project.ReStageUnconfirmed;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReNote;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReRole;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.db.models.UserRole;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.RolesUtil;
import llc.mis.progres.util.UsersUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {

    /**
     * Receiver of the result; finishOnMainThread skips delivery when it is null.
     */
    ApiRequestCallback callback;
    /**
     * Created lazily on the first finishOnMainThread call and bound to the main looper.
     */
    Handler mainHandler;

    /**
     * Builds a response that carries a text message and no body; processError reads that message
     * to detect an authentication failure.
     */
    public ApiResponse(int code, String message, int requestType, ApiRequestCallback callback) {
        this.code = code;
        this.message = message;
        this.requestType = requestType;
        this.callback = callback;
    }

    /**
     * Builds a response around a parsed JSON body, which the success parsers read; message stays
     * null with this constructor.
     */
    public ApiResponse(int code, JSONObject body, int requestType, ApiRequestCallback callback) {
        this.code = code;
        this.body = body;
        this.requestType = requestType;
        this.callback = callback;
    }

    /**
     * Result slot for the callback, typed per request: a list, a model, an id or a token. For
     * LOAD_FILE and GET_EXPENSE it must already hold the input (a ReFile, or the Long task id)
     * before process() runs, and GET_EXPENSE replaces it with the fetched list.
     */
    public Object extra;
    /**
     * Second result slot, filled only by PROJECT_STAGE_REQUEST with a queue of the stage ids.
     */
    public Object extra2;
    /**
     * Status tested by ResponseStatus.isSuccess in process(); parsers may overwrite it with 444
     * when the body lacks an expected part, and the callback sees that value.
     */
    public int code;
    public String message;
    public JSONObject body;
    /**
     * Request kind, one of the ApiManager constants, used to pick the parser in processResponse.
     */
    public int requestType;

    /**
     * Runs the parsing on a new thread because the parsers write to the database; the callback
     * comes later on the main thread, so callers must not read extra right after this returns.
     */
    public void process() {
        RLogger.log("In ApiResponse Process");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failing code skips all parsing, so extra stays as the caller left it.
                if (ResponseStatus.isSuccess(code)) {
                    processResponse();
                } else {
                    processError();
                }
            }
        }).start();
    }

    private void processError() {
        RLogger.log("In Process Api Error");

        // An authentication-failure message on any request except PROJECTS_REQUEST calls the
        // application's onUserKickedFromProject hook; the callback still runs afterwards.
        if (message != null && message.contains("authentication failed") && requestType != ApiManager.PROJECTS_REQUEST) {
            ReparoApplication.getInstance().onUserKickedFromProject();
        }

        finishOnMainThread();
    }

    private void processResponse() {
        RLogger.log("In Process Api Success Resp, Req type = " + requestType);
        // Each case calls one parser; a requestType with no case parses nothing but still reaches
        // the callback with its original code.
        switch (requestType) {

            // Login and the code-sending step of registration return the same session shape, so
            // both go through the login parser.
            case ApiManager.LOGIN_REQUEST:
            case ApiManager.REGISTER_SEND_CODE_REQUEST:
                processLoginRequest();
                break;
            case ApiManager.REGISTER_REQUEST:
            case ApiManager.REGISTER_GUEST_USER:
                processRegisterRequest();
                break;
            case ApiManager.PROJECTS_REQUEST:
                processProjects();
                break;
            case ApiManager.CREATE_PROJECT_REQUEST:
                processCreateProjectRequest();
                break;
            case ApiManager.PROJECT_STAGE_REQUEST:
                processProjectStages();
                break;
            case ApiManager.PROJECT_STAGE_WORKS_REQUEST:
                processStageWorks();
                break;
            case ApiManager.ROLES_REQUEST:
                processRoles();
                break;
            case ApiManager.ADD_USER_REQUEST:
                processInvitedUser();
                break;
            case ApiManager.CREATE_TASK_REQUEST:
                processCreateTask();
                break;
            case ApiManager.RESET_PASSWORD_GET_SMS:
                processResetGetCode();
                break;
            case ApiManager.RESET_PASSWORD_CONFIRM_CODE:
                processPasswordResetSendCodeResponse();
                break;
            case ApiManager.NOTES_REQUEST:
                processNotes();
                break;
            case ApiManager.CREATE_NOTE_REQUEST:
                processCreatedNote();
                break;
            // Fetching a task and updating one both return a single task, which is stored and
            // pushed into the current project.
            case ApiManager.UPDATE_TASK:
            case ApiManager.GET_TASK:
                processUpdateTask();
                break;
            case ApiManager.GET_EVENTS:
                processEvents();
                break;
            case ApiManager.UPDATE_USER:
                processUpdateUser();
                break;
            case ApiManager.UPLOAD_TASK_FILE:
                processUploadTaskFile();
                break;
            case ApiManager.LOAD_FILE:
                processLoadFile();
                break;
            case ApiManager.REMOVE_USER:
                processRemoveUser();
                break;
            case ApiManager.CREATE_EXPENSE:
                processCreateExpense();
                break;
            case ApiManager.DELETE_EXPENSE:
                processDeleteExpense();
                break;
            case ApiManager.UPDATE_EXPENSE:
                processUpdateExpense();
                break;
            case ApiManager.GET_EXPENSE:
                processGetExpenses();
                break;
            case ApiManager.UPLOAD_EXPENSE_FILE:
                processUploadSpendingFile();
                break;
            case ApiManager.GET_SINGLE_EXPENSE:
                processGetSingleExpense();
                break;
            case ApiManager.UPDATE_PROJECT_REQUEST:
                processUpdateProjectRequest();
                break;
            case ApiManager.GET_SINGLE_FILE:
                processSingleFile();
                break;
            case ApiManager.GET_DEFAULT_STRUCTURE:
                processProjectStructure();
                break;
            // Same parser as UPDATE_USER: the returned profile overwrites the stored user while
            // the saved token is kept.
            case ApiManager.GET_USER:
                processUpdateUser();
                break;
            case ApiManager.REMOVE_INVITE:
                processRemoveInvite();
                break;
            case ApiManager.USERS_ROLES:
                processUsersAndRolesForProjects();
                break;
            case ApiManager.GET_EXPENSES_FOR_PROJECT:
                processExpensesForProject();
                break;
            case ApiManager.GET_WORKS_FOR_PROJECT:
                processWorksForProject();
                break;
            case ApiManager.GET_DOCS_FOR_PROJECT:
                processDocsForProject();
                break;
            case ApiManager.GET_EVENTS_FOR_PROJECTS:
                processEventsForProject();
                break;

        }
        // Runs after the parser returns, so the posted callback sees any 444 and any extra the
        // parser set; for GET_EVENTS_FOR_PROJECTS the background task started by the parser posts
        // a second callback later.
        finishOnMainThread();
    }

    /**
     * Reads the token from data.attributes and the user profile from the first element of
     * included, then stores both in the User singleton. A missing level at any step, or an empty
     * included array, sets code to 444 and saves nothing.
     */
    private void processLoginRequest() {
        if (body == null) {
            code = 444;
            return;
        }
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        JSONObject attributes = data.optJSONObject("attributes");
        if (attributes == null) {
            code = 444;
            return;
        }

        JSONArray included = body.optJSONArray("included");
        if (included == null || included.length() <= 0) {
            code = 444;
            return;
        }
        JSONObject userData = included.optJSONObject(0);
        if (userData == null) {
            code = 444;
            return;
        }
        JSONObject userAttrs = userData.optJSONObject("attributes");
        if (userAttrs == null) {
            code = 444;
            return;
        }

        // optString yields an empty string for an absent key, so only the structure checks above
        // can reject the response.
        String token = attributes.optString("token");
        long id = userData.optLong("id");
        String email = userAttrs.optString("email");
        String userName = userAttrs.optString("username");
        String name = userAttrs.optString("name");
        String phone = userAttrs.optString("phone");
        String role = userAttrs.optString("role");
        // Absent limits become -1, which keeps them distinct from a real limit of zero.
        int maxProjectsCount = userAttrs.optInt("maxProjectsCount", -1);
        int maxInvitesCount = userAttrs.optInt("maxInvitesCount", -1);
        int projectsAvailableCount = userAttrs.optInt("projectsAvailableCount", -1);
        int invitesAvailableCount = userAttrs.optInt("invitesAvailableCount", -1);

        User.getInstance().saveUserData(id, email, userName, name, phone, role, token,
                maxProjectsCount, maxInvitesCount, invitesAvailableCount, projectsAvailableCount);
    }

    /**
     * Puts the new user's id, read from data.id, into extra as a string; a missing data object or
     * an empty id sets 444.
     */
    private void processRegisterRequest() {
        RLogger.log("In processRegisterRequest, body = " + body.toString());
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        String userId = data.optString("id");
        if (RStringUtils.isEmpty(userId)) {
            code = 444;
            return;
        }
        RLogger.log("Process Register, received user id " + userId);
        extra = userId;
    }

    /**
     * Reads three nested lists (users, roles and invites, each under its own data key) and saves
     * every entry. Users and invites are also appended to the current project's in-memory lists
     * when a project is selected, while roles are only saved. UsersUtil.reload runs once, after
     * all saves.
     */
    private void processUsersAndRolesForProjects() {
        RLogger.log("In processUsersAndRolesForProjects, body = " + body.toString());
        JSONArray usersData = body.optJSONObject("users").optJSONArray("data");
        JSONArray rolesData = body.optJSONObject("roles").optJSONArray("data");
        JSONArray invitesData = body.optJSONObject("invites").optJSONArray("data");
        ReProject p = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        if (usersData != null && usersData.length() > 0) {
            for (int i = 0; i < usersData.length(); i++) {
                JSONObject object = usersData.optJSONObject(i);
                ReUser user = new ReUser(object);
                user.saveToDb();
                if (p != null) {
                    p.projectUsers.add(user);
                }
            }
        }
        if (rolesData != null && rolesData.length() > 0) {
            for (int i = 0; i < rolesData.length(); i++) {
                JSONObject object = rolesData.optJSONObject(i);
                new UserRole(object).saveToDb();
            }
        }
        if (invitesData != null && invitesData.length() > 0) {
            for (int i = 0; i < invitesData.length(); i++) {
                JSONObject object = invitesData.optJSONObject(i);
                ReUserNotRegistered user = new ReUserNotRegistered(object);
                user.saveToDb();
                if (p != null) {
                    p.projectNotregisteredUsers.add(user);
                }
            }
        }
        UsersUtil.reload();
    }

    /**
     * Replaces the stored tasks of the current project; old ones are deleted only when the
     * response has at least one task, so an empty list leaves the previous tasks in place.
     */
    private void processWorksForProject() {
        RLogger.log("In processWorksForProject, body = " + body.toString());
        JSONArray tasksData = body.optJSONArray("data");
        ReProject p = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        if (tasksData != null && tasksData.length() > 0) {
            ReTask.deleteForProject(p.id);
            for (int i = 0; i < tasksData.length(); i++) {
                JSONObject jsonTask = tasksData.optJSONObject(i);
                ReTask task = new ReTask(jsonTask);
                task.saveToDb();
            }
        }
    }

    /**
     * Saves each file in the response; nothing is deleted here, so files the server no longer
     * lists are not removed by this step.
     */
    private void processDocsForProject() {
        RLogger.log("In processDocsForProject, body = " + body.toString());
        JSONArray filesData = body.optJSONArray("data");
        if (filesData != null && filesData.length() > 0) {
            for (int i = 0; i < filesData.length(); i++) {
                JSONObject jsonFile = filesData.optJSONObject(i);
                ReFile file = new ReFile(jsonFile, true);
                file.saveToDb();
            }
        }
    }

    /**
     * Saves each expense in the response without deleting any stored ones.
     */
    private void processExpensesForProject() {
        RLogger.log("In processExpensesForProject, body = " + body.toString());
        JSONArray expensesData = body.optJSONArray("data");
        if (expensesData != null && expensesData.length() > 0) {
            for (int i = 0; i < expensesData.length(); i++) {
                JSONObject jsonExpense = expensesData.optJSONObject(i);
                ReExpense expense = new ReExpense(jsonExpense);
                expense.saveToDb();
            }
        }
    }

    /**
     * Syncs the project list. Included users, invites and roles are saved first. Each project from
     * data is then saved with its event marker merged from the local copy, local projects absent
     * from the response are deleted, and extra receives the fresh list. A missing data array sets
     * 444 before anything is written.
     */
    private void processProjects() {
        RLogger.log("In processGetProjects, body = " + body.toString());
        long userId = User.getInstance().getId();
        List<ReProject> loadedProjects = new ArrayList<>();
        JSONArray projectsJSONArray = body.optJSONArray("data");
        if (projectsJSONArray == null) {
            code = 444;
            return;
        }

        JSONArray includedArray = body.optJSONArray("included");
        if (includedArray != null) {
            for (int i = 0; i < includedArray.length(); i++) {
                JSONObject object = includedArray.optJSONObject(i);
                if (object != null) {
                    String type = object.optString("type");
                    // Only user, invite and projectRole entries are stored; entries of any other
                    // type are skipped.
                    if (type != null) {
                        if (type.equals("user")) {
                            new ReUser(object).saveToDb();
                        } else if (type.equals("invite")) {
                            new ReUserNotRegistered(object).saveToDb();
                        } else if (type.equals("projectRole")) {
                            new UserRole(object).saveToDb();
                        }
                    }
                }
            }
            // Runs only when included was present, after all of its entries are saved.
            UsersUtil.reload();
        }

        List<ReProject> localStoreProjects;
        // Uses the in-memory project list as the baseline for merging and deleting, falling back
        // to the database when that list is null or empty.
        localStoreProjects = CurrentProjectHolder.getInstance().getAllProjects();
        if (localStoreProjects == null || localStoreProjects.size() == 0) {
            localStoreProjects = ReProject.loadAll();
        }
        for (int i = 0; i < projectsJSONArray.length(); i++) {
            JSONObject object = projectsJSONArray.optJSONObject(i);
            if (object != null) {
                ReProject p = new ReProject(object);

                // keep the last seen event mark and flag whether there are new events
                if (localStoreProjects.contains(p)) {
                    ReProject localCopy = localStoreProjects.get(localStoreProjects.indexOf(p));
                    // Keeps the local mark only when the server's last event is strictly earlier
                    // than it. With last seen at 10:00 and last event at 09:00, 10:00 is kept and
                    // the flag is cleared. A last event at 10:00 or later, or no local mark, flags
                    // new events. Projects without a local copy keep the values their constructor
                    // gave them.
                    if (localCopy.lastSeenEventAt != null && p.lastEventAt.compareTo(localCopy.lastSeenEventAt) < 0) {
                        p.lastSeenEventAt = localCopy.lastSeenEventAt;
                        p.hasNewEvents = false;
                    } else {
                        p.hasNewEvents = true;
                    }
                }

                p.saveToDb();
                loadedProjects.add(p);
            }
        }
        // Any local project the server did not return is deleted, matched through ReProject's
        // equals, as in the contains check above.
        for (int i = 0; i < localStoreProjects.size(); i++) {
            if (!loadedProjects.contains(localStoreProjects.get(i))) {
                ReProject.delete(localStoreProjects.get(i));
            }
        }
        extra = loadedProjects;
    }

    /**
     * Rejects a missing data object or an id of 0, which is also what optLong returns for an
     * absent id; otherwise it stores the new project and returns it in extra.
     */
    private void processCreateProjectRequest() {
        RLogger.log("In processCreateProject, body = " + body.toString());
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        long projectId = data.optLong("id");
        if (projectId == 0) {
            code = 444;
            return;
        }
        ReProject reProject = new ReProject(data);
        reProject.saveToDb();
        extra = reProject;
        RLogger.log("Process Register, received proj id " + projectId);
    }

    /**
     * Copies the returned basic fields into the project held by CurrentProjectHolder instead of
     * replacing it, so that object keeps its other in-memory state; a current project must be
     * selected. extra is not set.
     */
    private void processUpdateProjectRequest() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        long projectId = data.optLong("id");
        if (projectId == 0) {
            code = 444;
            return;
        }
        ReProject reProject = new ReProject(data);
        ReProject currentProject = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        currentProject.updateBasicData(reProject);
        currentProject.saveToDb();
    }

    /**
     * Saves each stage in server order, returns the list in extra, and returns their ids in the
     * same order in extra2 as a thread-safe queue.
     */
    private void processProjectStages() {
        RLogger.log("In processStageWorks, body = " + body.toString());
        JSONArray stages = body.optJSONArray("data");
        if (stages == null) {
            code = 444;
            return;
        }
        List<ReStage> loadedStages = new ArrayList<>();
        Queue<Long> stagesIds = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject object = stages.optJSONObject(i);
            if (object != null) {
                ReStage reStage = new ReStage(object);
                reStage.saveToDb();
                loadedStages.add(reStage);
                stagesIds.add(reStage.id);
            }
        }
        extra = loadedStages;
        extra2 = stagesIds;
    }

    /**
     * Saves each task of the stage and returns the list in extra; entries that are not objects are
     * skipped.
     */
    private void processStageWorks() {
        RLogger.log("In processStageTasks, body = " + body.toString());
        JSONArray tasks = body.optJSONArray("data");
        if (tasks == null) {
            code = 444;
            return;
        }
        List<ReTask> loadedTasks = new ArrayList<>();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject object = tasks.optJSONObject(i);
            if (object != null) {
                ReTask reTask = new ReTask(object);
                reTask.saveToDb();
                loadedTasks.add(reTask);
            }
        }
        extra = loadedTasks;
    }

    /**
     * A missing data object leaves code unchanged and extra unset, unlike most parsers here.
     */
    private void processCreateTask() {
        JSONObject data = body.optJSONObject("data");
        if (data != null) {
            ReTask task = new ReTask(data);
            task.saveToDb();
            extra = task;
        }
    }

    /**
     * Saves every role and hands the complete list to RolesUtil; extra stays unset.
     */
    private void processRoles() {
        JSONArray array = body.optJSONArray("data");
        if (array == null) {
            code = 444;
            return;
        }
        ArrayList<ReRole> roles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.optJSONObject(i);
            if (data != null) {
                ReRole role = new ReRole(data);
                role.saveToDb();
                roles.add(role);
            }
        }
        RolesUtil.getInstance().setRoles(roles);
    }

    /**
     * The type in data decides the model: a registered user or a pending invite. Each is saved
     * only when its id is non-zero, but returned in extra either way; any other type leaves extra
     * untouched and code unchanged.
     */
    private void processInvitedUser() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        String type = data.optString("type");
        if (type.equals("user")) {
            ReUser user = new ReUser(data);
            if (user.id != 0) {
                user.saveToDb();
            }
            extra = user;
        } else if (type.equals("invite")) {
            ReUserNotRegistered user = new ReUserNotRegistered(data);
            if (user.id != 0) {
                user.saveToDb();
            }
            extra = user;
        }
    }

    /**
     * Returns the id from data as a Long in extra; an id of 0, or a missing one, sets 444.
     */
    private void processResetGetCode() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        long id = data.optLong("id");
        if (id == 0) {
            code = 444;
            return;
        }
        extra = id;
    }

    /**
     * Returns the token from data.attributes in extra, or an empty string if the key is absent.
     */
    private void processPasswordResetSendCodeResponse() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        JSONObject attrs = data.optJSONObject("attributes");
        if (attrs == null) {
            code = 444;
            return;
        }
        extra = attrs.optString("token");
    }

    /**
     * Saves each note and returns them in extra in server order.
     */
    private void processNotes() {
        JSONArray data = body.optJSONArray("data");
        if (data == null) {
            code = 444;
            return;
        }
        List<ReNote> models = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) {
                ReNote reNote = new ReNote(obj);
                reNote.saveToDb();
                models.add(reNote);
            }

        }
        extra = models;
    }

    private void processGuestUser() {
        JSONObject data = body.optJSONObject("data");
        JSONObject attrs = data.optJSONObject("attributes");

        long userId = data.optLong("id");
        String token = attrs.optString("token");
        User.getInstance().setId(userId);
        User.getInstance().setToken(token);
    }

    /**
     * Saves the single created note and returns it in extra.
     */
    private void processCreatedNote() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        ReNote note = new ReNote(data);
        note.saveToDb();

        extra = note;
    }

    /**
     * Stores the task and also replaces it in CurrentProjectHolder, so the holder's copy matches
     * the database.
     */
    private void processUpdateTask() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        ReTask task = new ReTask(data);
        task.saveToDb();
        CurrentProjectHolder.getInstance().updateTask(task);
        extra = task;
    }

    /**
     * Parses every event first, then clears the events table and saves the batch, so the stored
     * events are exactly those of this response.
     */
    private void processEvents() {
        JSONArray data = body.optJSONArray("data");
        if (data == null) {
            code = 444;
            return;
        }
        ArrayList<ReEvent> eventsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject eventObj = data.optJSONObject(i);
            if (eventObj != null) {
                eventsList.add(new ReEvent(eventObj));
            }
        }

        ReEvent.deleteAllEvents();
        ReEvent.saveBatch(eventsList);

        extra = eventsList;
    }

    /**
     * Parses and saves the whole event array on an AsyncTask, then calls the callback on the UI
     * thread with this same response. The task is stored on MainAppActivity so that a later call
     * can cancel it while it runs.
     */
    void startTask(JSONArray data) {
        MainAppActivity.getInstance().asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                ArrayList<ReEvent> eventsList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject eventObj = data.optJSONObject(i);
                    if (eventObj != null) {
                        eventsList.add(new ReEvent(eventObj));
                    }
                }
                ReEvent.saveBatch(eventsList);
                MainAppActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onApiRequestResult(ApiResponse.this);
                    }
                });

                return null;
            }
        };
        MainAppActivity.getInstance().asyncTask.execute();
    }

    /**
     * Gives the caller a fast first result. When fewer than 10 events are stored, the first 10
     * entries are parsed, saved here and placed in extra, while startTask parses and saves the
     * full array in the background and calls the callback again when done. With 10 or more stored
     * events, extra is an empty list and the full data arrives only through the second callback.
     */
    private void processEventsForProject() {
        Log.d("TIMESTAMP events MIDDLE 0 ", DateTimeUtils.getTS());
        JSONArray data = body.optJSONArray("data");
        if (data == null) {
            code = 444;
            return;
        }
        Log.d("TIMESTAMP events MIDDLE 1 ", DateTimeUtils.getTS());
        ArrayList<ReEvent> eventsList = new ArrayList<>();
        // An empty array returns before any task starts, so the callback fires once and extra
        // keeps its prior value.
        if (data.length() == 0) {
            return;
        }
        if (ReEvent.getEvents().size() < 10) {
            // optJSONObject returns null past the end of the array, so a 4-entry array yields 4
            // events instead of failing.
            for (int i = 0; i < 10; i++) {
                JSONObject eventObj = data.optJSONObject(i);
                if (eventObj != null) {
                    eventsList.add(new ReEvent(eventObj));
                }
            }
        }

        // Cancels a still-running task from an earlier call before starting a new one.
        if (MainAppActivity.getInstance().asyncTask != null && MainAppActivity.getInstance().asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            MainAppActivity.getInstance().asyncTask.cancel(true);
        }
        startTask(data);


        Log.d("TIMESTAMP events MIDDLE 2 ", DateTimeUtils.getTS());
        // These first events are saved from this worker thread while the background task may be
        // saving the full list.
        ReEvent.saveBatch(eventsList);
        Log.d("TIMESTAMP events MIDDLE 3 ", DateTimeUtils.getTS());

        extra = eventsList;
        Log.d("TIMESTAMP events MIDDLE 4 ", DateTimeUtils.getTS());
    }

    /**
     * Parses the same profile fields as login, but from data.attributes. It passes the stored
     * token back so that saving the profile leaves the session token unchanged.
     */
    private void processUpdateUser() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        JSONObject attrs = data.optJSONObject("attributes");
        if (attrs == null) {
            code = 444;
            return;
        }

        long id = data.optLong("id");
        String email = attrs.optString("email");
        String userName = attrs.optString("username");
        String name = attrs.optString("name");
        String phone = attrs.optString("phone");
        String role = attrs.optString("role");
        int maxProjectsCount = attrs.optInt("maxProjectsCount", -1);
        int maxInvitesCount = attrs.optInt("maxInvitesCount", -1);
        int projectsAvailableCount = attrs.optInt("projectsAvailableCount", -1);
        int invitesAvailableCount = attrs.optInt("invitesAvailableCount", -1);

        String token = User.getAuthToken();
        User.getInstance().saveUserData(id, email, userName, name, phone, role, token,
                maxProjectsCount, maxInvitesCount, invitesAvailableCount, projectsAvailableCount);

    }

    /**
     * Stores the updated task only; unlike processUpdateTask, it neither updates
     * CurrentProjectHolder nor sets extra.
     */
    private void processUploadTaskFile() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        ReTask task = new ReTask(data);
        task.saveToDb();
    }

    /**
     * Stores the returned expense, replaces it in CurrentProjectHolder and returns it in extra.
     */
    private void processUploadSpendingFile() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        ReExpense expense = new ReExpense(data);
        expense.saveToDb();
        CurrentProjectHolder.getInstance().updateExpense(expense);
        extra = expense;
    }

    /**
     * Reads no body: extra must already hold the ReFile, which is handed to CurrentProjectHolder
     * as changed.
     */
    private void processLoadFile() {

        ReFile file = (ReFile) extra;
        CurrentProjectHolder.getInstance().changeFile(file);
    }

    /**
     * Removes the user with the returned id from the current project's in-memory state; no
     * database change happens here.
     */
    private void processRemoveUser() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        long id = data.optLong("id");
        CurrentProjectHolder.getInstance().getCurrentUsedProject().removeUser(id);


    }

    /**
     * Removes the invite with the returned id from the current project in memory only.
     */
    private void processRemoveInvite() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        long id = data.optLong("id");
        CurrentProjectHolder.getInstance().getCurrentUsedProject().removeInvite(id);
    }


    /**
     * Saves the created expense and returns it in extra; CurrentProjectHolder is not updated here.
     */
    private void processCreateExpense() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }

        ReExpense e = new ReExpense(data);

        e.saveToDb();

        extra = e;
    }

    private void processUpdateExpense() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }

        ReExpense e = new ReExpense(data);
        e.saveToDb();
        extra = e;
    }

    /**
     * Marks the returned expense with state archieved before saving, so it stays in the database,
     * then drops it from CurrentProjectHolder.
     */
    private void processDeleteExpense() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }

        ReExpense e = new ReExpense(data);
        e.state = "archieved";
        e.saveToDb();
        CurrentProjectHolder.getInstance().deleteExpense(e);
    }

    /**
     * Syncs one task's expenses, and extra must hold the task id as a Long on entry. Local
     * expenses are loaded before the server ones are saved. Any local expense missing from the
     * response, compared by ReExpense's equals, is then marked archieved; for example, local 1, 2,
     * 3 and server 1, 3 archive 2. extra then holds the server list.
     */
    private void processGetExpenses() {
        JSONArray data = body.optJSONArray("data");
        if (data == null) {
            code = 444;
            return;
        }

        List<ReExpense> localExpenses = ReparoApplication.getInstance().getDatabase().reExpenseDao().loadForTask((Long) extra);
        List<ReExpense> onlineExpenses = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) {
                ReExpense e = new ReExpense(obj);
                e.saveToDb();
                onlineExpenses.add(e);
            }
        }

        for (int i = 0; i < localExpenses.size(); i++) {
            if (!onlineExpenses.contains(localExpenses.get(i))) {
                localExpenses.get(i).state = "archieved";
                localExpenses.get(i).saveToDb();
            }
        }

        extra = onlineExpenses;
    }

    /**
     * Saves one expense and returns it in extra.
     */
    private void processGetSingleExpense() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }

        ReExpense e = new ReExpense(data);
        e.saveToDb();
        extra = e;
    }

    /**
     * Saves one file and returns it in extra.
     */
    private void processSingleFile() {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            code = 444;
            return;
        }
        ReFile file = new ReFile(data, true);
        file.saveToDb();

        extra = file;
    }

    /**
     * Builds unsaved stage drafts from the top-level stages array and puts them in extra; a
     * missing array gives an empty list and does not set 444.
     */
    private void processProjectStructure() {
        List<ReStageUnconfirmed> structure = new ArrayList<>();
        JSONArray stagesData = body.optJSONArray("stages");
        if (stagesData != null) {
            for (int i = 0; i < stagesData.length(); i++) {
                structure.add(new ReStageUnconfirmed(stagesData.optJSONObject(i)));
            }
        }
        extra = structure;
    }

    /**
     * Posts the callback to the main looper so it runs on the UI thread after the worker finishes;
     * with a null callback the parsing side effects still happen, but no listener is told.
     */
    private void finishOnMainThread() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onApiRequestResult(ApiResponse.this);
                }
            }
        });
    }


}
