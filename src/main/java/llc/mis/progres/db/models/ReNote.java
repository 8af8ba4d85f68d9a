/*
 * Stores a comment on a work item in the Room table "Notes2". It is built from a server JSON
 * object whose attributes give the work id, author, text and creation time; without attributes the
 * ids stay 0 and the strings stay null. Equality and hash use only the id.
 */
package llc.mis.progres.db.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.ReparoApplication;
import llc.mis.progres.api.ApiManager;

import org.json.JSONObject;

@Entity(tableName = "Notes2")
public class ReNote {

    @PrimaryKey
    @ColumnInfo public long id;

    @ColumnInfo public long taskId;
    @ColumnInfo public long authorId;

    @ColumnInfo public String text;

    @ColumnInfo public String createdAt;

    public ReNote() {

    }

    public ReNote(JSONObject obj) {

        id = obj.optLong("id");

        JSONObject attrs = obj.optJSONObject("attributes");

        if(attrs != null) {
            taskId = attrs.optLong("workId");
            authorId = attrs.optLong("authorId");
            text = attrs.optString("text");
            createdAt = attrs.optString("createdAt");
        }
    }

    /**
     * Never returns null: a null from the DAO becomes an empty list.
     */
    public static List<ReNote> loadAllForTask(long task_id) {
        List<ReNote> list = ReparoApplication.getInstance().getDatabase().reNoteDao().loadAllForTask(task_id);

        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The local row is deleted before the server request is made, so the note is gone from the
     * table even if the API call does not succeed.
     */
    public static void delete(ReNote note) {
        ReparoApplication.getInstance().getDatabase().reNoteDao().delete(note);

        //Удаление комментария по API
        ApiManager.getInstance().deleteComment(note.id);
    }

    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reNoteDao().insert(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReNote) {
            if (id == ((ReNote)obj).id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
