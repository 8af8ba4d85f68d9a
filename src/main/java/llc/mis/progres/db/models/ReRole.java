/*
 * Room entity for a project role, built either from explicit values or from a server object with
 * id and attributes, and stored with saveToDb. The text getters swap five known role names (owner,
 * manager, designer, foreman, worker) for localised resource strings and return the stored text
 * for any other name. getIcon picks a drawable by the same name, with a fallback icon. Every
 * getter switches on name, and a switch on a null String throws NullPointerException, so name must
 * be set first.
 */
package llc.mis.progres.db.models;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

@Entity(tableName = "roles")
public class ReRole {
	@PrimaryKey
	public long id;

	public String title;
	public String description;

	public String name;

	public boolean invitable;
	public String inviteDescription;

	public ReRole() {

	}

	/**
	 * Builds a role locally; such roles are always invitable and have an empty invite description.
	 */
	public ReRole(long mid, String mname, String mtitle, String mdescription) {
		id = mid;
		name = mname;
		title = mtitle;
		description = mdescription;
		invitable = true;
		inviteDescription = "";
	}

	/**
	 * Missing attributes leave title, description and name null and invitable false. Present
	 * attributes turn absent strings into "" and an absent flag into false.
	 */
	public ReRole(JSONObject obj) {
		id = obj.optLong("id");
		JSONObject attributes = obj.optJSONObject("attributes");
		if(attributes != null) {
			title = attributes.optString("title");
			description = attributes.optString("description");
			name = attributes.optString("name");
			invitable = attributes.optBoolean("invitable");
			inviteDescription = attributes.optString("inviteDescription");
		}
	}

	/**
	 * foreman and worker map to two different titles but share one description and one invite text
	 * below.
	 */
	public String getTitle() {
    	Resources res = ReparoApplication.getInstance().getResources();
		switch (name) {
			case "owner":
				return res.getString(R.string.owner_rg);
			case "manager":
				return res.getString(R.string.supervisor_rg);
			case "designer":
				return res.getString(R.string.architect_rg);
			case "foreman":
				return res.getString(R.string.contractor_rg2);
			case "worker":
				return res.getString(R.string.contractor_rg);

			default:
				return title;
		}
	}

	public String getDescription() {
		Resources res = ReparoApplication.getInstance().getResources();
		switch (name) {
			case "owner":
				return res.getString(R.string.owner_rg_description);
			case "manager":
				return res.getString(R.string.supervisor_rg_description);
			case "designer":
				return res.getString(R.string.architect_rg_description);
			case "foreman":
				return res.getString(R.string.contractor_rg_description);
			case "worker":
				return res.getString(R.string.contractor_rg_description);

			default:
				return description;
		}
	}

	public String getInviteDescription() {
		Resources res = ReparoApplication.getInstance().getResources();
		switch (name) {
			case "owner":
				return res.getString(R.string.owner_rg_invite_description);
			case "manager":
				return res.getString(R.string.supervisor_rg_invite_description);
			case "designer":
				return res.getString(R.string.architect_rg_invite_description);
			case "foreman":
				return res.getString(R.string.contractor_rg_invite_description);
			case "worker":
				return res.getString(R.string.contractor_rg_invite_description);

			default:
				return inviteDescription;
		}
	}

	public void saveToDb() {
		ReparoApplication.getInstance().getDatabase().reRoleDao().insert(this);
	}

	/**
	 * Also covers "developer" and "other", which the text getters don't handle; foreman and worker
	 * share one icon, and any unknown name gets the wrench icon.
	 */
	public Drawable getIcon() {

		Resources res = ReparoApplication.getInstance().getResources();

		switch(name) {
			case "developer": {
				return res.getDrawable(R.drawable.icon_crane);
			}

			case "worker": {
				return res.getDrawable(R.drawable.builder_icon);
			}

			case "foreman": {
				return res.getDrawable(R.drawable.builder_icon);
			}

			case "manager": {
				return res.getDrawable(R.drawable.owner_icon);
			}

			case "designer": {
				return res.getDrawable(R.drawable.designer_icon);
			}

			case "owner": {
				return res.getDrawable(R.drawable.owner_icon);
			}

			case "other": {
				return res.getDrawable(R.drawable.obj_other);
			}
			default: {
				return res.getDrawable(R.drawable.icon_wrench);
			}
		}
	}
}
