/*
 * Declares the Room database over eleven entity tables at schema version 1, with no schema file
 * exported, and exposes one accessor per table DAO. Each DAO runs its SQL against the tables
 * RoomDB_Impl creates, so a new entity needs both an entry in the entities list and an accessor
 * here.
 */
package llc.mis.progres.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import llc.mis.progres.db.dao.ReEventDao;
import llc.mis.progres.db.dao.ReExpenseDao;
import llc.mis.progres.db.dao.ReFileDao;
import llc.mis.progres.db.dao.ReNotRegisteredUserDao;
import llc.mis.progres.db.dao.ReNoteDao;
import llc.mis.progres.db.dao.ReProjectDao;
import llc.mis.progres.db.dao.ReRoleDao;
import llc.mis.progres.db.dao.ReStageDao;
import llc.mis.progres.db.dao.ReTaskDao;
import llc.mis.progres.db.dao.ReUserDao;
import llc.mis.progres.db.dao.UserRoleDao;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReNote;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReRole;
import llc.mis.progres.db.models.ReStage;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;
import llc.mis.progres.db.models.UserRole;

/**
 * The app's local database. Room.databaseBuilder instantiates RoomDB_Impl, which creates the
 * tables and the DAOs.
 */
@Database(entities = {ReProject.class, ReStage.class, ReTask.class, ReExpense.class, ReFile.class,
        ReNote.class, ReRole.class, ReUser.class, UserRole.class, ReUserNotRegistered.class,
        ReEvent.class}, version = 1, exportSchema = false)
public abstract class RoomDB extends RoomDatabase {
    // Every accessor is abstract; RoomDB_Impl returns one lazily built instance per DAO for the
    // life of the database object.
    public abstract ReProjectDao reProjectDao();

    public abstract ReStageDao reStageDao();

    // Returns the DAO for ReTask rows, backed by ReTaskDao_Impl; callers reach task rows through
    // this name.
    public abstract ReTaskDao reWorkDao();

    public abstract ReExpenseDao reExpenseDao();

    public abstract ReFileDao reFileDao();

    public abstract ReNoteDao reNoteDao();

    public abstract ReRoleDao reRoleDao();

    public abstract ReUserDao reUserDao();

    public abstract UserRoleDao userRoleDao();

    // Serves the ReUserNotRegistered table.
    public abstract ReNotRegisteredUserDao reNotRegisteredUserDao();

    public abstract ReEventDao reEventDao();
}
