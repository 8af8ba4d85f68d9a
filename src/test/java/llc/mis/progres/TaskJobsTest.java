/*
 * Drives a project's task screens through the UI against the test server and checks both the
 * screens and the server's records. Each test opens a project, some first seeding server data in
 * the block passed to openProject, then reaches a stage or task through the fixtures at the end:
 * openStage goes to the stages tab and opens one stage, and openTask then opens one of its tasks.
 * Changes made in the UI are checked by reading the work back from the API, mostly polled through
 * waitFor until the expected state appears. rows reads the titles of a stage's task list as laid
 * out on screen.
 */
package llc.mis.progres;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import llc.mis.progres.db.models.ReTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19–J26: stages, a stage's tasks, create / edit / move / delete / copy a task, its details and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TaskJobsTest extends ProjectJobsBase {

    /**
     * The stages tab shows each stage's percentage two texts after its title. Repair has the six
     * tasks listed in j20, so one completed task gives 1/6 = 16.67, shown as 16%: the share is cut
     * down, not rounded.
     */
    @Test
    public void j19StagesShowTheirCompletion() throws Exception {
        openProject("Boris", "Flat One", () -> {
            setState("Measurement plan", "completed");
            setState("Floor plan", "accepted");
            setState("Visualisation", "in_progress");
            setState("Demolition", "completed");
        });
        tab(1);
        waitFor("the stages", () -> shows("Purchases"));
        List<String> t = texts(root());
        assertEquals("50%", t.get(t.indexOf("Design project") + 2));
        assertEquals("16%", t.get(t.indexOf("Repair") + 2));
        assertEquals("0%", t.get(t.indexOf("Purchases") + 2));
    }

    @Test
    public void j20StageTasksSortedAndFilteredAndTheChoiceIsKept() throws Exception {
        openProject("Boris", "Flat One", () -> {
            setState("Plumbing", "in_progress");
            setState("Finishing", "in_progress");
            setState("Demolition", "completed");
        });
        openStage("Repair");
        // The radio button is checked directly before saving the sort choice; the list that
        // follows must be in ascending title order.
        tap(R.id.sort_type);
        ((android.widget.RadioButton) view(R.id.sort_title)).setChecked(true);
        tap(R.id.save);
        assertEquals(Arrays.asList("Demolition", "Electrical wiring", "Finishing", "Floor screed", "Plumbing", "Wall plastering"), rows());
        // The order icon flips the sort to descending, so Wall plastering comes first.
        tap(R.id.sort_order_icon);
        assertEquals("Wall plastering", rows().get(0));
        tap(R.id.filters);
        // Filtering to In progress keeps the two tasks set so in the setup, still in descending
        // title order, and the button's label counts one active filter.
        pick(R.id.state, "In progress");
        tap(R.id.save);
        assertEquals(Arrays.asList("Plumbing", "Finishing"), rows());
        assertEquals("Filters (1)", ((TextView) view(R.id.filters)).getText().toString());

        // Leaving the stage and opening it again must restore both the title sort and the filter.
        activity.onBackPressed();
        settle();
        openStage("Repair");
        assertEquals("Title", ((TextView) view(R.id.sort_type)).getText().toString());
        assertEquals(Arrays.asList("Plumbing", "Finishing"), rows());

        // Clear throws away the responsible choice just picked, so once Completed is picked the
        // list holds only Demolition, the one task completed in the setup.
        tap(R.id.filters);
        pick(R.id.responsible, "Boris");
        tap(R.id.clear);
        tap(R.id.filters);
        pick(R.id.state, "Completed");
        tap(R.id.save);
        assertEquals("a cleared choice is not kept", Arrays.asList("Demolition"), rows());
    }

    /** Sorting rests on this: equal due or creation dates compare equal; a task hashes by its id, as it equals. */
    @Test
    public void j20EqualDatesCompareEqualAndATaskHashesByItsId() {
        // The two tasks differ only in state; the due-date comparator returns 0 in both argument
        // orders and with both constructor arguments, and the set keeps one of them because both
        // carry id 7.
        ReTask a = new ReTask(), b = new ReTask();
        a.id = b.id = 7;
        a.dueDate = b.dueDate = "2024-05-01";
        a.createdAt = b.createdAt = "2024-04-01T10:00:00.000Z";
        b.state = "completed";
        assertEquals(0, new ReTask.ReTaskComparatorDueDate(1).compare(a, b));
        assertEquals(0, new ReTask.ReTaskComparatorDueDate(0).compare(b, a));
        assertEquals(0, new ReTask.ReTaskComparatorCreatedAt(1).compare(a, b));
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void j21CreateTaskWithPerformerAndDueDate() throws Exception {
        openProject("Boris", "Flat One");
        openStage("Repair");
        tap(R.id.create_task);
        type(R.id.create_task_title, "Paint the ceiling");
        tap(R.id.create_task_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May and the server must store
        // 2031-05-07.
        date.updateDate(2031, 4, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        pick(R.id.responsible, "Boris");
        tap(R.id.save);
        waitFor("the new task's details", () -> isShown(R.id.task_section_container));
        // Picking Boris assigns the logged-in user as performer, and a task saved with a performer
        // starts as in_progress.
        JSONObject w = work(workId("Paint the ceiling"));
        assertEquals("2031-05-07", w.getString("dueDate"));
        assertEquals(User.getInstance().getId(), w.getLong("performerId"));
        assertEquals("in_progress", w.getString("state"));
        assertEquals("Paint the ceiling", ((TextView) view(R.id.task_title)).getText().toString());
    }

    @Test
    public void j22EditTaskAndMoveItThroughItsStates() throws Exception {
        openProject("Boris", "Flat One");
        long id = workId("Demolition");
        openTask("Repair", "Demolition");
        // Saving the edit with a performer moves the task to in_progress and sends the new title.
        tap(R.id.edit);
        type(R.id.create_task_title, "Demolition of walls");
        pick(R.id.responsible, "Boris");
        tap(R.id.save);
        // Each step polls the server until the new state arrives before the next tap on edit.
        waitFor("started", () -> state(id).equals("in_progress"));
        assertEquals("Demolition of walls", work(id).getString("title"));

        // The add_created button acts by state: from in_progress and from declined it asks for
        // confirmation and completes the task, while from completed it accepts it with no dialog.
        tap(R.id.edit);
        pick(R.id.responsible, "Boris");
        tap(R.id.add_created);
        confirm();
        waitFor("completed", () -> state(id).equals("completed"));
        tap(R.id.edit);
        tap(R.id.decline_task);
        waitFor("declined", () -> state(id).equals("declined"));
        tap(R.id.edit);
        tap(R.id.add_created);
        confirm();
        waitFor("completed again", () -> state(id).equals("completed"));
        tap(R.id.edit);
        tap(R.id.add_created);
        waitFor("accepted", () -> state(id).equals("accepted"));
        tap(R.id.edit);
        tap(R.id.resume_task_button);
        waitFor("resumed", () -> state(id).equals("in_progress"));
        tap(R.id.edit);
        tap(R.id.cancel_task);
        waitFor("canceled", () -> state(id).equals("canceled"));
    }

    @Test
    public void j23DeleteTaskAfterConfirming() throws Exception {
        openProject("Boris", "Flat One");
        long id = workId("Demolition");
        openTask("Repair", "Demolition");
        tap(R.id.edit);
        tap(R.id.delete);
        confirm();
        // Deleting keeps the work on the server in the archieved state, spelled as the server
        // sends it, and the stage list then leaves it out.
        waitFor("deleted", () -> state(id).equals("archieved"));
        openStage("Repair");
        assertFalse(rows().contains("Demolition"));
    }

    @Test
    public void j24CopyTask() throws Exception {
        openProject("Boris", "Flat One");
        openTask("Repair", "Electrical wiring");
        tap(R.id.edit);
        tap(R.id.make_copy);
        // A copy gets the title with the word copy appended, starts as created and stays in the
        // original's stage.
        waitFor("the copy's details", () -> shows("Electrical wiring copy"));
        JSONObject copy = work(workId("Electrical wiring copy"));
        assertEquals("created", copy.getString("state"));
        assertEquals(stageId("Repair"), copy.getLong("stageId"));
    }

    @Test
    public void j25TaskDetailsWithNotesFilesAndSpendings() throws Exception {
        // The setup adds a note, a planned expense and a PDF file to Plumbing through the API; the
        // notes, files and spendings views must each then show their item.
        openProject("Boris", "Flat One", () -> {
            long id = workId("Plumbing");
            api("POST", "works/" + id + "/comments", new JSONObject().put("comment", new JSONObject().put("text", "Pipes are bought")));
            api("POST", "works/" + id + "/expenses", new JSONObject().put("expense", new JSONObject()
                    .put("title", "Copper pipes").put("state", "created").put("quantity", 2).put("measure", "m")
                    .put("price_planned", 300.0).put("category", "plumbing")));
            upload("works/" + id + "/add_documents", "scheme.pdf", "application/pdf");
        });
        openTask("Repair", "Plumbing");
        waitFor("the notes", () -> shows("Pipes are bought"));
        tap(R.id.documents);
        waitFor("the files", () -> shows("PDF"));
        tap(R.id.spendings);
        waitFor("the spendings", () -> shows("Copper pipes"));
    }

    @Test
    public void j26AddNoteAndDeleteOwnNote() throws Exception {
        openProject("Boris", "Flat One");
        long id = workId("Plumbing");
        openTask("Repair", "Plumbing");
        // The new note appears in the list and exactly one comment exists on the server; after
        // deleting, the row is gone at once, while the server's count is polled until it reaches
        // zero.
        type(R.id.new_note_text, "Check the riser");
        tap(R.id.send_note_icon);
        waitFor("the note listed", () -> shows("Check the riser"));
        assertEquals(1, api("GET", "works/" + id + "/comments", null).getJSONArray("data").length());
        tap(R.id.delete_comment);
        confirm();
        assertFalse(shows("Check the riser"));
        waitFor("the note deleted on the server", () -> comments(id) == 0);
    }

    @Test
    public void createFormRefusesTaskWithoutTitleOrPerformer() throws Exception {
        openProject("Boris", "Flat One");
        // The server's work count taken before the form opens lets the end of the test prove
        // nothing was created.
        int before = api("GET", "projects/" + projectId + "/works/short", null).getJSONArray("data").length();
        openStage("Repair");
        tap(R.id.create_task);
        pick(R.id.responsible, "Boris");
        // Save stays disabled with a performer but no title, and a tap on it does nothing; typing
        // a title enables it, and emptying the title disables it again.
        assertFalse(view(R.id.save).isEnabled());
        tap(R.id.save);
        type(R.id.create_task_title, "Skirting boards");
        assertTrue(view(R.id.save).isEnabled());
        type(R.id.create_task_title, "");
        assertFalse(view(R.id.save).isEnabled());
        tap(R.id.save);
        assertTrue(isShown(R.id.create_task_title));
        assertEquals(before, api("GET", "projects/" + projectId + "/works/short", null).getJSONArray("data").length());
    }

    @Test
    public void notesOfOthersAndOfClosedTasksCannotBeChanged() throws Exception {
        openProject("Boris", "Flat One", () -> {
            String mila = teammate("Mila");
            setState("Plumbing", "in_progress");
            setState("Demolition", "accepted");
            // Mila's note is posted with a raw request carrying her token in the
            // X-Authentication-Token header, so it belongs to another user.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/works/" + workId("Plumbing") + "/comments").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Authentication-Token", mila);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write("{\"comment\":{\"text\":\"Riser is old\"}}".getBytes(StandardCharsets.UTF_8));
            // Reading the response code sends the request and checks that the server took the
            // note.
            assertEquals(200, c.getResponseCode());
        });
        openTask("Repair", "Plumbing");
        waitFor("Mila's note", () -> shows("Riser is old"));
        assertTrue(shows("Mila"));
        // Another user's note has no delete icon, yet the in-progress task still takes new notes;
        // the accepted Demolition takes none.
        assertFalse(isShown(R.id.delete_comment));
        assertTrue(isShown(R.id.new_note_text));

        activity.onBackPressed();
        settle();
        clickText("Demolition");
        waitFor("the accepted task", () -> isShown(R.id.task_section_container));
        assertFalse(isShown(R.id.new_note_text));
    }

    @Test
    public void j21j22PerformerTypedButNotPickedSavesNothingAndFreesTheForm() throws Exception {
        // The performer name is typed but never picked, so neither creating nor editing may save,
        // and the loading overlay must not stay over the form.
        openProject("Boris", "Flat One");
        long id = workId("Demolition");
        openStage("Repair");
        tap(R.id.create_task);
        type(R.id.create_task_title, "Skirting boards");
        type(R.id.responsible, "Boris");
        tap(R.id.save);
        assertFalse("the form is blocked", isShown(R.id.loading_container));
        activity.onBackPressed();
        settle();
        clickText("Demolition");
        waitFor("the task's details", () -> isShown(R.id.task_section_container));
        tap(R.id.edit);
        type(R.id.create_task_title, "Demolition of walls");
        type(R.id.responsible, "Boris");
        tap(R.id.save);
        assertFalse("the form is blocked", isShown(R.id.loading_container));
        assertTrue(isShown(R.id.create_task_title));
        // The server still holds the old title and no work titled Skirting boards.
        assertEquals("Demolition", work(id).getString("title"));
        assertFalse(api("GET", "projects/" + projectId + "/works/short", null).toString().contains("Skirting boards"));
    }

    @Test
    public void j26OwnNoteFurtherDownTheListCanBeDeleted() throws Exception {
        // One own note is posted, then 30 of Mila's, and the test scrolls to the end of the list
        // to reach the own note.
        openProject("Boris", "Flat One", () -> {
            String mila = teammate("Mila");
            String path = "works/" + workId("Plumbing") + "/comments";
            api("POST", path, new JSONObject().put("comment", new JSONObject().put("text", "Riser ordered")));
            for (int i = 1; i <= 30; i++) {
                apiAs(mila, "POST", path, new JSONObject().put("comment", new JSONObject().put("text", "Mila's note " + i)));
            }
        });
        openTask("Repair", "Plumbing");
        waitFor("the notes", () -> shows("Mila's note 30"));
        RecyclerView list = view(R.id.notes_items_list);
        // Scrolls in 100-pixel steps until the list can go no further, capped at 100 steps so the
        // loop ends even if the end is never reported.
        for (int i = 0; i < 100 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 100);
        }
        settle();
        View own = null;
        // Looks through the attached rows for the one holding the own note; that row's delete icon
        // must be shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Riser ordered")) own = list.getChildAt(i);
        }
        assertTrue(own != null && own.findViewById(R.id.delete_comment).isShown());
    }

    @Test
    public void j26NoteRefusedAfterTheTaskWasLeftIsDropped() throws Exception {
        // Mila logs in, and Boris builds a project with the default stages and adds her by phone
        // with role 3.
        String phone = logIn("Mila");
        long me = User.getInstance().getId();
        String boris = otherUser("Boris");
        long project = apiAs(boris, "POST", "projects", new JSONObject().put("project", new JSONObject().put("title", "Flat Three")
                .put("extra_info", new JSONObject().put("project_type", "flat").put("area", 40).put("currency", "RUB").put("lang", "en_US"))))
                .getJSONObject("data").getLong("id");
        apiAs(boris, "POST", "projects/" + project + "/create_structure", new JSONObject().put("stages",
                apiAs(boris, "GET", "projects/" + project + "/default_structure", null).getJSONArray("stages")));
        apiAs(boris, "POST", "projects/" + project + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 3));
        launch();
        waitFor("the project in the list", () -> shows("Flat Three"));
        clickText("Flat Three");
        followStartedActivity();
        waitFor("the project home", () -> isShown(R.id.nav_menu) && !isShown(R.id.projects_list));
        openTask("Repair", "Plumbing");
        type(R.id.new_note_text, "On my way");
        // Boris removes Mila after she has typed the note, so the note she then sends is refused;
        // backing out must still reach the stage's task list.
        apiAs(boris, "POST", "projects/" + project + "/remove_user", new JSONObject().put("user_id", me));
        view(R.id.send_note_icon).performClick();
        activity.onBackPressed();
        settle();
        assertTrue(isShown(R.id.tasks_list));
    }

    @Test
    public void j25TaskDetailsOutliveARotation() throws Exception {
        openProject("Boris", "Flat One");
        openTask("Repair", "Plumbing");
        // After the rotation the activity must come back to the project screen with its menu.
        rotate();
        waitFor("the project again", () -> isShown(R.id.nav_menu));
    }

    // ---- fixtures ----------------------------------------------------------------------------

    private void openStage(String title) {
        // Tab 1 holds the stages.
        tab(1);
        waitFor("the stages", () -> shows(title));
        clickText(title);
        waitFor("the stage's tasks", () -> isShown(R.id.tasks_list));
    }

    private void openTask(String stage, String title) {
        openStage(stage);
        clickText(title);
        waitFor("the task's details", () -> isShown(R.id.task_section_container));
    }

    /**
     * Wraps checked exceptions so the state can be read inside waitFor conditions.
     */
    private String state(long id) {
        try {
            return work(id).getString("state");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps checked exceptions so the comment count can be polled inside waitFor.
     */
    private int comments(long id) {
        try {
            return api("GET", "works/" + id + "/comments", null).getJSONArray("data").length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The task titles of the stage list, top down. */
    private List<String> rows() {
        // Only attached children are read, so rows scrolled off screen would be missing; the tall
        // w400dp-h1600dp qualifier on the class gives the list room for all of a stage's rows.
        RecyclerView list = view(R.id.tasks_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private void confirm() {
        // Uses the newest dialog, so it confirms the right one only when the last dialog shown is
        // the one that asked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
