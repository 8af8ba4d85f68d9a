/*
 * Filters tasks by performer id and state, where 0 or an empty state puts no constraint on that
 * field; the filter round-trips through JSON under "resp_id" and "task_state".
 */
package llc.mis.progres.project.tasks_section;

import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONObject;

public class TasksFilter {
    public String taskState;
    public long respId;

    public boolean taskPassesFilter(ReTask task) {
        return (respId == 0 || task.performerId == respId)
                &&
                (RStringUtils.isEmpty(taskState) || taskState.equals(task.state));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resp_id", respId);
            json.put("task_state", taskState);
        } catch (Exception ignore) {

        }

        return json;
    }

    /**
     * optString gives an empty string for a missing key, which taskPassesFilter treats as no state
     * filter.
     */
    public static TasksFilter parseJson(JSONObject json) {
        TasksFilter filter = new TasksFilter();
        filter.taskState = json.optString("task_state");
        filter.respId = json.optLong("resp_id");
        return filter;
    }
}
