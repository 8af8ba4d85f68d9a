/*
 * Holds the role list in a lazily created, process-wide singleton. Roles are loaded from the local
 * database through reRoleDao whenever the list is null or empty, and setRoles replaces the whole
 * list. init loads from the database and then calls ApiManager.getRoles(null). The id getters
 * match lowercased Russian titles and return 0 when nothing matches. getDrawableForRole maps
 * English role keys to icons.
 */
package llc.mis.progres.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.db.models.ReRole;

public class RolesUtil {
    private List<ReRole> roles;

    private static RolesUtil instance;

    /**
     * The outer check avoids taking the lock once an instance exists, and the recheck inside the
     * lock stops two threads from each creating one.
     */
    public static RolesUtil getInstance() {
        RolesUtil localInstance = instance;
        if(localInstance == null){
            synchronized (RolesUtil.class){
                localInstance = instance;
                if(localInstance == null){
                    instance = localInstance = new RolesUtil();
                }
            }
        }
        return localInstance;
    }

    public void init(){
        loadRolesIfNeeded();
        ApiManager.getInstance().getRoles(null);
    }

    public void clear(){
        // After clearing, the next access reloads the list from the database.
        if(roles != null)
            roles = null;
    }

    public void setRoles(ArrayList<ReRole> roles) {
        this.roles = roles;
    }

    /**
     * Titles are lowercased with the default locale before the comparison, and 0 is returned both
     * for no match and for an empty or null list.
     */
    public long getDesignerRoleId(){
        loadRolesIfNeeded();
        if(roles != null){
            for(int i = 0; i<roles.size(); i++){
                if(roles.get(i).title.toLowerCase().equals("дизайнер")){
                    return roles.get(i).id;
                }
            }
        }
        return 0;
    }

    public long getBuilderRoleId(){
        loadRolesIfNeeded();
        if(roles != null){
            for(int i = 0; i<roles.size(); i++){
                if(roles.get(i).title.toLowerCase().equals("бригадир")){
                    return roles.get(i).id;
                }
            }
        }
        return 0;
    }

    public long getManagerRoleId(){
        loadRolesIfNeeded();
        if(roles != null){
            for(int i = 0; i<roles.size(); i++){
                if(roles.get(i).title.toLowerCase().equals("управляющий")){
                    return roles.get(i).id;
                }
            }
        }
        return 0;
    }

    public long getOwnerRoleId(){
        loadRolesIfNeeded();
        if(roles != null){
            for(int i = 0; i<roles.size(); i++){
                if(roles.get(i).title.toLowerCase().equals("заказчик")){
                    return roles.get(i).id;
                }
            }
        }
        return 0;
    }

    private void loadRolesIfNeeded(){
        // An empty list counts as not loaded, so with no roles stored, the database is queried
        // again on every call.
        if(roles == null || roles.size() == 0)
            loadRolesFromDb();
    }

    public List<ReRole> getRoles() {
        loadRolesIfNeeded();
        return roles;
    }

    public List<ReRole> getInvitableRoles(){
        loadRolesIfNeeded();
        List<ReRole> res = new ArrayList<>();
        // Unlike the id getters, this method relies on loadAll returning a list and not null.
        for(int i=0; i<roles.size(); i++){
            if(roles.get(i).invitable){
                res.add(roles.get(i));
            }
        }
        return res;
    }

    public String getRoleNameById(long id){
        loadRolesIfNeeded();
        // This is a linear scan, and an unknown id yields an empty string.
        for(int i=0; i<roles.size(); i++){
            if(roles.get(i).id == id)
                return roles.get(i).getTitle();
        }
        return "";
    }

    private void loadRolesFromDb(){
        roles = ReparoApplication.getInstance().getDatabase().reRoleDao().loadAll();
    }

    public Drawable getDrawableForRole(Context context, String role){
        // role must not be null. Any key other than designer, owner or manager gets the builder
        // icon, and manager shares the owner icon.
        if(role.equals("designer")){
            return context.getResources().getDrawable(R.drawable.designer_icon);
        }else if(role.equals("owner")){
            return context.getResources().getDrawable(R.drawable.owner_icon);
        }else if(role.equals("manager")){
            return context.getResources().getDrawable(R.drawable.owner_icon);
        }else {
            return context.getResources().getDrawable(R.drawable.builder_icon);
        }
    }
}
