// Stand-in for the app's backend, written from the app's calls (ApiManager, ApiResponse, ReTask, ReExpense,
// ReFile, ReNote, ReEvent): works, comments, expenses, documents with their uploads, and events.
package stubserver;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Route;

import static stubserver.Json.text;

/**
 * Serves the work, comment, expense, document and event routes by adding handlers to the given
 * map, keyed by HTTP method and a path in which # marks a numeric id. Most handlers find the
 * record in the shared Store, throw a 404 ApiError when it is missing, and check through
 * Store.member that the caller belongs to the record's project. Handlers that change data then
 * update the Store's maps and usually record a two-language event with s.event. Each reply wraps
 * its JSON in Store.data, and the event lists walk the stored events backwards so the newest come
 * first.
 */
final class TaskRoutes {
    private static final List<String> WORK_STATES = Arrays.asList(
            "created", "in_progress", "completed", "declined", "accepted", "canceled", "archieved");
    private static final List<String> EXPENSE_STATES = Arrays.asList("created", "completed", "archieved");

    private final Store s;

    TaskRoutes(Store store) {
        this.s = store;
    }

    void register(Map<String, Route> m) {
        m.put("GET stages/#/works", this::stageWorks);
        m.put("POST stages/#/works", this::createWork);
        m.put("GET projects/#/works/short", r -> {
            Store.Project p = s.member(s.projects.get(r.id(0)), r.user);
            JSONArray arr = new JSONArray();
            for (Store.Work w : s.worksOfProject(p.id)) arr.put(s.workJson(w));
            return Resp.json(Store.data(arr));
        });
        m.put("GET works/#", r -> Resp.json(Store.data(s.workJson(work(r, r.id(0))))));
        m.put("PUT works/#", this::updateWork);
        m.put("GET works/#/comments", this::comments);
        m.put("POST works/#/comments", this::createComment);
        m.put("DELETE comments/#", this::deleteComment);
        m.put("GET works/#/expenses", r -> {
            Store.Work w = work(r, r.id(0));
            JSONArray arr = new JSONArray();
            for (Store.Expense e : s.expenses.values()) if (e.workId == w.id) arr.put(s.expenseJson(e));
            return Resp.json(Store.data(arr));
        });
        m.put("POST works/#/expenses", this::createExpense);
        m.put("GET expenses/#", r -> Resp.json(Store.data(s.expenseJson(expense(r, r.id(0))))));
        m.put("PUT expenses/#", this::updateExpense);
        m.put("GET projects/#/expenses/short", r -> {
            Store.Project p = s.member(s.projects.get(r.id(0)), r.user);
            JSONArray arr = new JSONArray();
            for (Store.Expense e : s.expensesOfProject(p.id)) arr.put(s.expenseJson(e));
            return Resp.json(Store.data(arr));
        });
        m.put("POST works/#/add_documents", r -> upload(r, work(r, r.id(0)), null));
        m.put("POST expenses/#/add_documents", r -> upload(r, null, expense(r, r.id(0))));
        m.put("GET projects/#/documents", r -> {
            Store.Project p = s.member(s.projects.get(r.id(0)), r.user);
            JSONArray arr = new JSONArray();
            for (Store.Doc d : s.docs.values()) if (s.projectOfDoc(d) == p) arr.put(s.docJson(d));
            return Resp.json(Store.data(arr));
        });
        m.put("GET documents/#", r -> Resp.json(Store.data(s.docJson(doc(r)))));
        m.put("PUT documents/#", this::updateDoc);
        m.put("GET projects/#/events", r -> events(r, s.member(s.projects.get(r.id(0)), r.user)));
        m.put("GET events", r -> events(r, null));
    }

    // ---- lookups with the member check ---------------------------------------------------------

    private Store.Work work(Req r, long id) {
        Store.Work w = s.works.get(id);
        if (w == null) throw new ApiError(404, "not found");
        s.member(s.projectOfWork(w), r.user);
        return w;
    }

    private Store.Expense expense(Req r, long id) {
        Store.Expense e = s.expenses.get(id);
        if (e == null) throw new ApiError(404, "not found");
        s.member(s.projectOfExpense(e), r.user);
        return e;
    }

    private Store.Doc doc(Req r) {
        Store.Doc d = s.docs.get(r.id(0));
        if (d == null) throw new ApiError(404, "not found");
        s.member(s.projectOfDoc(d), r.user);
        return d;
    }

    private static String q(String title) {
        return "«" + title + "»";
    }

    // ---- works ---------------------------------------------------------------------------------

    /** PROJECT_STAGE_WORKS_REQUEST: the stage's works, without deleted ones. */
    private Resp stageWorks(Req r) {
        Store.Stage st = s.stages.get(r.id(0));
        if (st == null) throw new ApiError(404, "not found");
        s.member(s.projectOfStage(st), r.user);
        JSONArray arr = new JSONArray();
        for (Store.Work w : s.works.values()) {
            if (w.stageId == st.id && !"archieved".equals(w.state)) arr.put(s.workJson(w));
        }
        return Resp.json(Store.data(arr));
    }

    /** CREATE_TASK_REQUEST: {"work":{title, state, performer_id, due_date}} */
    private Resp createWork(Req r) {
        Store.Stage st = s.stages.get(r.id(0));
        if (st == null) throw new ApiError(404, "not found");
        Store.Project p = s.member(s.projectOfStage(st), r.user);
        JSONObject b = r.body.optJSONObject("work");
        if (b == null) b = new JSONObject();
        Store.Work w = new Store.Work();
        w.id = s.newId();
        w.stageId = st.id;
        w.authorId = r.user.id;
        w.createdAt = Store.now();
        w.title = text(b, "title");
        if (!text(b, "state").isEmpty()) w.state = state(text(b, "state"), WORK_STATES);
        w.performerId = b.optLong("performer_id");
        w.dueDate = text(b, "due_date");
        s.works.put(w.id, w);
        Store.User performer = s.users.get(w.performerId);
        if (performer != null) {
            s.event(p, r.user, "work_assigned", w.id, Store.t(p,
                    "Новая задача " + q(w.title) + " для " + Store.displayName(performer),
                    "New task " + q(w.title) + " for " + Store.displayName(performer)));
        } else {
            s.event(p, r.user, "work_changed", w.id, Store.t(p, "Новая задача " + q(w.title), "New task " + q(w.title)));
        }
        return Resp.json(Store.data(s.workJson(w)));
    }

    private static String state(String state, List<String> allowed) {
        if (!allowed.contains(state)) throw new ApiError(422, "unknown state");
        return state;
    }

    private static String stateWords(Store.Project p, String state) {
        String[] ru = {"новая", "в работе", "выполнена", "не принята", "принята", "отменена", "удалена"};
        int i = WORK_STATES.indexOf(state);
        return Store.t(p, i < 0 ? state : ru[i], state.replace('_', ' '));
    }

    /**
     * UPDATE_TASK: {"work":{title, state, [performer_id], [due_date], author_id}}. The app always sends the
     * whole task, leaving out performer_id when there is none and due_date when empty, so a missing
     * key clears that field. The author stays who created the work.
     */
    private Resp updateWork(Req r) {
        Store.Work w = work(r, r.id(0));
        Store.Project p = s.projectOfWork(w);
        JSONObject b = r.body.optJSONObject("work");
        if (b == null) throw new ApiError(422, "work is missing");
        String oldState = w.state, oldTitle = w.title, oldDue = w.dueDate;
        long oldPerformer = w.performerId;
        if (Json.str(b, "title") != null) w.title = text(b, "title");
        if (!text(b, "state").isEmpty()) w.state = state(text(b, "state"), WORK_STATES);
        w.performerId = b.optLong("performer_id");
        w.dueDate = text(b, "due_date");
        Store.User performer = s.users.get(w.performerId);
        if (!w.state.equals(oldState)) {
            if (!w.state.equals("archieved")) {
                s.event(p, r.user, "changed_work_state", w.id, Store.t(p,
                        "Задача " + q(w.title) + ": " + stateWords(p, w.state),
                        "Task " + q(w.title) + ": " + stateWords(p, w.state)));
            }
        } else if (w.performerId != oldPerformer && performer != null) {
            s.event(p, r.user, "work_assigned", w.id, Store.t(p,
                    "Задача " + q(w.title) + " назначена: " + Store.displayName(performer),
                    "Task " + q(w.title) + " assigned to " + Store.displayName(performer)));
        } else if (!w.title.equals(oldTitle) || !w.dueDate.equals(oldDue) || w.performerId != oldPerformer) {
            s.event(p, r.user, "work_changed", w.id, Store.t(p,
                    "Задача " + q(w.title) + " изменена", "Task " + q(w.title) + " changed"));
        }
        return Resp.json(Store.data(s.workJson(w)));
    }

    // ---- comments ------------------------------------------------------------------------------

    /** NOTES_REQUEST: newest first. */
    private Resp comments(Req r) {
        Store.Work w = work(r, r.id(0));
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : s.comments.values()) if (c.workId == w.id) list.add(c);
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (Store.Comment c : list) arr.put(Store.commentJson(c));
        return Resp.json(Store.data(arr));
    }

    /** CREATE_NOTE_REQUEST: {"comment":{text}} */
    private Resp createComment(Req r) {
        Store.Work w = work(r, r.id(0));
        Store.Project p = s.projectOfWork(w);
        Store.Comment c = new Store.Comment();
        c.id = s.newId();
        c.workId = w.id;
        c.authorId = r.user.id;
        c.text = text(r.body.optJSONObject("comment"), "text");
        c.createdAt = Store.now();
        s.comments.put(c.id, c);
        s.event(p, r.user, "new_comment_work", w.id, Store.t(p,
                "Комментарий к задаче " + q(w.title), "Comment on task " + q(w.title)));
        return Resp.json(Store.data(Store.commentJson(c)));
    }

    /** DELETE_COMMENT: no body. */
    private Resp deleteComment(Req r) {
        Store.Comment c = s.comments.get(r.id(0));
        if (c == null) throw new ApiError(404, "not found");
        Store.Work w = work(r, c.workId);
        Store.Project p = s.projectOfWork(w);
        s.comments.remove(c.id);
        s.event(p, r.user, "comment_removed", w.id, Store.t(p,
                "Комментарий к задаче " + q(w.title) + " удалён", "Comment on task " + q(w.title) + " removed"));
        return Resp.json(Store.data(Store.ref(c.id, "comment")));
    }

    // ---- expenses ------------------------------------------------------------------------------

    /** CREATE_EXPENSE: {"expense":{title, category, state, quantity, measure, price_planned, [price_actual], date}} */
    private Resp createExpense(Req r) {
        Store.Work w = work(r, r.id(0));
        Store.Project p = s.projectOfWork(w);
        JSONObject b = r.body.optJSONObject("expense");
        if (b == null) b = new JSONObject();
        Store.Expense e = new Store.Expense();
        e.id = s.newId();
        e.workId = w.id;
        e.authorId = r.user.id;
        e.createdAt = Store.now();
        apply(e, b);
        s.expenses.put(e.id, e);
        s.event(p, r.user, "new_expense", e.id, Store.t(p, "Новый расход " + q(e.title), "New expense " + q(e.title)));
        return Resp.json(Store.data(s.expenseJson(e)));
    }

    /** Only the keys present change: the edit form leaves some out, completing and deleting send a few. */
    private static void apply(Store.Expense e, JSONObject b) {
        if (Json.str(b, "title") != null) e.title = text(b, "title");
        if (!text(b, "state").isEmpty()) e.state = state(text(b, "state"), EXPENSE_STATES);
        if (Json.str(b, "category") != null) e.category = text(b, "category");
        if (Json.str(b, "quantity") != null) e.quantity = Json.num(b, "quantity");
        if (Json.str(b, "measure") != null) e.measure = text(b, "measure");
        if (Json.str(b, "price_planned") != null) e.pricePlanned = Json.num(b, "price_planned");
        if (Json.str(b, "price_actual") != null) e.priceActual = Json.num(b, "price_actual");
        if (Json.str(b, "date") != null) e.date = text(b, "date");
    }

    /** DELETE_EXPENSE = state "archieved", UPDATE_EXPENSE = edit and "bought". */
    private Resp updateExpense(Req r) {
        Store.Expense e = expense(r, r.id(0));
        Store.Project p = s.projectOfExpense(e);
        JSONObject b = r.body.optJSONObject("expense");
        if (b == null) throw new ApiError(422, "expense is missing");
        String oldState = e.state;
        apply(e, b);
        if (!e.state.equals(oldState)) {
            String words = e.state.equals("completed") ? Store.t(p, "куплено", "bought")
                    : e.state.equals("archieved") ? Store.t(p, "удалён", "deleted") : Store.t(p, "запланирован", "planned");
            s.event(p, r.user, "changed_expense_state", e.id, Store.t(p, "Расход ", "Expense ") + q(e.title) + ": " + words);
        } else {
            s.event(p, r.user, "expense_changed", e.id, Store.t(p,
                    "Расход " + q(e.title) + " изменён", "Expense " + q(e.title) + " changed"));
        }
        return Resp.json(Store.data(s.expenseJson(e)));
    }

    // ---- documents -----------------------------------------------------------------------------

    /**
     * UPLOAD_TASK_FILE / UPLOAD_EXPENSE_FILE: multipart, one part "documents[]" -> {"data": work | expense}
     * with the new document.
     */
    private Resp upload(Req r, Store.Work w, Store.Expense e) {
        if (r.contentType == null || !r.contentType.toLowerCase().startsWith("multipart/")) {
            throw new ApiError(422, "multipart/form-data expected");
        }
        Multipart.Part file = null;
        for (Multipart.Part part : Multipart.parse(r.raw, r.contentType)) {
            if (part.name.equals("documents[]") || (file == null && part.filename != null)) file = part;
        }
        if (file == null) throw new ApiError(422, "no documents");
        Store.Doc d = new Store.Doc();
        d.id = s.newId();
        d.workId = w != null ? w.id : 0;
        d.expenseId = e != null ? e.id : 0;
        d.authorId = r.user.id;
        d.createdAt = Store.now();
        d.filename = Multipart.cleanName(file.filename);
        d.bytes = file.data;
        d.contentType = file.contentType;
        if (d.contentType == null || d.contentType.isEmpty()) d.contentType = URLConnection.guessContentTypeFromName(d.filename);
        if (d.contentType == null) d.contentType = "application/octet-stream";
        s.docs.put(d.id, d);
        Store.Project p = s.projectOfDoc(d);
        if (w != null) {
            s.event(p, r.user, "added_documents_work", d.id, Store.t(p,
                    "Файл " + q(d.filename) + " добавлен к задаче " + q(w.title),
                    "File " + q(d.filename) + " added to task " + q(w.title)));
            return Resp.json(Store.data(s.workJson(w)));
        }
        s.event(p, r.user, "added_documents_expense", d.id, Store.t(p,
                "Файл " + q(d.filename) + " добавлен к расходу " + q(e.title),
                "File " + q(d.filename) + " added to expense " + q(e.title)));
        return Resp.json(Store.data(s.expenseJson(e)));
    }

    /** DELETE_FILE: {"document":{"state":"archieved"}} */
    private Resp updateDoc(Req r) {
        Store.Doc d = doc(r);
        JSONObject b = r.body.optJSONObject("document");
        String state = text(b, "state");
        if (!state.isEmpty() && !state.equals(d.state)) {
            d.state = state(state, Arrays.asList("active", "archieved"));
            Store.Project p = s.projectOfDoc(d);
            s.event(p, r.user, "changed_document_state", d.id, d.state.equals("archieved")
                    ? Store.t(p, "Файл " + q(d.filename) + " удалён", "File " + q(d.filename) + " deleted")
                    : Store.t(p, "Файл " + q(d.filename) + " восстановлен", "File " + q(d.filename) + " restored"));
        }
        return Resp.json(Store.data(s.docJson(d)));
    }

    // ---- events --------------------------------------------------------------------------------

    /** GET_EVENTS_FOR_PROJECTS: one project's events, GET_EVENTS: those of all the caller's projects; newest first. */
    private Resp events(Req r, Store.Project only) {
        JSONArray arr = new JSONArray();
        for (int i = s.events.size() - 1; i >= 0; i--) {
            Store.Event e = s.events.get(i);
            if (only != null ? e.projectId == only.id : s.membership(e.projectId, r.user.id) != null) {
                arr.put(Store.eventJson(e));
            }
        }
        return Resp.json(Store.data(arr));
    }
}
