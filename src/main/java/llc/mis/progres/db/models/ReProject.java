/*
 * Room entity for a project row that also carries, in ignored fields, its stages, registered
 * users, invitees and removed users. A project arrives either from a JSON:API-style server object
 * through the JSON constructor or from the database through loadById, loadByOwnerId, loadAny and
 * loadAll. Each of those loaders rebuilds the ignored lists from the stored comma-separated id
 * strings and the stage table. saveToDb writes the row back after regenerating those id strings,
 * then batch-inserts stages and people. Task, expense and document queries walk the stages in
 * order, so stages must be loaded first; the remaining methods map type, currency and language
 * codes to display resources.
 */
package llc.mis.progres.db.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentManager;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.mynameismidori.currencypicker.ExtendedCurrency;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.db.RoomDB;
import llc.mis.progres.project.InviteNotRegisteredFragment;
import llc.mis.progres.project.expenses.ParentTaskListHolder;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity(tableName = "projects")
public class ReProject {

	/**
	 * Values of projectType that getTypeImage maps to a drawable; any other value, including the
	 * empty string optString yields for a missing key, gets no image.
	 */
	public static final String TYPE_FLAT = "flat";
	public static final String TYPE_HOUSE = "house";
	public static final String TYPE_OFFICE = "office";
	public static final String TYPE_OTHER_PR = "other";

	@PrimaryKey
	public long id;

	public long ownerId;

	public String title;

	public String lastEventAt;

	public String projectType;
	public int rooms;
	public String address;

	public String conditionType;
	public String repairType;
	public String wallType;
	public String ceilingType;
	public String estateType;

	public double area;
	public int windows;
	public int balconies;
	public int height;
	public int bathrooms;
	public int entrances;

	public String currency;

	public String lang;

	public String state;

	public boolean hasNewEvents;
	public String lastSeenEventAt;

	public String usersIds; // ids через запятую
	/**
	 * Same comma-separated format as usersIds, but holding invitation ids; saveToDb rebuilds it
	 * from getInvites.
	 */
	public String notRegisteredUsersIds;
	/**
	 * Comma-separated ids of users removed from the project; it is the persisted source of
	 * deletedUsersIds and removeUser appends to it.
	 */
	public String deletedUsers;

	@Ignore
	public List<Long> deletedUsersIds = new ArrayList<>();
	@Ignore
	public List<ReUser> projectUsers = new ArrayList<>();
	@Ignore
	public List<ReUserNotRegistered> projectNotregisteredUsers = new ArrayList<>();
	@Ignore
	public List<UserRole> userRolesList = new ArrayList<>();

	/**
	 * Every task, expense and document query walks this list. Only the load methods fill it, so a
	 * project built from JSON alone reports no tasks.
	 */
	@Ignore
	public List<ReStage> stages = new ArrayList<>();

	public ReProject() {

	}

	/**
	 * Reads an object shaped as {id, attributes:{..., extraInfo:{...}}, relationships:{users,
	 * invites, deletedUsers}}. A missing attributes or extraInfo block leaves those fields at
	 * their Java defaults, while a present block turns absent string keys into "" and absent ints
	 * into 0 via optString and optInt.
	 */
	public ReProject(JSONObject obj) {
		id = obj.optLong("id");

		JSONObject attrs = obj.optJSONObject("attributes");

		if(attrs != null) {

			ownerId = attrs.optLong("ownerId");

			title = attrs.optString("title");

			lastEventAt = attrs.optString("lastEventAt");

			JSONObject extraInfo = attrs.optJSONObject("extraInfo");
			if(extraInfo != null) {

				projectType = extraInfo.optString("project_type");
				rooms = extraInfo.optInt("rooms");
				address = extraInfo.optString("address");

				conditionType = extraInfo.optString("condition_type");
				repairType = extraInfo.optString("repair_type");
				wallType = extraInfo.optString("wall_type");
				ceilingType = extraInfo.optString("ceiling_type");
				estateType = extraInfo.optString("estate_type");

				// Stays NaN when extraInfo exists but has no area, because optDouble returns NaN
				// for a missing key.
				area = extraInfo.optDouble("area");
				windows = extraInfo.optInt("windows");
				// The balcony count is read from the key "outer", not "balconies".
				balconies = extraInfo.optInt("outer");
				height = extraInfo.optInt("height");
				bathrooms = extraInfo.optInt("bathrooms");
				entrances = extraInfo.optInt("entrances");

				currency = extraInfo.optString("currency");
				lang = extraInfo.optString("lang");
			}
		}

		JSONObject relationships = obj.optJSONObject("relationships");
		if(relationships != null) {
			JSONObject users = relationships.optJSONObject("users");
			if(users != null) {
				JSONArray usersArr = users.optJSONArray("data");
				if(usersArr != null) {
					// Joins related user ids into one comma string, skipping entries that are not
					// objects and ids of 0, which optLong returns for a missing or unparsable id;
					// data [{id:5},{id:0},{id:9}] gives "5,9".
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < usersArr.length(); i++) {
						JSONObject user = usersArr.optJSONObject(i);
						if(user != null) {
							long userId = user.optLong("id");
							if(userId != 0) {
								if(builder.length() > 0) {
									builder.append(",");
								}
								builder.append(userId);
							}
						}
					}
					usersIds = builder.toString();

					// An empty string would split into one empty element, so the empty case gets a
					// fresh list instead of a lookup.
					if(!RStringUtils.isEmpty(usersIds)) {
						projectUsers = ReUser.loadByIds(usersIds.split(","));
					} else {
						projectUsers = new ArrayList<>();
					}
				}
			}

			JSONObject invites = relationships.optJSONObject("invites");
			if(invites != null) {
				JSONArray usersArr = invites.optJSONArray("data");
				if(usersArr != null) {
					// Invitations use the same join as users, filling notRegisteredUsersIds and
					// loading the matching invite rows.
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < usersArr.length(); i++) {
						JSONObject user = usersArr.optJSONObject(i);
						if(user != null) {
							long userId = user.optLong("id");
							if(userId != 0) {
								if(builder.length() > 0) {
									builder.append(",");
								}
								builder.append(userId);
							}
						}
					}
					notRegisteredUsersIds = builder.toString();

					if(!RStringUtils.isEmpty(notRegisteredUsersIds)) {
						projectNotregisteredUsers = ReUserNotRegistered.loadByIds(notRegisteredUsersIds.split(","));
					} else {
						projectNotregisteredUsers = new ArrayList<>();
					}
				}
			}

			JSONObject delUsers = relationships.optJSONObject("deletedUsers");
			// The builder sits outside the null checks, so deletedUsers becomes "" whenever
			// relationships exists, even with no deletedUsers block. Unlike the two joins above,
			// ids are appended as strings with no zero filter.
			StringBuilder builder = new StringBuilder();
			if(delUsers != null) {
				JSONArray usersArr = delUsers.optJSONArray("data");
				if(usersArr != null) {
					for (int i = 0; i < usersArr.length(); i++) {
						String userIdStr = usersArr.optJSONObject(i).optString("id");
						if(builder.length() > 0) {
							builder.append(",");
						}
						builder.append(userIdStr);

					}
				}
			}
			deletedUsers = builder.toString();
			deletedUsersIds = new ArrayList<>();
			// Each comma piece must be a decimal long; Long.parseLong throws NumberFormatException
			// otherwise.
			if(!RStringUtils.isEmpty(deletedUsers)) {
				String[] arr = deletedUsers.split(",");
				for(String str : arr) {
					deletedUsersIds.add(Long.parseLong(str));
				}
			}
		}

	}

	/**
	 * Order matters here. Building the two id strings first reloads projectUsers and
	 * projectNotregisteredUsers from the database for this id, so the row, the id strings and the
	 * batch inserts below all use the stored users rather than the lists held before the call.
	 */
	public void saveToDb() {
		usersIds = usersIdsToString();
		notRegisteredUsersIds = notRegisteredUsersIdsToString();
        ReparoApplication.getInstance().getDatabase().reProjectDao().insert(this);
        // Stages are written in one batch even when the list is empty, while the two people lists
        // are skipped when empty.
        if(stages != null) {
            ReparoApplication.getInstance().getDatabase().reStageDao().insertBatch(stages);
        }

        if(projectUsers != null && projectUsers.size() > 0) {
			ReparoApplication.getInstance().getDatabase().reUserDao().insertBatch(projectUsers);
		}

        if(projectNotregisteredUsers != null && projectNotregisteredUsers.size() > 0) {
			ReparoApplication.getInstance().getDatabase().reNotRegisteredUserDao().insertBatch(projectNotregisteredUsers);
		}
    }

    /**
     * Replaces the cached projectUsers with a fresh database query by project id, so callers see
     * stored data and not in-memory edits.
     */
    public List<ReUser> getUsers() {
		projectUsers = ReUser.loadForProject(id);
		return projectUsers;
	}

	/**
	 * Same refresh for invitations: the cached list is replaced by the stored invites for this
	 * project id.
	 */
	public List<ReUserNotRegistered> getInvites() {
		projectNotregisteredUsers = ReUserNotRegistered.loadForProject(id);
		return projectNotregisteredUsers;
	}

	/**
	 * Collects documents from every task first, then from every expense, in stage and task order;
	 * duplicates are not removed.
	 */
	public List<ReFile> getDocs() {
		List<ReFile> files = new ArrayList<>();
		List<ReTask> tasks = getTasks();
		for (ReTask task : tasks) {
			files.addAll(task.getDocs());
		}
		getExpenses();
		List<ReExpense> expenses = getExpenses();
		for (ReExpense expense : expenses) {
			files.addAll(expense.getDocs());
		}
		return files;
	}

	/**
	 * Joins the reloaded users' ids with commas, so users 3 and 8 give "3,8" and no users give "".
	 * If the load returns null, the stored usersIds string is kept unchanged.
	 */
	private String usersIdsToString() {
		StringBuilder builder = new StringBuilder();
		List<ReUser> users = getUsers();
		if(users != null) {
			for (int a = 0; a < users.size(); a++) {
				if(a != 0) {
					builder.append(",");
				}
				builder.append(users.get(a).id);
			}
			return builder.toString();
		} else {
			return usersIds;
		}
	}

	/**
	 * Same join for invitations, falling back to the stored notRegisteredUsersIds when the load
	 * returns null.
	 */
	private String notRegisteredUsersIdsToString() {
		StringBuilder builder = new StringBuilder();
		List<ReUserNotRegistered> users = getInvites();
		if(users != null) {
			for (int a = 0; a < users.size(); a++) {
				if (a != 0) {
					builder.append(",");
				}
				builder.append(users.get(a).id);
			}
			return builder.toString();
		} else {
			return notRegisteredUsersIds;
		}
	}

	/**
	 * Linear search over every stage's tasks; returns null when no task has the id.
	 */
	public ReTask getTask(long idTask) {
		List<ReTask> allTasks = getAllTasks();
		for (ReTask task : allTasks) {
			if(task.id == idTask) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Concatenates each stage's tasks in stage order; an empty stage list gives an empty result.
	 */
	public ArrayList<ReTask> getAllTasks() {
		ArrayList<ReTask> tasks = new ArrayList<>();
		for (ReStage st : stages) {
			tasks.addAll(st.getTasks());
		}

		return tasks;
	}

	public ArrayList<ReTask> getTasks() {
		ArrayList<ReTask> tasks = new ArrayList<>();
		for (ReStage st : stages) {
			tasks.addAll(st.getTasks());
		}

		return tasks;
	}

	public ArrayList<ReExpense> getExpenses() {
		ArrayList<ReExpense> expenses = new ArrayList<>();
		ArrayList<ReTask> tasks = getTasks();
		for (ReTask tsk : getTasks()) {
			expenses.addAll(tsk.getExpenses());
		}

		return expenses;
	}

	public ArrayList<ReTask> getAllTasksForProject() {
		ArrayList<ReTask> tasks = new ArrayList<>();
		for (ReStage st : stages) {
			List<ReTask> workingTasks = st.getWorkingTasks();
			if(workingTasks != null && workingTasks.size() > 0) {
				tasks.addAll(workingTasks);
			}
		}

		return tasks;

	}

	/**
	 * Gathers each stage's working tasks in stage order, skipping stages that return null or
	 * nothing.
	 */
	public ArrayList<ReTask> getTasksInProgress() {
		ArrayList<ReTask> tasks = new ArrayList<>();
		for (ReStage st : stages) {
			List<ReTask> workingTasks = st.getWorkingTasks();
			if(workingTasks != null && workingTasks.size() > 0) {
				tasks.addAll(workingTasks);
			}
		}

		return tasks;
	}

	/**
	 * Same walk for rejected tasks, skipping null or empty per-stage results.
	 */
	public ArrayList<ReTask> getTasksRejected() {
		ArrayList<ReTask> tasks = new ArrayList<>();
		for (ReStage st : stages) {
			List<ReTask> rejectedTasks = st.getRejectedTasks();
			if(rejectedTasks != null && rejectedTasks.size() > 0) {
				tasks.addAll(rejectedTasks);
			}
		}

		return tasks;
	}

	/**
	 * Flattens stages for a sectioned list. Each stage adds a header holder with only title set,
	 * followed by one holder per editable task, so stages A (2 tasks) and B (none) give [A, t1,
	 * t2, B] and an empty stage still shows a header.
	 */
	public ArrayList<ParentTaskListHolder> getAllTasksWithStages() {
		ArrayList<ParentTaskListHolder> tasks = new ArrayList<>();

		for(int a = 0 ; a < stages.size() ; a++) {
			List<ReTask> stageTasks = stages.get(a).getEditableTasks();
			ParentTaskListHolder givenStage = new ParentTaskListHolder();
			givenStage.title = stages.get(a).getTitle();
			tasks.add(givenStage);
			if(stageTasks != null && stageTasks.size() > 0) {
				for (ReTask stageTask : stageTasks) {
					ParentTaskListHolder givenTask = new ParentTaskListHolder();
					givenTask.task = stageTask;
					tasks.add(givenTask);
				}
			}
		}

		return tasks;
	}

	/**
	 * Loads the row, then fills the ignored fields: stages by project id, users and invites from
	 * their comma strings, and deletedUsersIds parsed from deletedUsers. Returns null when no row
	 * matches.
	 */
	public static ReProject loadById(long id) {
		ReProject proj = ReparoApplication.getInstance().getDatabase().reProjectDao().loadById(id);
		if(proj != null) {
			proj.stages = ReStage.loadStagesForProject(id);
			if(!RStringUtils.isEmpty(proj.usersIds)) {
				proj.projectUsers = ReUser.loadByIds(proj.usersIds.split(","));
			} else {
				proj.projectUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.notRegisteredUsersIds)) {
				proj.projectNotregisteredUsers = ReUserNotRegistered.loadByIds(proj.notRegisteredUsersIds.split(","));
			} else {
				proj.projectNotregisteredUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.deletedUsers)) {
				proj.deletedUsersIds = new ArrayList<>();
				String[] arr = proj.deletedUsers.split(",");
				for(String str : arr) {
					proj.deletedUsersIds.add(Long.parseLong(str));
				}
			} else {
				proj.deletedUsersIds = new ArrayList<>();
			}
		}
		return proj;
	}

	/**
	 * Same hydration as loadById but keyed by owner; stages are looked up by the loaded row's own
	 * id.
	 */
	public static ReProject loadByOwnerId(long ownerId) {
		ReProject proj = ReparoApplication.getInstance().getDatabase().reProjectDao().loadByOwnerId(ownerId);
		if(proj != null) {
			proj.stages = ReStage.loadStagesForProject(proj.id);
			if(!RStringUtils.isEmpty(proj.usersIds)) {
				proj.projectUsers = ReUser.loadByIds(proj.usersIds.split(","));
			} else {
				proj.projectUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.notRegisteredUsersIds)) {
				proj.projectNotregisteredUsers = ReUserNotRegistered.loadByIds(proj.notRegisteredUsersIds.split(","));
			} else {
				proj.projectNotregisteredUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.deletedUsers)) {
				proj.deletedUsersIds = new ArrayList<>();
				String[] arr = proj.deletedUsers.split(",");
				for(String str : arr) {
					proj.deletedUsersIds.add(Long.parseLong(str));
				}
			} else {
				proj.deletedUsersIds = new ArrayList<>();
			}
		}
		return proj;
	}

	public static void delete(ReProject proj) {
		RoomDB rdb = ReparoApplication.getInstance().getDatabase();
		rdb.reProjectDao().delete(proj);
		rdb.reEventDao().deleteAll();
	}

	/**
	 * Hydrates every loaded project the same way; a null or empty result is returned as is.
	 */
	public static List<ReProject> loadAll() {
		List<ReProject> projects = ReparoApplication.getInstance().getDatabase().reProjectDao().loadAll();
		if(projects != null && projects.size() > 0) {
			for(int a = 0 ; a < projects.size() ; a++) {
				ReProject proj = projects.get(a);
				proj.stages = ReStage.loadStagesForProject(proj.id);
				if(!RStringUtils.isEmpty(proj.usersIds)) {
					proj.projectUsers = ReUser.loadByIds(proj.usersIds.split(","));
				} else {
					proj.projectUsers = new ArrayList<>();
				}
				if(!RStringUtils.isEmpty(proj.notRegisteredUsersIds)) {
					proj.projectNotregisteredUsers = ReUserNotRegistered.loadByIds(proj.notRegisteredUsersIds.split(","));
				} else {
					proj.projectNotregisteredUsers = new ArrayList<>();
				}
				if(!RStringUtils.isEmpty(proj.deletedUsers)) {
					proj.deletedUsersIds = new ArrayList<>();
					String[] arr = proj.deletedUsers.split(",");
					for(String str : arr) {
						proj.deletedUsersIds.add(Long.parseLong(str));
					}
				} else {
					proj.deletedUsersIds = new ArrayList<>();
				}
			}
		}
		return projects;
	}

	/**
	 * Without forceShowAll, only invites with a positive checkForInvite() result can trigger the
	 * dialog.
	 */
	public void checkForUnregisteredUsers(FragmentManager fragmentManager) {
		checkForUnregisteredUsers(fragmentManager, false);
	}

	/**
	 * Returns at once unless the current user is project owner or manager. The dialog opens when
	 * at least one invite has a positive checkForInvite() or forceShowAll is set, and it receives
	 * the whole invite list. Nothing is shown when there are no invites or no FragmentManager.
	 */
	public void checkForUnregisteredUsers(FragmentManager fragmentManager, boolean forceShowAll) {
		boolean canModify = false;
		if(User.getInstance().isProjectOwner() || User.getInstance().isProjectManager()) {
			canModify = true;
		}
		if(!canModify) {
			return;
		}

		List<ReUserNotRegistered> unchecked = new ArrayList<>();
		if(projectNotregisteredUsers != null && projectNotregisteredUsers.size() > 0) {
			for (ReUserNotRegistered user : projectNotregisteredUsers) {
				if(user.checkForInvite() > 0 || forceShowAll) {
					unchecked.add(user);
				}
			}
		}

		if(!unchecked.isEmpty()) {
			InviteNotRegisteredFragment fragment = new InviteNotRegisteredFragment(projectNotregisteredUsers);
			if(fragmentManager != null) {
				fragment.show(fragmentManager, "invite");
			}
		}
	}

	/**
	 * Hydrates whatever row loadFirst returns, or returns null when the table is empty.
	 */
	public static ReProject loadAny() {
		ReProject proj = ReparoApplication.getInstance().getDatabase().reProjectDao().loadFirst();
		if(proj != null) {
			proj.stages = ReStage.loadStagesForProject(proj.id);
			if(!RStringUtils.isEmpty(proj.usersIds)) {
				proj.projectUsers = ReUser.loadByIds(proj.usersIds.split(","));
			} else {
				proj.projectUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.notRegisteredUsersIds)) {
				proj.projectNotregisteredUsers = ReUserNotRegistered.loadByIds(proj.notRegisteredUsersIds.split(","));
			} else {
				proj.projectNotregisteredUsers = new ArrayList<>();
			}
			if(!RStringUtils.isEmpty(proj.deletedUsers)) {
				proj.deletedUsersIds = new ArrayList<>();
				String[] arr = proj.deletedUsers.split(",");
				for(String str : arr) {
					proj.deletedUsersIds.add(Long.parseLong(str));
				}
			} else {
				proj.deletedUsersIds = new ArrayList<>();
			}
		}
		return proj;
	}

	/**
	 * Appends the id to deletedUsers, so "" becomes "7" and then "7,9". It then rebuilds
	 * deletedUsersIds from the whole string and persists; a repeated id is appended again.
	 */
	public void removeUser(long id) {
		if(RStringUtils.isEmpty(deletedUsers)) {
			deletedUsers = id + "";
		} else {
			deletedUsers += "," + id;
		}
		deletedUsersIds = new ArrayList<>();
		String[] arr = deletedUsers.split(",");
		for(String str : arr) {
			deletedUsersIds.add(Long.parseLong(str));
		}
		saveToDb();
	}

	/**
	 * Removes only the first invite with a matching id, from the list and the database, then
	 * persists.
	 */
	public void removeInvite(long id) {
		for(int a = 0 ; a < projectNotregisteredUsers.size() ; a++) {
			if(projectNotregisteredUsers.get(a).id == id) {
				// remove(a) returns the removed invite, so deleteFromProject runs on that object;
				// the break stops the loop before the shifted indexes are walked.
				projectNotregisteredUsers.remove(a).deleteFromProject();
				break;
			}
		}

		// saveToDb regenerates notRegisteredUsersIds from getInvites, which reloads the invites
		// from the database.
		saveToDb();
	}

	/**
	 * Returns null for a null, empty or unrecognised project type, so callers must handle a
	 * missing image.
	 */
	public Drawable getTypeImage(Context context) {

		Drawable output = null;

		if(!RStringUtils.isEmpty(projectType)) {
			if(projectType.equals(TYPE_FLAT)) {
				output = context.getResources().getDrawable(R.drawable.obj_flat);
			} else if(projectType.equals(TYPE_HOUSE)) {
				output = context.getResources().getDrawable(R.drawable.obj_house);
			} else if(projectType.equals(TYPE_OFFICE)) {
				output = context.getResources().getDrawable(R.drawable.obj_office);
			} else if(projectType.equals(TYPE_OTHER_PR)) {
				output = context.getResources().getDrawable(R.drawable.obj_other);
			}
		}

		return output;

	}

	/**
	 * Copies only the title, the descriptive details and currency/lang. id, owner, type, state and
	 * the user links stay as they are.
	 */
	public void updateBasicData(ReProject newCopy) {

		this.title = newCopy.title;
		this.address = newCopy.address;
		this.rooms = newCopy.rooms;
		this.area = newCopy.area;
		this.balconies = newCopy.balconies;
		this.bathrooms = newCopy.bathrooms;
		this.ceilingType = newCopy.ceilingType;
		this.conditionType = newCopy.conditionType;
		this.entrances = newCopy.entrances;
		this.estateType = newCopy.estateType;
		this.height = newCopy.height;
		this.repairType = newCopy.repairType;
		this.wallType = newCopy.wallType;
		this.windows = newCopy.windows;
		this.currency = newCopy.currency;
		this.lang = newCopy.lang;
	}

	/**
	 * Identity is the id alone, matching hashCode, so two projects with the same id collapse in
	 * sets and maps even if other fields differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ReProject) {
			return ((ReProject) obj).id == this.id;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	/**
	 * Maps the first configured locale, rendered like "ru_RU", to a currency code. Any other
	 * locale, including plain "ru", falls back to "CU".
	 */
	private String getDefaultCurrency() {
		String defaultLang = ReparoApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toString();

		switch (defaultLang) {
			case "ru_RU": {
				return "RUB";
			}

			case "en_US": {
				return "USD";
			}

			default: {
				return "CU";
			}
		}
	}

	/**
	 * Uses the default currency when currency is null or empty, and formats a match as code, " -
	 * ", name. When the currency library knows no such code, the fixed conventional-unit label is
	 * returned.
	 */
	public String getCurrencyString() {

		ExtendedCurrency ec;

		if(currency == null || currency.equals("")) {
			ec = ExtendedCurrency.getCurrencyByISO(getDefaultCurrency());
		} else {
			ec = ExtendedCurrency.getCurrencyByISO(currency);
		}

		if(ec != null) {
			return ec.getCode() + " - " + ec.getName();
		}

		return "CU - Conventional Unit";

	}

	/**
	 * Same lookup as getCurrencyString, returning only the symbol, or "c.u." when no currency
	 * matches.
	 */
	public String getCurrencySign() {

		ExtendedCurrency ec;

		if(currency == null || currency.equals("")) {
			ec = ExtendedCurrency.getCurrencyByISO(getDefaultCurrency());
		} else {
			ec = ExtendedCurrency.getCurrencyByISO(currency);
		}

		if(ec != null) {
			return ec.getSymbol();
		}

		return "c.u.";
	}

	/**
	 * Returns a localised language name, not a code. The fallback follows the device: a first
	 * locale of "ru_RU" gives the Russian name and anything else the English one. Stored
	 * "ru"/"ru_RU" and "enUS"/"en_US" override it, while null or other values use the fallback.
	 */
	public String getLang() {

		ReparoApplication app = ReparoApplication.getInstance();
		Resources res = app.getResources();

		String defaultSetLang = res.getString(app.getResources().getConfiguration().getLocales().get(0).toString().equals("ru_RU") ? R.string.lang_ru : R.string.lang_enUS);

		if(lang == null) {
			return defaultSetLang;
		}

		switch (lang) {
			case "ru":
			case "ru_RU": {
				return res.getString(R.string.lang_ru);
			}

			case "enUS":
			case "en_US": {
				return res.getString(R.string.lang_enUS);
			}
			default: {
				return defaultSetLang;
			}
		}
	}

}
