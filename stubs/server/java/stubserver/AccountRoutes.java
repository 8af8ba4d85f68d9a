// Stand-in for the app's backend, written from the app's calls (ApiManager, ApiResponse, MainAppActivity):
// accounts — login, registration (plain and from a guest) with SMS codes, guests, password reset,
// profile, phone change, push token, health check and the role catalogue.
package stubserver;

import java.util.Map;

import org.json.JSONObject;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.StubServer.Route;

import static stubserver.Json.obj;
import static stubserver.Json.text;

final class AccountRoutes {
    private final Store s;

    AccountRoutes(Store store) {
        this.s = store;
    }

    void register(Map<String, Route> m) {
        m.put("GET feedbacks/healthcheck", r -> Resp.json(obj("status", "ok")));
        m.put("GET roles", r -> Resp.json(Catalog.roles()));
        m.put("POST sessions", this::login);
        m.put("POST users/create_guest", this::createGuest);
        m.put("POST users/registration", this::register);
        m.put("POST users/registration_guest", this::registerGuest);
        m.put("POST users/sms_confirmation", this::confirmSms);
        m.put("POST users/forgot_pwd", this::forgotPassword);
        m.put("POST users/#/forgot_pwd_confirm", this::forgotPasswordConfirm);
        m.put("POST users/#/forgot_pwd_new_password", this::newPassword);
        m.put("GET users/#", r -> Resp.json(Store.data(s.userJson(self(r), true))));
        m.put("PUT users/#", this::updateUser);
        m.put("PUT users/change_phone", this::changePhone);
        m.put("PUT sessions/update_push_token", this::pushToken);
    }

    /** LOGIN_REQUEST: {"session":{phone,password,lang}} -> session document. */
    private Resp login(Req r) {
        JSONObject b = r.body.optJSONObject("session");
        if (b == null) b = r.body;
        Store.User u = s.confirmedUserByPhone(text(b, "phone"));
        if (u == null) throw new ApiError(404, "user not found");
        if (!u.password.equals(text(b, "password"))) throw new ApiError(401, "wrong password");
        String lang = text(b, "lang");
        if (!lang.isEmpty()) u.lang = lang;
        return Resp.json(s.sessionJson(s.newSession(u), u));
    }

    /** CREATE_GUEST_USER: {lang, user:{platform}} -> data.id, data.attributes.token. */
    private Resp createGuest(Req r) {
        Store.User u = new Store.User();
        u.id = s.newId();
        u.guest = true;
        u.lang = text(r.body, "lang");
        u.name = u.lang.startsWith("ru") ? "Гость" : "Guest";
        u.role = "owner";
        s.users.put(u.id, u);
        Store.Session session = s.newSession(u);
        JSONObject o = s.userJson(u, true);
        Json.set(o.optJSONObject("attributes"), "token", session.token);
        return Resp.json(Store.data(o));
    }

    /** REGISTER_REQUEST: {"user":{phone,password,name,role,email,platform,lang}} -> data.id of the user to confirm. */
    private Resp register(Req r) {
        JSONObject b = registration(r);
        String phone = Store.normPhone(text(b, "phone"));
        Store.User u = null;
        for (Store.User x : s.users.values()) {
            if (!x.confirmed && !x.guest && x.phone.equals(phone)) u = x;
        }
        if (u == null) {
            u = new Store.User();
            u.id = s.newId();
            s.users.put(u.id, u);
        }
        u.pendingRegistration = b;
        u.phone = phone;
        u.smsCode = s.sendSms(phone);
        return Resp.json(Store.data(Store.ref(u.id, "user")));
    }

    /**
     * REGISTER_GUEST_USER: as REGISTER_REQUEST, but the guest behind the token becomes the registered
     * user (same id, same projects).
     */
    private Resp registerGuest(Req r) {
        Store.Session session = r.token == null ? null : s.sessions.get(r.token);
        if (session == null) session = s.sessions.get(text(r.body, "authentication_token"));
        if (session == null) throw new ApiError(401, "session not found");
        Store.User u = s.users.get(session.userId);
        if (!u.guest) return register(r);
        JSONObject b = registration(r);
        u.pendingRegistration = b;
        u.smsCode = s.sendSms(text(b, "phone"));
        return Resp.json(Store.data(Store.ref(u.id, "user")));
    }

    private JSONObject registration(Req r) {
        JSONObject b = r.body.optJSONObject("user");
        if (b == null) throw new ApiError(422, "user is missing");
        if (Store.normPhone(text(b, "phone")).isEmpty() || text(b, "password").isEmpty()) {
            throw new ApiError(422, "phone and password are required");
        }
        if (s.confirmedUserByPhone(text(b, "phone")) != null) throw new ApiError(422, "user already exists");
        return b;
    }

    /**
     * REGISTER_SEND_CODE_REQUEST: {code, user_id} -> session document. Confirms a registration
     * (REGISTER_REQUEST / REGISTER_GUEST_USER) or a phone change (UPDATE_USER_PHONE) and turns invites
     * sent to the confirmed phone into memberships.
     */
    private Resp confirmSms(Req r) {
        Store.User u = s.users.get(r.body.optLong("user_id"));
        if (u == null) throw new ApiError(404, "user not found");
        if (u.smsCode == null || !u.smsCode.equals(text(r.body, "code").trim())) {
            throw new ApiError(422, "wrong code");
        }
        JSONObject b = u.pendingRegistration;
        String phone = b != null ? Store.normPhone(text(b, "phone"))
                : u.pendingPhone != null ? u.pendingPhone : u.phone;
        Store.User other = s.confirmedUserByPhone(phone);
        if (other != null && other != u) throw new ApiError(422, "user already exists");
        if (b != null) {
            u.password = text(b, "password");
            u.name = text(b, "name");
            u.email = text(b, "email");
            u.role = text(b, "role");
            u.lang = text(b, "lang");
        }
        u.phone = phone;
        u.pendingRegistration = null;
        u.pendingPhone = null;
        u.smsCode = null;
        u.confirmed = true;
        u.guest = false;
        s.acceptInvites(u);
        return Resp.json(s.sessionJson(s.newSession(u), u));
    }

    /** RESET_PASSWORD_GET_SMS: {phone} -> data.id; sends a reset code to the phone. */
    private Resp forgotPassword(Req r) {
        Store.User u = s.confirmedUserByPhone(text(r.body, "phone"));
        if (u == null) throw new ApiError(404, "user not found");
        u.resetCode = s.sendSms(u.phone);
        u.resetToken = null;
        return Resp.json(Store.data(Store.ref(u.id, "user")));
    }

    /**
     * RESET_PASSWORD_CONFIRM_CODE: {code} -> data.attributes.token, the reset token for
     * RESET_PASSWORD_CHANGE_PASSWORD.
     */
    private Resp forgotPasswordConfirm(Req r) {
        Store.User u = s.users.get(r.id(0));
        if (u == null) throw new ApiError(404, "user not found");
        if (u.resetCode == null || !u.resetCode.equals(text(r.body, "code").trim())) {
            throw new ApiError(422, "wrong code");
        }
        u.resetCode = null;
        u.resetToken = Store.token();
        return Resp.json(Store.data(Store.res(u.id, "password_reset", obj("token", u.resetToken))));
    }

    /** RESET_PASSWORD_CHANGE_PASSWORD: {token, password, password_confirmation}. */
    private Resp newPassword(Req r) {
        Store.User u = s.users.get(r.id(0));
        if (u == null) throw new ApiError(404, "user not found");
        if (u.resetToken == null || !u.resetToken.equals(text(r.body, "token"))) {
            throw new ApiError(422, "invalid token");
        }
        String password = text(r.body, "password");
        if (password.isEmpty() || !password.equals(text(r.body, "password_confirmation"))) {
            throw new ApiError(422, "passwords do not match");
        }
        u.password = password;
        u.resetToken = null;
        return Resp.json(Store.data(Store.ref(u.id, "user")));
    }

    private Store.User self(Req r) {
        if (r.id(0) != r.user.id) throw new ApiError(403, "access denied");
        return r.user;
    }

    /** UPDATE_USER: {"user":{name,email}} -> data user with limits. */
    private Resp updateUser(Req r) {
        Store.User u = self(r);
        JSONObject b = r.body.optJSONObject("user");
        if (b != null) {
            if (Json.str(b, "name") != null) u.name = text(b, "name");
            if (Json.str(b, "email") != null) u.email = text(b, "email");
        }
        return Resp.json(Store.data(s.userJson(u, true)));
    }

    /**
     * UPDATE_USER_PHONE: {"user":{phone}}: the new phone gets a code; REGISTER_SEND_CODE_REQUEST with
     * this user's id applies it.
     */
    private Resp changePhone(Req r) {
        JSONObject b = r.body.optJSONObject("user");
        String phone = Store.normPhone(text(b, "phone"));
        if (phone.isEmpty()) throw new ApiError(422, "phone is required");
        Store.User other = s.confirmedUserByPhone(phone);
        if (other != null && other != r.user) throw new ApiError(422, "user already exists");
        r.user.pendingPhone = phone;
        r.user.smsCode = s.sendSms(phone);
        return Resp.json(Store.data(Store.ref(r.user.id, "user")));
    }

    /** UPDATE_FCM_TOKEN: {push_token, platform, authentication_token}. */
    private Resp pushToken(Req r) {
        r.session.pushToken = text(r.body, "push_token");
        r.session.platform = text(r.body, "platform");
        return Resp.json(Store.data(Store.ref(r.session.id, "session")));
    }
}
