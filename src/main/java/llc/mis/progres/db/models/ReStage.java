/*
 * Holds one stage of a project, built from a JSON object with an "id" and an "attributes" object
 * and stored through the application's database. loadStagesForProject reads a project's stages and
 * fills each stage's works with its tasks, which come with their files and expenses loaded.
 * saveToDb writes the stage and then its works. The task getters read the stage's tasks from the
 * database again on each call and filter them by state.
 */
package llc.mis.progres.db.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

public class ReStage {

    public long id;

    public long projectId;

    public String title;

    public String iconCode;

    public String type;


    public String description;

    /**
     * Tasks of this stage; starts empty and is filled by loadStagesForProject or getTasks, and
     * saveToDb writes whatever it holds.
     */
    public List<ReTask> works = new ArrayList<>();

    public ReStage() {
    }

    /**
     * optLong and optString give 0 and "" for missing keys; without an "attributes" object only id
     * is set and the string fields stay null.
     */
    public ReStage(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        JSONObject attr = jsonObject.optJSONObject("attributes");

        if (attr != null) {
            projectId = attr.optLong("projectId");

            title = attr.optString("title");
            iconCode = attr.optString("icon_code");
            type = attr.optString("type");
            description = attr.optString("description");
        }


    }

    /**
     * Returns the DAO's list as is, null included; each stage's works is replaced by a fresh load
     * of its tasks.
     */
    public static List<ReStage> loadStagesForProject(long id) {
        List<ReStage> stages = ReparoApplication.getInstance().getDatabase().reStageDao().loadByProjectId(id);

        if (stages != null) {
            for (int i = 0; i < stages.size(); i++) {
                stages.get(i).works = ReTask.loadWorksForStage(stages.get(i).id);

            }
        }

        return stages;
    }

    /**
     * The stage is inserted before its tasks, which go as one batch to the same work DAO that
     * ReTask uses.
     */
    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reStageDao().insert(this);
        if(works != null){
            ReparoApplication.getInstance().getDatabase().reWorkDao().insertBatch(works);
        }

    }


    /**
     * Maps type to an icon: "design", "repair", "shop" and "custom" each have one, and any other
     * type returns null; type must be set, since equals is called on it.
     */
    public Drawable getStageIcon(Context context) {
        Resources res = context.getResources();


        if (type.equals("design")) {
            return res.getDrawable(R.drawable.designer_icon);
        } else if (type.equals("repair")) {
            return res.getDrawable(R.drawable.builder_icon);
        } else if (type.equals("shop")) {
            return res.getDrawable(R.drawable.shop_icon);
        } else if (type.equals("custom")) {
            return res.getDrawable(R.drawable.icon_wrench);
        }

        return null;

    }

    /**
     * With no cached tasks the load runs now and its list is returned; otherwise the current list
     * is returned at once and the background load only replaces the field, so this call returns
     * the old list and a later call returns the refreshed one.
     */
    public List<ReTask> getTasks() {
        if (works.size() == 0) {
            works = ReTask.loadWorksForStage(id);
        } else {
            // Return the cached tasks now and refresh them in the background
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    works = ReTask.loadWorksForStage(id);
                }
            });

        }
        return works;
    }

    /**
     * Editable means new, in progress or declined; the result is a new list, empty when the stage
     * has no such task.
     */
    public List<ReTask> getEditableTasks() {
        List<ReTask> res = new ArrayList<>();
        List<ReTask> tasks = ReTask.loadWorksForStage(id);
        if (tasks != null && tasks.size() > 0) {
            for (ReTask task : tasks) {
                if (task.isInProgress() || task.isDeclined() || task.isNew()) {
                    res.add(task);
                }
            }

        }
        return res;
    }

    public List<ReTask> getWorkingTasks() {
        List<ReTask> res = new ArrayList<>();
        List<ReTask> tasks = ReTask.loadWorksForStage(id);
        if (tasks != null && tasks.size() > 0) {
            for (ReTask task : tasks) {
                if (task.isInProgress()) {
                    res.add(task);
                }
            }

        }
        return res;
    }

    public List<ReTask> getRejectedTasks() {
        List<ReTask> res = new ArrayList<>();
        List<ReTask> tasks = ReTask.loadWorksForStage(id);
        if (tasks != null && tasks.size() > 0) {
            for (ReTask task : tasks) {
                if (task.isDeclined()) {
                    res.add(task);
                }
            }

        }
        return res;
    }

    /**
     * Returns the stored title, the same value as getTitle().
     */
    public String getTitle(Context context) {


        return title;


    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription(Context context) {

        return description;

    }

    public String getDescription() {
        return this.description;
    }


}
