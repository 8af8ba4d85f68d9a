/*
 * Holds the criteria for filtering the expense list and tests expenses against them, with 0 or an
 * empty string meaning "no constraint" for each field. expensePassesFilter requires every set
 * criterion to match. Stage matching looks up the expense's task through CurrentProjectHolder.
 * toJson and parseJson convert the five fields to and from a JSONObject.
 */
package llc.mis.progres.project.expenses;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONObject;

public class ExpenseFilter {
    long authorId;
    String expenseState;
    String category;
    long taskId;
    long stageId;


    public boolean expensePassesFilter(ReExpense expense) {
        if (authorId != 0) {
            if (expense.authorId != authorId) {
                return false;
            }
        }
        if (!RStringUtils.isEmpty(expenseState)) {
            if (!expenseState.equals(expense.state)) {
                return false;
            }
        }
        if (taskId != 0) {
            if (expense.taskId != taskId) {
                return false;
            }
        }
        // A stage filter rejects expenses that have no task or whose task cannot be found; for
        // example, stageId 5 with expense.taskId 0 returns false.
        if (stageId != 0 && expense.taskId != 0) {
            ReTask task = CurrentProjectHolder.getInstance().getTask(expense.taskId);
            if (task == null) {
                return false;
            }
            if (task.stageId != stageId) {
                return false;
            }
        } else {
            if (stageId != 0) {
                return false;
            }
        }
        if (!RStringUtils.isEmpty(category)) {
            if (!expense.category.equals(category)) {
                return false;
            }
        }
        return true;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        // Any exception is swallowed, so the object may be partly filled. A null string field
        // leaves its key out, because org.json's put removes a key when given null.
        try {
            json.put("authorId", authorId);
            json.put("expenseState", expenseState);
            json.put("category", category);
            json.put("taskId", taskId);
            json.put("stageId", stageId);

        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Missing keys come back as 0 or as an empty string, which the filter treats as unset.
     */
    public static ExpenseFilter parseJson(JSONObject json) {
        ExpenseFilter filter = new ExpenseFilter();
        filter.authorId = json.optLong("authorId");
        filter.expenseState = json.optString("expenseState");
        filter.category = json.optString("category");
        filter.taskId = json.optLong("taskId");
        filter.stageId = json.optLong("stageId");
        return filter;
    }
}
