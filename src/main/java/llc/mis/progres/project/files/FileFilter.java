/*
 * Holds one set of file filter criteria, checks files against it and converts it to and from JSON.
 * A field of 0 means that criterion is off.
 */
package llc.mis.progres.project.files;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;

import org.json.JSONObject;

public class FileFilter {

    long authorId, taskId, stageId;

    /**
     * Every criterion that is set must match. The stage criterion looks up the file's task in the
     * project holder, so a file with no task, or whose task is not found, fails it.
     */
    public boolean filePassesFilter(ReFile file) {
        if (authorId != 0 && file.authorId != authorId)
            return false;
        if (taskId != 0 && file.taskId != taskId)
            return false;
        if (stageId != 0) {
            if (file.taskId != 0) {
                ReTask task = CurrentProjectHolder.getInstance().getTask(file.taskId);
                return task != null && task.stageId == stageId;
            }
            return false;
        }
        return true;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("authorId", authorId);
            j.put("taskId", taskId);
            j.put("stageId", stageId);
        } catch (Exception ignored) {}
        return j;
    }

    /**
     * Missing keys parse as 0, so an absent criterion stays off.
     */
    public static FileFilter parseJson(JSONObject j) {
        FileFilter f = new FileFilter();
        f.authorId = j.optLong("authorId");
        f.taskId = j.optLong("taskId");
        f.stageId = j.optLong("stageId");
        return f;
    }

}
