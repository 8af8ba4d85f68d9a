// Stand-in for the app's backend, written from the app's calls (RolesUtil, ReRole, RegisterFragment,
// CreateProjectStagesFragment): the fixed role catalogue and the default project structure.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Json.obj;

final class Catalog {
    private Catalog() {
    }

    static final long OWNER = 1;

    /**
     * id, name (the app switches on it), title (RolesUtil finds owner/manager/designer/foreman by the
     * lower-cased Russian title), invitable, description, invite description. Ids 1-5 match the
     * ones the registration screen gives its roles.
     */
    private static final Object[][] ROLES = {
            {1L, "owner", "Заказчик", false, "Хозяин ремонта: создаёт проект, зовёт команду и следит за работами и расходами.",
                    "Тот, для кого делается ремонт."},
            {2L, "designer", "Дизайнер", true, "Делает дизайн-проект и следит, чтобы ремонт шёл по нему.",
                    "Пригласите дизайнера, чтобы он вёл дизайн-проект и чертежи."},
            {3L, "foreman", "Бригадир", true, "Ведёт бригаду и отвечает за ремонтные работы.",
                    "Пригласите бригадира, чтобы он получал задачи и отмечал их выполнение."},
            {4L, "developer", "Застройщик", false, "Строит дом или сдаёт квартиры.", ""},
            {5L, "other", "Другое", false, "Другая роль в ремонте.", ""},
            {6L, "manager", "Управляющий", true, "Управляет ремонтом вместо заказчика: ставит задачи и следит за сроками.",
                    "Пригласите управляющего, чтобы он вёл проект вместе с вами."},
            {7L, "worker", "Рабочий", true, "Выполняет отдельные работы.",
                    "Пригласите рабочего, чтобы он видел свои задачи."},
    };

    static boolean roleExists(long id) {
        for (Object[] r : ROLES) if ((Long) r[0] == id) return true;
        return false;
    }

    static JSONObject roles() {
        JSONArray arr = new JSONArray();
        for (Object[] r : ROLES) {
            arr.put(Store.res((Long) r[0], "role", obj("name", r[1], "title", r[2], "invitable", r[3],
                    "description", r[4], "inviteDescription", r[5])));
        }
        return obj("data", arr);
    }

    /** type, Russian title, English title, then work titles as Russian/English pairs. */
    private static final String[][] STRUCTURE = {
            {"design", "Дизайн-проект", "Design project",
                    "Обмерный план", "Measurement plan", "Планировочное решение", "Floor plan",
                    "Визуализация", "Visualisation", "Рабочие чертежи", "Working drawings"},
            {"repair", "Ремонт", "Repair",
                    "Демонтаж", "Demolition", "Электрика", "Electrical wiring", "Сантехника", "Plumbing",
                    "Штукатурка стен", "Wall plastering", "Стяжка пола", "Floor screed",
                    "Чистовая отделка", "Finishing"},
            {"shop", "Закупки", "Purchases",
                    "Черновые материалы", "Rough materials", "Чистовые материалы", "Finishing materials",
                    "Мебель", "Furniture", "Сантехника и свет", "Fixtures and lighting"},
    };

    /** GET projects/{id}/default_structure: {"stages":[{title, description, icon_code, type, works}]}. */
    static JSONObject defaultStructure(boolean russian) {
        JSONArray stages = new JSONArray();
        for (String[] s : STRUCTURE) {
            JSONArray works = new JSONArray();
            for (int i = 3; i + 1 < s.length; i += 2) {
                works.put(obj("title", russian ? s[i] : s[i + 1], "icon_code", s[0]));
            }
            String title = russian ? s[1] : s[2];
            stages.put(obj("title", title, "description", title, "icon_code", s[0], "type", s[0],
                    "works", works));
        }
        return obj("stages", stages);
    }
}
