/*
 * Models a feed event parsed from a server JSON object with an id and an attributes block, and
 * stores it in the Room "events" table through the DAO reached from the application singleton. The
 * JSON constructor merges server data with local state: it looks up any stored row with the same
 * id, so a read flag set on the device survives a refresh. Static helpers save, load and delete
 * rows, and listing is scoped to the project that CurrentProjectHolder reports as in use. getImage
 * and the is*Event predicates group the eventType strings for display.
 */
package llc.mis.progres.db.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

@Entity(tableName = "events")
public class ReEvent {

    /**
     * These constants are the eventType values that getImage and the predicates compare against. A
     * value not listed here gets a null icon from getImage and false from every predicate.
     */
    public static final String EVENT_TYPE_STATUS = "changed_work_state";
    public static final String EVENT_TYPE_NOTE_WORK = "new_comment_work";
    public static final String EVENT_TYPE_FILE_WORK = "added_documents_work";

    public static final String EVENT_TYPE_WORK_ASSIGNED = "work_assigned";
    public static final String EVENT_TYPE_WORK_CHANGED = "work_changed";

    //добавление расхода
    public static final String EVENT_TYPE_NEW_EXPENSE = "new_expense";
    public static final String EVENT_TYPE_EXPENSE_CHANGED = "expense_changed";

    public static final String EVENT_TYPE_CHANGED_EXPENSE_STATE = "changed_expense_state";

    public static final String EVENT_TYPE_NOTE_SPENDING = "new_comment_expense";
    public static final String EVENT_TYPE_FILE_EXPENSE = "added_documents_expense";

    public static final String EVENT_TYPE_DOC_STATE_CHANGED = "changed_document_state";
    public static final String EVENT_TYPE_COMMENT_REMOVED = "comment_removed";

    public static final String EVENT_TYPE_PROJECT_CHANGED = "project_changed";

    public static final String EVENT_TYPE_USER_ADDED = "user_added";
    public static final String EVENT_TYPE_USER_REMOVED = "user_removed";


    /**
     * The primary key is the id the server sends, which lets the JSON constructor match an
     * incoming event with its stored row.
     */
    @PrimaryKey
    @ColumnInfo public long id;

    /**
     * getImage shows the _unchecked drawable of each group while this is false.
     */
    @ColumnInfo public boolean checked;//прочитано или нет

    @ColumnInfo public String title;

    @ColumnInfo public String eventType;
    @ColumnInfo public String createdAt;
    @ColumnInfo public String author;
    @ColumnInfo public long entityId;
    @ColumnInfo public long projectId;

    public ReEvent() {

    }

    /**
     * If the attributes object is missing, the strings stay null and entityId and projectId stay
     * 0, because optLong returns 0 for absent keys.
     */
    public ReEvent(JSONObject j) {

        id = j.optLong("id");

        JSONObject obj = j.optJSONObject("attributes");

        if(obj != null) {
            title = obj.optString("title");
            eventType = obj.optString("eventType");
            author = obj.optString("author");
            entityId = obj.optLong("entityId");
            createdAt = obj.optString("createdAt");
            projectId = obj.optLong("projectId");
        }

        //определяем, вдруг оно значение локально переключено
        ReEvent localEvent = ReEvent.loadById(id);

        // The read flag is decided after parsing because it depends on entityId. When
        // CurrentProjectHolder has no task for entityId, the event is marked read outright.
        // Otherwise the stored row's flag is copied. A new event with no stored row keeps Java's
        // default, false (unread).
        if (CurrentProjectHolder.getInstance().getTask(entityId) == null) {
            checked = true;
        } else if (localEvent != null) {
            checked = localEvent.checked;
        }
    }

    /**
     * eventType must be non-null, since a switch on a null String throws NullPointerException.
     * Unlisted types return null, so callers must handle a missing icon.
     */
    public Drawable getImage(Context context) {

        Resources res = context.getResources();
        switch (eventType) {

            // Each group pairs a read drawable with an unread one. For example, an unread
            // work_assigned event gets event_status_unchecked and a read one gets event_status.
            case EVENT_TYPE_STATUS:
            case EVENT_TYPE_WORK_ASSIGNED:
            case EVENT_TYPE_WORK_CHANGED:
            case EVENT_TYPE_PROJECT_CHANGED:
                return res.getDrawable(checked ? R.drawable.event_status : R.drawable.event_status_unchecked);

            case EVENT_TYPE_NOTE_WORK:
            case EVENT_TYPE_NOTE_SPENDING:
            case EVENT_TYPE_COMMENT_REMOVED:
                return res.getDrawable(checked ? R.drawable.event_note : R.drawable.event_note_unchecked);

            case EVENT_TYPE_FILE_WORK:
            case EVENT_TYPE_FILE_EXPENSE:
            case EVENT_TYPE_DOC_STATE_CHANGED:
                return res.getDrawable(checked ? R.drawable.event_file : R.drawable.event_file_unchecked);
            case EVENT_TYPE_NEW_EXPENSE:
            case EVENT_TYPE_EXPENSE_CHANGED:
            case EVENT_TYPE_CHANGED_EXPENSE_STATE:
                return res.getDrawable(checked ? R.drawable.event_expense : R.drawable.event_expense_unchecked);
            case EVENT_TYPE_USER_ADDED:
            case EVENT_TYPE_USER_REMOVED:
                return res.getDrawable(checked ? R.drawable.user : R.drawable.user_unchecked);
            default:
                return null;
        }
    }

    /**
     * Writes every column, including checked, so a flag changed in memory reaches the table only
     * after this call.
     */
    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reEventDao().insert(this);
    }

    public static void saveBatch(List<ReEvent> batch) {
        ReparoApplication.getInstance().getDatabase().reEventDao().insertBatch(batch);
    }

    public static ReEvent loadById(long id) {
        return ReparoApplication.getInstance().getDatabase().reEventDao().loadById(id);
    }

    public static List<ReEvent> getEvents() {
        return getAllEvents();
    }

    /**
     * Never returns null: the result is an empty list when no project is in use or when the DAO
     * gives back null.
     */
    public static List<ReEvent> getAllEvents() {

        ReProject currentProject = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        List<ReEvent> list = new ArrayList<>();

        if (currentProject != null) {
            List<ReEvent> events = ReparoApplication.getInstance().getDatabase().reEventDao().loadAllForProject(currentProject.id);
            if (events != null) {
                list = events;
            }
        }

        return list;
    }

    /**
     * Runs only in the database. ReEvent objects already loaded keep their old checked value until
     * they are read again.
     */
    public static void setEventsForTaskRead(long task_id) {
        ReparoApplication.getInstance().getDatabase().reEventDao().setAllEventsForTaskRead(task_id);
    }

    public static void deleteAllEvents() {
        ReparoApplication.getInstance().getDatabase().reEventDao().deleteAll();
    }

    /**
     * Events parsed without attributes have projectId 0, so they are removed only by a call with
     * id 0 or by deleteAllEvents.
     */
    public static void deleteForProject(long id) {
        ReparoApplication.getInstance().getDatabase().reEventDao().deleteByProjectId(id);
    }

    /**
     * Like the other predicates, this needs a non-null eventType. No predicate matches
     * comment_removed, although getImage gives it the note icon.
     */
    public boolean isTaskEvent() {
        return eventType.equals(EVENT_TYPE_NOTE_WORK) || eventType.equals(EVENT_TYPE_STATUS) ||
                eventType.equals(EVENT_TYPE_WORK_ASSIGNED) || eventType.equals(EVENT_TYPE_WORK_CHANGED);
    }

    public boolean isFileEvent() {
        return eventType.equals(EVENT_TYPE_FILE_WORK) || eventType.equals(EVENT_TYPE_DOC_STATE_CHANGED);
    }

    public boolean isExpenseEvent() {
        return eventType.equals(EVENT_TYPE_NOTE_SPENDING) || eventType.equals(EVENT_TYPE_FILE_EXPENSE)
                || eventType.equals(EVENT_TYPE_NEW_EXPENSE) || eventType.equals(EVENT_TYPE_EXPENSE_CHANGED)
                || eventType.equals(EVENT_TYPE_CHANGED_EXPENSE_STATE);
    }

    /**
     * This is a subset of isExpenseEvent: an added_documents_expense event returns true from both,
     * so the order in which a caller tests them decides which branch such an event takes.
     */
    public boolean isExpenseFileEvent() {
        return eventType.equals(EVENT_TYPE_FILE_EXPENSE);
    }

    public boolean isProjectChangedEvent() {
        return eventType.equals(EVENT_TYPE_PROJECT_CHANGED);
    }

    public boolean isUserAddedEvent() {
        return eventType.equals(EVENT_TYPE_USER_ADDED);
    }

    public boolean isUserRemovedEvent() {
        return eventType.equals(EVENT_TYPE_USER_REMOVED);
    }
}
