package llc.mis.progres;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.Assert.fail;

/** The project a task or dashboard job starts from, and a few ways to reach rows on screen. */
public abstract class ProjectJobsBase extends AppTestBase {
    protected long projectId;

    /** What other clients did on the server before the user opens the project. */
    protected interface Setup {
        void run() throws Exception;
    }

    protected void openProject(String user, String title) throws Exception {
        openProject(user, title, () -> { });
    }

    /** A user with a project in the default structure, opened from the project list. */
    protected void openProject(String user, String title, Setup before) throws Exception {
        logIn(user);
        JSONObject extra = new JSONObject().put("project_type", "flat").put("rooms", 2).put("bathrooms", 1)
                .put("entrances", 1).put("height", 3).put("area", 54.5).put("windows", 3).put("outer", 1)
                .put("address", "Main st 1").put("wall_type", "brick").put("repair_type", "full")
                .put("estate_type", "new").put("ceiling_type", "flat").put("currency", "RUB").put("lang", "en_US");
        projectId = api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", title).put("extra_info", extra)))
                .getJSONObject("data").getLong("id");
        JSONArray stages = api("GET", "projects/" + projectId + "/default_structure", null).getJSONArray("stages");
        api("POST", "projects/" + projectId + "/create_structure", new JSONObject().put("stages", stages));
        before.run();
        launch();
        waitFor("the project in the list", () -> shows(title));
        clickText(title);
        followStartedActivity();
        waitFor("the project home", () -> isShown(R.id.nav_menu) && !isShown(R.id.projects_list));
    }

    /** A registered user joins the project as a foreman; returns that user's session token. */
    protected String teammate(String name) throws Exception {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, name);
        api("POST", "projects/" + projectId + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 3));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/sessions").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(new JSONObject().put("session", new JSONObject().put("phone", phone)
                .put("password", PASSWORD)).toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONObject("attributes").getString("token");
        }
    }

    /** Another client uploads a small file (multipart, one part "documents[]"). */
    protected JSONObject upload(String path, String name, String type) throws Exception {
        String boundary = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Authentication-Token", User.getAuthToken());
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"documents[]\"; filename=\"" + name
                + "\"\r\nContent-Type: " + type + "\r\n\r\nhello\r\n--" + boundary + "--\r\n";
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The id of the project's stage with that title. */
    protected long stageId(String title) throws Exception {
        JSONArray stages = api("GET", "projects/" + projectId + "/stages", null).getJSONArray("data");
        for (int i = 0; i < stages.length(); i++) {
            if (stages.getJSONObject(i).getJSONObject("attributes").getString("title").equals(title)) {
                return stages.getJSONObject(i).getLong("id");
            }
        }
        throw new AssertionError("no stage " + title);
    }

    /** The id of the project's work with that title. */
    protected long workId(String title) throws Exception {
        JSONArray works = api("GET", "projects/" + projectId + "/works/short", null).getJSONArray("data");
        for (int i = 0; i < works.length(); i++) {
            if (works.getJSONObject(i).getJSONObject("attributes").getString("title").equals(title)) {
                return works.getJSONObject(i).getLong("id");
            }
        }
        throw new AssertionError("no work " + title);
    }

    /** The server's copy of a work's attributes. */
    protected JSONObject work(long id) throws Exception {
        return api("GET", "works/" + id, null).getJSONObject("data").getJSONObject("attributes");
    }

    /** Another client moves a work to a state. */
    protected void setState(String title, String state) throws Exception {
        long id = workId(title);
        JSONObject w = work(id);
        api("PUT", "works/" + id, new JSONObject().put("work", new JSONObject().put("title", w.getString("title"))
                .put("state", state).put("performer_id", w.optLong("performerId")).put("author_id", w.getLong("authorId"))));
    }

    /** Taps a view the user can see. */
    protected void tap(int id) {
        if (!isShown(id)) fail(activity.getResources().getResourceEntryName(id) + " is not shown; screen shows " + texts(root()));
        click(id);
    }
}
