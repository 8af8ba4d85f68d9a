/*
 * Holds one task of a stage, with state strings matching the server's values and its attached
 * files and expenses. The JSON constructor parses the attributes, keeps the local path already
 * known for each attached file, saves the files, records their ids in filesString and passes the
 * task to CurrentProjectHolder. filesString is the form from which loadWorksForStage rebuilds
 * files, and that method also loads each task's expenses. Static helpers turn state codes into
 * labels and backgrounds, and a sort type from 0 to 3 into a sort name and a comparator.
 */
package llc.mis.progres.db.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReTask {
    public static final String STATE_NEW = "created";
    public static final String STATE_IN_PROGRESS = "in_progress";
    /**
     * The job is marked as completed
     */
    public static final String STATE_COMPLETED = "completed";

    public static final String STATE_NOT_ACCEPTED = "declined";
    public static final String STATE_ACCEPTED = "accepted";
    public static final String STATE_CANCELED = "canceled";

    /**
     * getStateName returns "" and getStateBackground returns null for this state, as neither has a
     * branch for it.
     */
    public static final String STATE_DELETED = "archieved";


    public long id;

    public long stageId;

    public String title;

    public String state;

    public long authorId;

    public long performerId;

    public String dueDate;

    public String createdAt;

    /**
     * Comma-separated ids of files, kept in step with files by saveFilesAsString; loadFiles
     * rebuilds files from it.
     */
    public String filesString;

    public ArrayList<ReFile> files = new ArrayList<>();

    public List<ReExpense> expenses = new ArrayList<>();

    public ReTask() {
    }

    public ReTask(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        JSONObject attr = jsonObject.optJSONObject("attributes");

        if (attr != null) {
            stageId = attr.optLong("stageId");
            title = attr.optString("title");
            state = attr.optString("state");
            authorId = attr.optLong("authorId");
            performerId = attr.optLong("performerId");
            dueDate = attr.optString("dueDate");
            createdAt = attr.optString("createdAt");
            // Files are reset so that only the documents in this JSON end up attached.
            files = new ArrayList<>();

            JSONArray documents = attr.optJSONArray("documents");
            if (documents != null) {
                for (int i = 0; i < documents.length(); i++) {
                    JSONObject doc = documents.optJSONObject(i);
                    if (doc != null) {
                        ReFile f = new ReFile(doc);
                        // The same file is looked up by task id and file id so that the local path
                        // already known for it carries over to the freshly parsed file.
                        ReFile fromDb = CurrentProjectHolder.getInstance().getFile(id, f.id);
                        if (fromDb != null)
                            f.localFilePath = fromDb.localFilePath;
                        // taskId is set before saving so the stored file row points at this task.
                        f.taskId = id;
                        f.saveToDb();
                        files.add(f);
                    }
                }
            }

            // filesString must match files before the task goes to the holder; the constructor
            // saves the files but not the task itself.
            saveFilesAsString();
            CurrentProjectHolder.getInstance().updateTask(this);
        }
    }

    /**
     * Returns the DAO's row directly, without the loadFiles and loadSpendings calls that
     * loadWorksForStage makes.
     */
    public static ReTask getById(long id) {

        return ReparoApplication.getInstance().getDatabase().reWorkDao().loadById(id);
    }

    /**
     * The id list is rebuilt first so the stored filesString matches files at the moment of
     * insert.
     */
    public void saveToDb() {
        saveFilesAsString();
        ReparoApplication.getInstance().getDatabase().reWorkDao().insert(this);
    }

    public void delete() {
        ReparoApplication.getInstance().getDatabase().reWorkDao().delete(this);
    }

    /**
     * Deletes the tasks of every stage of the project; the stage rows themselves are left in
     * place.
     */
    public static void deleteForProject(long id) {
        List<ReStage> stages = ReStage.loadStagesForProject(id);
        if (stages != null && stages.size() > 0) {
            for (ReStage stage : stages) {
                ReparoApplication.getInstance().getDatabase().reWorkDao().deleteByStageId(stage.id);
            }
        }
    }

    /**
     * Never returns null: a null DAO result becomes an empty list, and each task gets its files
     * rebuilt from filesString and its expenses loaded.
     */
    public static List<ReTask> loadWorksForStage(long id) {
        List<ReTask> tasks = ReparoApplication.getInstance().getDatabase().reWorkDao().loadByStageId(id);
        if (tasks == null)
            tasks = new ArrayList<>();

        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).loadFiles();
            tasks.get(i).loadSpendings();
        }

        return tasks;
    }

    /**
     * Appends in memory and refreshes filesString; nothing reaches the database until saveToDb.
     */
    public void setDoc(ReFile doc) {
        files.add(doc);
        saveFilesAsString();
    }

    /**
     * files is replaced by the database's files of the task whenever the query returns a list,
     * so a task whose last file was deleted has none.
     */
    public List<ReFile> getDocs() {
        List<ReFile> docs = ReparoApplication.getInstance().getDatabase().reFileDao().loadByTaskId(id);
        if (docs != null) {
            files = new ArrayList<>(docs);
            // The refreshed id list is only stored by a later saveToDb.
            saveFilesAsString();
        }
        return files;
    }

    /**
     * Unlike getDocs, an empty database result keeps the cached expenses, so expenses are replaced
     * only when the query returns at least one.
     */
    public List<ReExpense> getExpenses() {
        List<ReExpense> fromDb = ReparoApplication.getInstance().getDatabase().reExpenseDao().loadForTask(id);
        if (fromDb != null && fromDb.size() > 0) {
            expenses = fromDb;
        }
        return expenses;
    }

    // Stores the file ids as a comma-separated list
    private void saveFilesAsString() {
        // Example: files with ids 5, 9 and 12 give "5,9,12"; a null or empty list gives "".
        StringBuilder str = new StringBuilder();
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (i != 0)
                    str.append(",");
                str.append(files.get(i).id);
            }
        }
        filesString = str.toString();
    }

    private void loadFiles() {
        // Each id is parsed with Long.parseLong, and whatever ReFile.loadById returns for it is
        // added without filtering.
        if (!RStringUtils.isEmpty(filesString)) {
            files = new ArrayList<>();
            String ids[] = filesString.split(",");
            for (String s : ids) {
                ReFile docDb = ReFile.loadById(Long.parseLong(s));
                files.add(docDb);
            }
        } else
            files = new ArrayList<>();
    }

    /**
     * Each expense loads its own files, and a null DAO result becomes an empty list.
     */
    private void loadSpendings() {
        List<ReExpense> spends = ReparoApplication.getInstance().getDatabase().reExpenseDao().loadForTask(id);
        if (spends == null)
            spends = new ArrayList<>();

        for (int i = 0; i < spends.size(); i++) {
            spends.get(i).loadFiles();
        }
        expenses = spends;
    }

    /**
     * Filters the cached expenses, not the database, so it reflects the last load or getExpenses.
     */
    public List<ReExpense> getNonArchievedSpendings() {
        List<ReExpense> result = new ArrayList<>();
        if (expenses != null) {
            for (int i = 0; i < expenses.size(); i++) {
                if (!expenses.get(i).isArchived())
                    result.add(expenses.get(i));
            }
        }

        return result;
    }

    /**
     * The job is marked as completed
     */
    public boolean isCompleted() {
        // The emptiness check comes first, so a null or empty state gives false in this and the
        // other state checks.
        return !RStringUtils.isEmpty(state) && state.equals(STATE_COMPLETED);
    }

    public boolean isInProgress() {
        return !RStringUtils.isEmpty(state) && state.equals(STATE_IN_PROGRESS);
    }

    public boolean isNew() {
        return !RStringUtils.isEmpty(state) && state.equals(STATE_NEW);
    }

    public boolean isCancelled() {
        return !RStringUtils.isEmpty(state) && state.equals(STATE_CANCELED);
    }

    public boolean isAccepted() {
        return !RStringUtils.isEmpty(state) && state.equals(STATE_ACCEPTED);
    }

    public boolean isDeclined() {
        return !RStringUtils.isEmpty(state) && state.equals(STATE_NOT_ACCEPTED);
    }

    /**
     * code must not be null; any code without a branch, STATE_DELETED included, gives "".
     */
    public static String getStateName(Context context, String code) {

        Resources res = context.getResources();

        if (code.equals(STATE_IN_PROGRESS)) {
            return res.getString(R.string.state_started);


        } else if (code.equals(STATE_NEW)) {

            return res.getString(R.string.state_new);

        } else if (code.equals(STATE_COMPLETED)) {


            return res.getString(R.string.state_completed);


        } else if (code.equals(STATE_ACCEPTED)) {
            return res.getString(R.string.state_accepted);

        } else if (code.equals(STATE_NOT_ACCEPTED)) {
            return res.getString(R.string.state_not_accepted);

        } else if (code.equals(STATE_CANCELED)) {
            return res.getString(R.string.state_canceled);

        } else {
            return "";
        }


    }

    /**
     * state must be set, since equals is called on it; a state without a branch returns null.
     */
    public Drawable getStateBackground(Context context) {
        Resources res = context.getResources();


        if (state.equals(STATE_IN_PROGRESS)) {

            return res.getDrawable(R.drawable.bg_blue_rounded);


        } else if (state.equals(STATE_NEW)) {

            return res.getDrawable(R.drawable.bg_violet_rounded);

        } else if (state.equals(STATE_COMPLETED)) {


            return res.getDrawable(R.drawable.bg_orange_rounded);


        } else if (state.equals(STATE_ACCEPTED)) {
            return res.getDrawable(R.drawable.bg_green_rounded);
        } else if (state.equals(STATE_NOT_ACCEPTED)) {
            return res.getDrawable(R.drawable.bg_red_rounded);

        } else if (state.equals(STATE_CANCELED)) {
            return res.getDrawable(R.drawable.bg_gray_rounded);

        }
        return null;
    }

    /**
     * Copies the scalar fields except createdAt and filesString; the copy starts with empty files
     * and expenses lists.
     */
    public ReTask shortCopy() {
        ReTask n = new ReTask();
        n.id = this.id;
        n.state = this.state;
        n.performerId = this.performerId;
        n.authorId = this.authorId;
        n.dueDate = this.dueDate;
        n.stageId = this.stageId;
        n.title = this.title;

        return n;
    }

    /**
     * Tasks are equal when their ids match, and hashCode hashes only id to agree with that.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReTask) {
            ReTask n = (ReTask) obj;
            return n.id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Sort types 0 to 3 match the cases of getComparator; any other value gives "".
     */
    public static String getSortTypeName(Resources res, int sortType) {
        switch (sortType) {
            case 0:
                return res.getString(R.string.works_plan);
            case 1:
                return res.getString(R.string.due_date);
            case 2:
                return res.getString(R.string.creation_date);
            case 3:
                return res.getString(R.string.title);

        }
        return "";

    }

    /**
     * Any sort type outside 0 to 3 falls back to ordering by id.
     */
    public static Comparator getComparator(int sortType, int sortOrder) {
        switch (sortType) {

            case 0:
                return new ReTaskComparatorId(sortOrder);
            case 1:
                return new ReTaskComparatorDueDate(sortOrder);
            case 2:
                return new ReTaskComparatorCreatedAt(sortOrder);
            case 3:
                return new ReTaskComparatorTitle(sortOrder);


        }


        return new ReTaskComparatorId(sortOrder);
    }


    /**
     * sortOrder 0 sorts titles from Z to A, any other value from A to Z, ignoring case. Example:
     * "apple" against "Banana" compares "apple" with "banana" and gives a negative value, so with
     * sortOrder 1 apple comes first and with 0 Banana does.
     */
    public static class ReTaskComparatorTitle implements Comparator<ReTask> {

        int sortOrder;

        public ReTaskComparatorTitle(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReTask task1, ReTask task2) {

            int comp = task1.title.toLowerCase().compareTo(task2.title.toLowerCase());

            if (sortOrder == 0) {
                comp = -comp;
            }


            return comp;
        }
    }


    /**
     * sortOrder 1 puts older creation times first, any other value newer first. Example: ts1 100
     * and ts2 200 with sortOrder 1 give -1, so task1 comes first.
     */
    public static class ReTaskComparatorCreatedAt implements Comparator<ReTask> {

        int sortOrder;

        public ReTaskComparatorCreatedAt(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReTask task1, ReTask task2) {

            long ts1 = DateTimeUtils.createdAtToTimestamp(task1.createdAt);
            long ts2 = DateTimeUtils.createdAtToTimestamp(task2.createdAt);
            if (ts1 > ts2) {
                return sortOrder == 1 ? 1 : -1;

            } else if (ts1 < ts2) {

                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * Same ordering as by creation time, with due dates parsed by dateToTimeStampTask.
     */
    public static class ReTaskComparatorDueDate implements Comparator<ReTask> {

        int sortOrder;

        public ReTaskComparatorDueDate(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReTask task1, ReTask task2) {

            long ts1 = DateTimeUtils.dateToTimeStampTask(task1.dueDate);
            long ts2 = DateTimeUtils.dateToTimeStampTask(task2.dueDate);
            if (ts1 > ts2) {
                return sortOrder == 1 ? 1 : -1;

            } else if (ts1 < ts2) {

                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * sortOrder 1 puts lower ids first, any other value higher ids first.
     */
    public static class ReTaskComparatorId implements Comparator<ReTask> {

        int sortOrder;

        public ReTaskComparatorId(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReTask task1, ReTask task2) {

            if (task1.id > task2.id) {
                return sortOrder == 1 ? 1 : -1;

            } else {

                return sortOrder == 1 ? -1 : 1;
            }
        }
    }
}
