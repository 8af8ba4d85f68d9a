// Stand-in for the app's backend, written from the app's calls (ApiManager, ApiResponse, ProjectLoader,
// ReProject, CreateProjectFlow): projects, their team (members, invites, roles), stages, the default
// and created structure, and push switches.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Route;

import static stubserver.Json.obj;
import static stubserver.Json.text;

final class ProjectRoutes {
    private final Store s;

    ProjectRoutes(Store store) {
        this.s = store;
    }

    void register(Map<String, Route> m) {
        m.put("GET projects/short", this::list);
        m.put("POST projects", this::create);
        m.put("PUT projects/#", this::update);
        m.put("GET projects/#/stages", this::stages);
        m.put("GET projects/#/default_structure", r -> {
            String lang = project(r).extraInfo.optString("lang");
            return Resp.json(Catalog.defaultStructure((lang.isEmpty() ? r.user.lang : lang).startsWith("ru")));
        });
        m.put("POST projects/#/create_structure", this::createStructure);
        m.put("GET projects/#/roles", this::team);
        m.put("POST projects/#/add_user", this::addUser);
        m.put("POST projects/#/remove_user", this::removeUser);
        m.put("POST projects/#/remove_invite", this::removeInvite);
        m.put("POST projects/#/enable_pushes", r -> pushes(r, true));
        m.put("POST projects/#/disable_pushes", r -> pushes(r, false));
    }

    /** The project of the first path id; the caller must be one of its members. */
    private Store.Project project(Req r) {
        return s.member(s.projects.get(r.id(0)), r.user);
    }

    /** PROJECTS_REQUEST: data: the caller's projects; included: their users, invites and memberships (projectRole). */
    private Resp list(Req r) {
        JSONArray data = new JSONArray();
        Map<Long, Store.User> users = new LinkedHashMap<>();
        JSONArray rest = new JSONArray();
        for (Store.Project p : s.projects.values()) {
            if (s.membership(p.id, r.user.id) == null) continue;
            data.put(s.projectJson(p));
            for (Store.Member mb : s.membersOf(p.id)) {
                users.put(mb.userId, s.users.get(mb.userId));
                rest.put(Store.memberJson(mb));
            }
            for (long id : p.deletedUserIds) users.put(id, s.users.get(id));
            for (Store.Invite i : s.invitesOf(p.id)) rest.put(Store.inviteJson(i));
        }
        JSONArray included = new JSONArray();
        for (Store.User u : users.values()) if (u != null) included.put(s.userJson(u, false));
        for (int i = 0; i < rest.length(); i++) included.put(rest.opt(i));
        return Resp.json(obj("data", data, "included", included));
    }

    /** CREATE_PROJECT_REQUEST: {"project":{title, extra_info}}; the creator becomes its owner member. */
    private Resp create(Req r) {
        if (s.ownedProjects(r.user) >= Store.MAX_PROJECTS) throw new ApiError(422, "limit exceeded");
        JSONObject b = r.body.optJSONObject("project");
        Store.Project p = new Store.Project();
        p.id = s.newId();
        p.ownerId = r.user.id;
        p.createdAt = p.lastEventAt = Store.now();
        apply(p, b);
        s.projects.put(p.id, p);
        s.addMember(p, r.user, Catalog.OWNER, 0);
        return Resp.json(Store.data(s.projectJson(p)));
    }

    private static void apply(Store.Project p, JSONObject b) {
        if (b == null) return;
        if (Json.str(b, "title") != null) p.title = text(b, "title");
        if (b.optJSONObject("extra_info") != null) p.extraInfo = Json.copy(b.optJSONObject("extra_info"));
    }

    /** UPDATE_PROJECT_REQUEST: same body as CREATE_PROJECT_REQUEST. */
    private Resp update(Req r) {
        Store.Project p = project(r);
        apply(p, r.body.optJSONObject("project"));
        s.event(p, r.user, "project_changed", p.id,
                Store.t(p, "Параметры проекта изменены", "Project parameters changed"));
        return Resp.json(Store.data(s.projectJson(p)));
    }

    /** PROJECT_STAGE_REQUEST */
    private Resp stages(Req r) {
        Store.Project p = project(r);
        JSONArray arr = new JSONArray();
        for (Store.Stage st : s.stages.values()) if (st.projectId == p.id) arr.put(Store.stageJson(st));
        return Resp.json(Store.data(arr));
    }

    /** CONFIRM_PROJECT_PLAN: {"stages":[{title, description, icon_type, type, works:[{title}]}]} -> stages and works. */
    private Resp createStructure(Req r) {
        Store.Project p = project(r);
        JSONArray arr = r.body.optJSONArray("stages");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Store.Stage st = new Store.Stage();
            st.id = s.newId();
            st.projectId = p.id;
            st.title = text(o, "title");
            st.description = text(o, "description");
            st.iconCode = Json.str(o, "icon_type") != null ? text(o, "icon_type") : text(o, "icon_code");
            if (!text(o, "type").isEmpty()) st.type = text(o, "type");
            s.stages.put(st.id, st);
            JSONArray works = o.optJSONArray("works");
            for (int j = 0; works != null && j < works.length(); j++) {
                JSONObject wo = works.optJSONObject(j);
                if (wo == null) continue;
                Store.Work w = new Store.Work();
                w.id = s.newId();
                w.stageId = st.id;
                w.title = text(wo, "title");
                w.authorId = r.user.id;
                w.createdAt = Store.now();
                s.works.put(w.id, w);
            }
        }
        return Resp.json(Store.data(s.projectJson(p)));
    }

    /** USERS_ROLES: {users:{data}, roles:{data: projectRole}, invites:{data}}. */
    private Resp team(Req r) {
        Store.Project p = project(r);
        JSONArray users = new JSONArray();
        JSONArray roles = new JSONArray();
        for (Store.Member mb : s.membersOf(p.id)) {
            users.put(s.userJson(s.users.get(mb.userId), false));
            roles.put(Store.memberJson(mb));
        }
        JSONArray invites = new JSONArray();
        for (Store.Invite i : s.invitesOf(p.id)) invites.put(Store.inviteJson(i));
        return Resp.json(obj("users", Store.data(users), "roles", Store.data(roles),
                "invites", Store.data(invites)));
    }

    /** ADD_USER_REQUEST: {user_phone, role_id}: a registered phone joins (data.type "user"), another gets an invite. */
    private Resp addUser(Req r) {
        Store.Project p = project(r);
        String phone = Store.normPhone(text(r.body, "user_phone"));
        long roleId = r.body.optLong("role_id");
        if (phone.isEmpty()) throw new ApiError(422, "phone is required");
        if (!Catalog.roleExists(roleId)) throw new ApiError(422, "unknown role");
        Store.User u = s.confirmedUserByPhone(phone);
        if (u != null && s.membership(p.id, u.id) != null) throw new ApiError(422, "user already in project");
        for (Store.Invite i : s.invitesOf(p.id)) {
            if (Store.normPhone(i.phone).equals(phone)) throw new ApiError(422, "user already invited");
        }
        if (s.invitesUsed(r.user) >= Store.MAX_INVITES) throw new ApiError(422, "invite limit");
        if (u != null) {
            Store.Member mb = s.addMember(p, u, roleId, r.user.id);
            s.event(p, r.user, "user_added", u.id, Store.t(p, Store.displayName(u) + " добавлен(а) в проект",
                    Store.displayName(u) + " was added to the project"));
            JSONObject doc = Store.data(s.userJson(u, false));
            return Resp.json(Json.set(doc, "included", new JSONArray().put(Store.memberJson(mb))));
        }
        Store.Invite i = new Store.Invite();
        i.id = s.newId();
        i.projectId = p.id;
        i.roleId = roleId;
        i.phone = phone;
        i.invitedBy = r.user.id;
        s.invites.put(i.id, i);
        return Resp.json(Store.data(Store.inviteJson(i)));
    }

    /** REMOVE_USER: {user_id} -> data.id of the removed user. */
    private Resp removeUser(Req r) {
        Store.Project p = project(r);
        long userId = r.body.optLong("user_id");
        Store.Member mb = s.membership(p.id, userId);
        if (mb == null) throw new ApiError(404, "not found");
        if (userId == p.ownerId) throw new ApiError(422, "the owner cannot be removed");
        s.members.remove(mb.id);
        p.deletedUserIds.add(userId);
        s.pushes.remove(userId + ":" + p.id);
        Store.User u = s.users.get(userId);
        s.event(p, r.user, "user_removed", userId, Store.t(p, Store.displayName(u) + " удалён(а) из проекта",
                Store.displayName(u) + " was removed from the project"));
        return Resp.json(Store.data(Store.ref(userId, "user")));
    }

    /** REMOVE_INVITE: {invite_id} -> data.id of the removed invite. */
    private Resp removeInvite(Req r) {
        Store.Project p = project(r);
        long id = r.body.optLong("invite_id");
        Store.Invite i = s.invites.get(id);
        if (i == null || i.projectId != p.id) throw new ApiError(404, "not found");
        s.invites.remove(id);
        return Resp.json(Store.data(Store.ref(id, "invite")));
    }

    /** SUBSCRIBE_FOR_PROJECT / UNSUBSCRIBE_FROM_PROJECT, remembered per user and project. */
    private Resp pushes(Req r, boolean on) {
        Store.Project p = project(r);
        if (on) s.pushes.add(r.user.id + ":" + p.id);
        else s.pushes.remove(r.user.id + ":" + p.id);
        return Resp.json(Store.data(Store.res(p.id, "project", obj("pushesEnabled", on))));
    }
}
