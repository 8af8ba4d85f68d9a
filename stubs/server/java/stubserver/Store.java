// Stand-in for the app's backend, written from the app's calls (ApiManager, ApiResponse, db/models):
// the in-memory state of the stand-in server and the JSON shapes the app parses.
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Json.obj;
import static stubserver.Json.set;

/** All state of the stand-in server. Every access happens under the lock StubServer holds. */
final class Store {

    /** A free account may own this many projects and have this many invites out at once. */
    static final int MAX_PROJECTS = 2;
    static final int MAX_INVITES = 5;

    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static final class User {
        long id;
        String phone = "", password = "", name = "", email = "", role = "", lang = "";
        boolean guest, confirmed;
        String smsCode, pendingPhone, resetCode, resetToken;
        JSONObject pendingRegistration;
    }

    static final class Session {
        long id, userId;
        String token, pushToken = "", platform = "";
    }

    static final class Project {
        long id, ownerId;
        String title = "", createdAt, lastEventAt;
        JSONObject extraInfo = new JSONObject();
        final Set<Long> deletedUserIds = new LinkedHashSet<>();
    }

    static final class Member {
        long id, projectId, userId, roleId, addedBy;
    }

    static final class Invite {
        long id, projectId, roleId, invitedBy;
        String phone;
    }

    static final class Stage {
        long id, projectId;
        String title = "", iconCode = "", type = "custom", description = "";
    }

    static final class Work {
        long id, stageId, authorId, performerId;
        String title = "", state = "created", dueDate = "", createdAt;
    }

    static final class Expense {
        long id, workId, authorId;
        String title = "", state = "created", createdAt, category = "", date = "", measure = "";
        double pricePlanned, priceActual, quantity;
    }

    static final class Doc {
        long id, workId, expenseId, authorId;
        String filename, contentType, createdAt, state = "active";
        byte[] bytes;
    }

    static final class Comment {
        long id, workId, authorId;
        String text = "", createdAt;
    }

    static final class Event {
        long id, projectId, entityId;
        String title, eventType, author, createdAt;
    }

    private long nextId = 1;
    private final Random random = new Random();
    final String baseUrl;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Long, Project> projects = new LinkedHashMap<>();
    final Map<Long, Member> members = new LinkedHashMap<>();
    final Map<Long, Invite> invites = new LinkedHashMap<>();
    final Map<Long, Stage> stages = new LinkedHashMap<>();
    final Map<Long, Work> works = new LinkedHashMap<>();
    final Map<Long, Expense> expenses = new LinkedHashMap<>();
    final Map<Long, Doc> docs = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    /** Last SMS code made for a phone (normalised). */
    final Map<String, String> lastCodes = new LinkedHashMap<>();
    /** "userId:projectId" for which pushes are on. */
    final Set<String> pushes = new LinkedHashSet<>();

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    long newId() {
        return nextId++;
    }

    static String now() {
        return TS.format(Instant.now());
    }

    static String normPhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[\\s\\-()]", "");
    }

    /** Makes a random 4-digit code "sent" to that phone; a run reads it through smsCode(phone). */
    String sendSms(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        lastCodes.put(normPhone(phone), code);
        return code;
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- lookups -------------------------------------------------------------------------------

    User confirmedUserByPhone(String phone) {
        String p = normPhone(phone);
        if (p.isEmpty()) return null;
        for (User u : users.values()) {
            if (u.confirmed && normPhone(u.phone).equals(p)) return u;
        }
        return null;
    }

    Session newSession(User u) {
        Session s = new Session();
        s.id = newId();
        s.userId = u.id;
        s.token = token();
        sessions.put(s.token, s);
        return s;
    }

    /** 404 for a missing project, 403 for someone who is not one of its members. */
    Project member(Project p, User u) {
        if (p == null) throw new StubServer.ApiError(404, "not found");
        if (membership(p.id, u.id) == null) throw new StubServer.ApiError(403, "access denied");
        return p;
    }

    Member membership(long projectId, long userId) {
        for (Member m : members.values()) {
            if (m.projectId == projectId && m.userId == userId) return m;
        }
        return null;
    }

    List<Member> membersOf(long projectId) {
        List<Member> res = new ArrayList<>();
        for (Member m : members.values()) if (m.projectId == projectId) res.add(m);
        return res;
    }

    List<Invite> invitesOf(long projectId) {
        List<Invite> res = new ArrayList<>();
        for (Invite i : invites.values()) if (i.projectId == projectId) res.add(i);
        return res;
    }

    Project projectOfStage(Stage s) {
        return projects.get(s.projectId);
    }

    Project projectOfWork(Work w) {
        Stage s = stages.get(w.stageId);
        return s == null ? null : projects.get(s.projectId);
    }

    Project projectOfExpense(Expense e) {
        Work w = works.get(e.workId);
        return w == null ? null : projectOfWork(w);
    }

    Project projectOfDoc(Doc d) {
        if (d.workId != 0) {
            Work w = works.get(d.workId);
            return w == null ? null : projectOfWork(w);
        }
        Expense e = expenses.get(d.expenseId);
        return e == null ? null : projectOfExpense(e);
    }

    List<Work> worksOfProject(long projectId) {
        List<Work> res = new ArrayList<>();
        for (Work w : works.values()) {
            Stage s = stages.get(w.stageId);
            if (s != null && s.projectId == projectId && !"archieved".equals(w.state)) res.add(w);
        }
        return res;
    }

    List<Expense> expensesOfProject(long projectId) {
        List<Expense> res = new ArrayList<>();
        for (Expense e : expenses.values()) {
            Project p = projectOfExpense(e);
            if (p != null && p.id == projectId) res.add(e);
        }
        return res;
    }

    // ---- limits --------------------------------------------------------------------------------

    int ownedProjects(User u) {
        int n = 0;
        for (Project p : projects.values()) if (p.ownerId == u.id) n++;
        return n;
    }

    /** Invites out: pending invites this user sent plus members this user added who are still in. */
    int invitesUsed(User u) {
        int n = 0;
        for (Invite i : invites.values()) if (i.invitedBy == u.id) n++;
        for (Member m : members.values()) if (m.addedBy == u.id) n++;
        return n;
    }

    // ---- events --------------------------------------------------------------------------------

    static String t(Project p, String ru, String en) {
        String lang = p.extraInfo.optString("lang");
        return lang.startsWith("ru") ? ru : en;
    }

    static String displayName(User u) {
        if (u == null) return "";
        return u.name.isEmpty() ? u.phone : u.name;
    }

    void event(Project p, User author, String type, long entityId, String title) {
        Event e = new Event();
        e.id = newId();
        e.projectId = p.id;
        e.entityId = entityId;
        e.eventType = type;
        e.title = title;
        e.author = displayName(author);
        e.createdAt = now();
        p.lastEventAt = e.createdAt;
        events.add(e);
    }

    /** A confirmed phone turns the invites sent to it into memberships. */
    void acceptInvites(User u) {
        String phone = normPhone(u.phone);
        for (Invite i : new ArrayList<>(invites.values())) {
            if (!normPhone(i.phone).equals(phone)) continue;
            invites.remove(i.id);
            Project p = projects.get(i.projectId);
            if (p == null || membership(p.id, u.id) != null) continue;
            addMember(p, u, i.roleId, i.invitedBy);
            event(p, u, "user_added", u.id, t(p, displayName(u) + " теперь в проекте",
                    displayName(u) + " joined the project"));
        }
    }

    Member addMember(Project p, User u, long roleId, long addedBy) {
        Member m = new Member();
        m.id = newId();
        m.projectId = p.id;
        m.userId = u.id;
        m.roleId = roleId;
        m.addedBy = addedBy;
        members.put(m.id, m);
        p.deletedUserIds.remove(u.id);
        return m;
    }

    // ---- JSON shapes ---------------------------------------------------------------------------

    static JSONObject res(long id, String type, JSONObject attributes) {
        return obj("id", id, "type", type, "attributes", attributes);
    }

    static JSONObject ref(long id, String type) {
        return obj("id", id, "type", type);
    }

    static JSONObject data(Object data) {
        return obj("data", data);
    }

    JSONObject userJson(User u, boolean self) {
        JSONObject a = obj("email", u.email, "username", u.name, "name", u.name, "phone", u.phone,
                "role", u.role);
        if (self) {
            set(a, "maxProjectsCount", MAX_PROJECTS);
            set(a, "projectsAvailableCount", Math.max(0, MAX_PROJECTS - ownedProjects(u)));
            set(a, "maxInvitesCount", MAX_INVITES);
            set(a, "invitesAvailableCount", Math.max(0, MAX_INVITES - invitesUsed(u)));
        }
        return res(u.id, "user", a);
    }

    /** The document login and SMS confirmation answer with. */
    JSONObject sessionJson(Session s, User u) {
        JSONObject o = res(s.id, "session", obj("token", s.token));
        set(o, "relationships", obj("user", data(ref(u.id, "user"))));
        return obj("data", o, "included", new JSONArray().put(userJson(u, true)));
    }

    static JSONObject inviteJson(Invite i) {
        return res(i.id, "invite", obj("phone", i.phone, "projectId", i.projectId, "roleId", i.roleId));
    }

    static JSONObject memberJson(Member m) {
        return res(m.id, "projectRole", obj("userId", m.userId, "roleId", m.roleId,
                "projectId", m.projectId, "state", "active"));
    }

    JSONObject projectJson(Project p) {
        JSONArray us = new JSONArray();
        for (Member m : membersOf(p.id)) us.put(ref(m.userId, "user"));
        JSONArray inv = new JSONArray();
        for (Invite i : invitesOf(p.id)) inv.put(ref(i.id, "invite"));
        JSONArray del = new JSONArray();
        for (long id : p.deletedUserIds) del.put(ref(id, "user"));
        JSONObject o = res(p.id, "project", obj("ownerId", p.ownerId, "title", p.title,
                "state", "active", "createdAt", p.createdAt, "lastEventAt", p.lastEventAt,
                "extraInfo", p.extraInfo));
        return set(o, "relationships", obj("users", data(us), "invites", data(inv),
                "deletedUsers", data(del)));
    }

    static JSONObject stageJson(Stage s) {
        return res(s.id, "stage", obj("projectId", s.projectId, "title", s.title,
                "icon_code", s.iconCode, "type", s.type, "description", s.description, "state", "active"));
    }

    String fileUrl(Doc d) {
        String name;
        try {
            name = java.net.URLEncoder.encode(d.filename, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            name = "file";
        }
        return baseUrl + "/files/" + d.id + "/" + name;
    }

    /** Embedded form, inside work and expense attributes: flat, snake_case. */
    JSONObject flatDocJson(Doc d) {
        return obj("id", d.id, "filename", d.filename, "size", (long) d.bytes.length,
                "author_id", d.authorId, "created_at", d.createdAt, "preview_url", fileUrl(d),
                "url", fileUrl(d), "state", d.state, "content_type", d.contentType,
                "task_id", d.workId, "expense_id", d.expenseId);
    }

    /** Top-level form: JSON:API, camelCase. */
    JSONObject docJson(Doc d) {
        return res(d.id, "document", obj("filename", d.filename, "size", (long) d.bytes.length,
                "authorId", d.authorId, "createdAt", d.createdAt, "url", fileUrl(d), "state", d.state,
                "contentType", d.contentType, "workId", d.workId, "expenseId", d.expenseId));
    }

    JSONObject workJson(Work w) {
        JSONArray ds = new JSONArray();
        for (Doc d : docs.values()) if (d.workId == w.id) ds.put(flatDocJson(d));
        return res(w.id, "work", obj("stageId", w.stageId, "title", w.title, "state", w.state,
                "authorId", w.authorId, "performerId", w.performerId, "dueDate", w.dueDate,
                "createdAt", w.createdAt, "documents", ds));
    }

    JSONObject expenseJson(Expense e) {
        JSONArray ds = new JSONArray();
        boolean attached = false;
        for (Doc d : docs.values()) {
            if (d.expenseId == e.id) {
                ds.put(flatDocJson(d));
                attached |= "active".equals(d.state);
            }
        }
        return res(e.id, "expense", obj("workId", e.workId, "title", e.title, "authorId", e.authorId,
                "state", e.state, "pricePlanned", e.pricePlanned, "priceActual", e.priceActual,
                "createdAt", e.createdAt, "category", e.category, "date", e.date,
                "quantity", e.quantity, "measure", e.measure, "hasAttachments", attached,
                "documents", ds));
    }

    static JSONObject commentJson(Comment c) {
        return res(c.id, "comment", obj("workId", c.workId, "authorId", c.authorId, "text", c.text,
                "createdAt", c.createdAt));
    }

    static JSONObject eventJson(Event e) {
        return res(e.id, "event", obj("title", e.title, "eventType", e.eventType, "author", e.author,
                "entityId", e.entityId, "createdAt", e.createdAt, "projectId", e.projectId));
    }
}
