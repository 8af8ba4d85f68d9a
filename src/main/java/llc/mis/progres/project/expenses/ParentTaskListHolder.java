/*
 * Pairs a title with a task, holding both in public fields.
 */
package llc.mis.progres.project.expenses;

import llc.mis.progres.db.models.ReTask;

public class ParentTaskListHolder {
    public String title;
    public ReTask task;
}
