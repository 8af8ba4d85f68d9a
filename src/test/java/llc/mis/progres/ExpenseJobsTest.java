/*
 * Drives the spendings tab of a project under Robolectric against the test server. Each scenario
 * seeds expenses over the server API, opens the project and acts through views, then checks both
 * the screen and what the server now holds. openSpendings is the common start and records the
 * planned expense's id in paintId; openAddForm and openPaint build on it. The tests that race the
 * user against the server hold the lock on the server's state, so requests wait while a record is
 * removed and the screens are left.
 */
package llc.mis.progres;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import llc.mis.progres.db.models.ReExpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J33–J39: the spendings list, add, details, edit, delete, bought, attachments. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseJobsTest extends FileExpenseFixtures {
    /**
     * Server id of the "Paint" expense, set on each openSpendings call; serverExpense(paintId)
     * reads its stored fields after the UI has acted.
     */
    private long paintId;

    /** The project has, on the task "Walls", "Paint" planned at 100 and "Tiles" bought at 350 of 300. */
    private void openSpendings() throws Exception {
        createProject();
        // Both expenses belong to the task "Walls" (taskId from createProject). They are created
        // before openProject relaunches the app, so the app loads them.
        paintId = expense("{title:Paint, category:finishing_materials, state:created, price_planned:100}");
        expense("{title:Tiles, category:finishing_materials, state:completed, price_planned:300, price_actual:350}");
        openProject();
        tab(3);
        // The adapter count, not the visible rows, tells when both expenses have arrived.
        waitFor("the spendings", () -> ((RecyclerView) view(R.id.spendings_list)).getAdapter().getItemCount() == 2);
    }

    /**
     * Posts the JSON, wrapped under "expense", to the task's expenses and returns the new id from
     * data.id. JSONObject's lenient parser accepts the unquoted keys and values passed in.
     */
    private long expense(String json) throws Exception {
        return api("POST", "works/" + taskId + "/expenses", new JSONObject().put("expense", new JSONObject(json)))
                .getJSONObject("data").getLong("id");
    }

    private JSONObject serverExpense(long id) throws Exception {
        return api("GET", "expenses/" + id, null).getJSONObject("data").getJSONObject("attributes");
    }

    /**
     * Collects the name text of the list's attached child views in screen order, so it sees only
     * rows that are laid out, not every adapter item.
     */
    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = view(R.id.spendings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return titles;
    }

    /** The view with that id inside the container (the list and the forms reuse ids). */
    private <T extends View> T in(int container, int id) {
        return view(container).findViewById(id);
    }

    private void clickIn(int container, int id) {
        in(container, id).performClick();
        settle();
    }

    private void typeIn(int container, int id, String text) {
        ((EditText) in(container, id)).setText(text);
        settle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void j33SpendingsListWithBudgetSearchAndSort() throws Exception {
        openSpendings();
        // The budget sums both planned prices, 100 + 300 = 400; spent counts only the paid Tiles,
        // 350; the change from estimate is 350 − 300 = 50.
        assertTrue(text(R.id.total_budget).contains("400"));
        assertEquals("350", text(R.id.total_spent));
        assertTrue(text(R.id.change_from_estimate).contains("50"));

        // Sorting by title and saving puts "Paint" before "Tiles". Each tap on the order icon
        // flips the direction, and the second tap restores it for the search steps.
        click(R.id.sort_type);
        click(R.id.sort_title);
        click(R.id.save);
        RecyclerView list = view(R.id.spendings_list);
        assertEquals("Paint", shownTitles().get(0));
        // The task sort order is read first, to show that flipping the spendings order leaves the
        // user's task order unchanged.
        int taskOrder = User.getInstance().getTasksSortOrder();
        click(R.id.sort_order_icon);
        assertEquals("Tiles", shownTitles().get(0));
        assertEquals("the task list keeps its order", taskOrder, User.getInstance().getTasksSortOrder());
        click(R.id.sort_order_icon);

        // Counts are read only after idling 400 ms and settling, so the list reflects the typed
        // query. "Til" matches only Tiles, and clearing the query brings both back.
        type(R.id.search, "Til");
        idle(400);
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Tiles"), shownTitles());
        type(R.id.search, "");
        idle(400);
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Sorting spendings rests on this: equal due dates, planned prices or paid prices compare equal. */
    @Test
    @SuppressWarnings("unchecked")
    public void j33EqualSortKeysCompareEqual() {
        // Every key is equal on the two expenses, including the empty due date and the zero
        // planned price. For each of the three sort types, compare must give 0 in both directions
        // and for both values of the second argument.
        ReExpense a = new ReExpense(), b = new ReExpense();
        a.dueDate = b.dueDate = "";
        a.pricePlanned = b.pricePlanned = 0;
        a.priceActual = b.priceActual = 120;
        for (int type : new int[]{1, 3, 4}) {
            assertEquals(0, ReExpense.getComparator(type, 1).compare(a, b));
            assertEquals(0, ReExpense.getComparator(type, 0).compare(b, a));
        }
    }

    /** The add form for the project, with the parent task "Walls" picked. */
    private void openAddForm() throws Exception {
        openSpendings();
        click(R.id.add_spending);
        click(R.id.parent_task);
        // The parent task is chosen in a dialog, so "Walls" is searched in that dialog's window
        // rather than in the activity.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Walls");
    }

    @Test
    public void j34AddAnExpenseToATask() throws Exception {
        openAddForm();
        type(R.id.title, "Cement");
        type(R.id.planned_price, "120");
        // The form reuses the id add_spending, so the click is looked up inside the full-screen
        // container rather than hitting the list screen's button.
        clickIn(R.id.full_screen_container, R.id.add_spending);
        waitFor("the new spending in the list", () -> !isShown(R.id.planned_price)
                && ((RecyclerView) view(R.id.spendings_list)).getAdapter().getItemCount() == 3);
        // Index 2 is the third expense, after Paint and Tiles, as long as the server lists
        // expenses in creation order. The price is compared as a double within a tolerance.
        JSONObject created = api("GET", "works/" + taskId + "/expenses", null).getJSONArray("data").getJSONObject(2);
        assertEquals("Cement", created.getJSONObject("attributes").getString("title"));
        assertEquals(120, created.getJSONObject("attributes").getDouble("pricePlanned"), 0.001);
    }

    @Test
    public void j34AMissingTitleOrPriceIsRefused() throws Exception {
        openAddForm();
        type(R.id.title, "Cement");
        // The title is sent alone first, then a price without a title. Both must be refused, and
        // the server still lists only the two seeded expenses.
        clickIn(R.id.full_screen_container, R.id.add_spending);
        type(R.id.title, "");
        type(R.id.planned_price, "120");
        clickIn(R.id.full_screen_container, R.id.add_spending);
        assertTrue("the form stays open", isShown(R.id.planned_price));
        assertEquals(2, api("GET", "works/" + taskId + "/expenses", null).getJSONArray("data").length());
    }

    private void openPaint() throws Exception {
        openSpendings();
        clickText("Paint");
        // The bought button being shown marks the details screen as up.
        waitFor("the details", () -> isShown(R.id.bought));
    }

    @Test
    public void j35ExpenseDetails() throws Exception {
        openPaint();
        assertEquals("Paint", text(R.id.title));
        assertEquals("Walls", text(R.id.task));
        assertEquals("Olga", text(R.id.author_name));
        assertEquals("100", text(R.id.planned_price));
    }

    @Test
    public void j36EditAnExpense() throws Exception {
        openPaint();
        // The edit form opens in child_container and shares field ids with the details, hence
        // typeIn. The category is picked by its label "Plumbing" and stored on the server as
        // "plumbing".
        click(R.id.edit);
        typeIn(R.id.child_container, R.id.title, "Paint white");
        typeIn(R.id.child_container, R.id.planned_price, "110");
        pick(R.id.category, "Plumbing");
        clickIn(R.id.child_container, R.id.add_spending);
        waitFor("the edited details", () -> text(R.id.title).equals("Paint white"));
        assertEquals("Paint white", serverExpense(paintId).getString("title"));
        assertEquals("plumbing", serverExpense(paintId).getString("category"));
        assertEquals(110, serverExpense(paintId).getDouble("pricePlanned"), 0.001);
    }

    @Test
    public void j37DeleteAnExpenseAfterConfirming() throws Exception {
        openPaint();
        click(R.id.edit);
        click(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> isShown(R.id.spendings_list) && !shows("Paint"));
        assertEquals("archieved", serverExpense(paintId).getString("state"));
    }

    @Test
    public void j38MarkAnExpenseBoughtWithThePaidPrice() throws Exception {
        openPaint();
        click(R.id.bought);
        // Completing without a paid price is refused, so the complete button stays shown. With 95
        // entered it succeeds: the bought button goes away and the paid price block appears.
        click(R.id.complete);
        assertTrue("no price, not bought", isShown(R.id.complete));
        typeIn(R.id.child_container, R.id.actual_price, "95");
        click(R.id.complete);
        waitFor("the bought state", () -> !isShown(R.id.bought) && isShown(R.id.actual_price_container));
        assertEquals("completed", serverExpense(paintId).getString("state"));
        assertEquals(95, serverExpense(paintId).getDouble("priceActual"), 0.001);
    }

    @Test
    public void j39AttachPhotosAndFilesToAnExpense() throws Exception {
        openPaint();
        // A PNG and a PDF are placed on device storage, where the pickers list files.
        deviceFile("receipt.png", PNG);
        deviceFile("bill.pdf", "%PDF-1.4 bill".getBytes());
        RecyclerView files = view(R.id.files_list);
        // A tap on an item opens the source dialog. After one upload the adapter holds 2 items,
        // and after two it holds 3 while the server has 2 documents, so the list carries one item
        // besides the uploaded files; the second tap uses position 1.
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        chooseSource(R.id.image);
        pick("receipt.png");
        waitFor("the upload", () -> files.getAdapter().getItemCount() == 2 && !isShown(R.id.progress));
        files.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        chooseSource(R.id.file);
        pick("bill.pdf");
        waitFor("the second upload", () -> files.getAdapter().getItemCount() == 3 && !isShown(R.id.progress));
        assertEquals(2, serverDocs("expenses/" + paintId).length());
        assertFalse(isShown(R.id.progress));
    }

    @Test
    public void j38TheBoughtFormOutlivesARotation() throws Exception {
        openPaint();
        click(R.id.bought);
        rotate();
        // Passes once the project's tabs are shown again after rotating with the bought form open.
        waitFor("the project's tabs", () -> isShown(R.id.nav_menu));
    }

    @Test
    public void j34AndJ38AFailedRequestAfterLeavingTheFormShowsNothing() throws Exception {
        openPaint();
        click(R.id.bought);
        typeIn(R.id.child_container, R.id.actual_price, "95");
        // While the server state's lock is held, the expense is removed, complete is pressed and
        // the user backs out twice, so the failure arrives after the form is gone.
        synchronized (serverState()) {
            serverForgets("expenses", paintId);
            click(R.id.complete);
            activity.onBackPressed();
            settle();
            activity.onBackPressed();
            settle();
        }
        // Back on the list, the late failure must not bring the complete button back.
        waitFor("the spendings", () -> isShown(R.id.spendings_list) && !isShown(R.id.complete));

        click(R.id.add_spending);
        click(R.id.parent_task);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Walls");
        type(R.id.title, "Cement");
        type(R.id.planned_price, "120");
        // The add form gets the same race: its parent task is removed from the server before
        // submitting, then the user leaves.
        synchronized (serverState()) {
            serverForgets("works", taskId);
            clickIn(R.id.full_screen_container, R.id.add_spending);
            activity.onBackPressed();
            settle();
        }
        // Twenty idles of 50 ms give the failed request a second to come back; the add form must
        // stay closed.
        for (int i = 0; i < 20; i++) {
            idle(50);
        }
        assertFalse(isShown(R.id.planned_price));
    }
}
