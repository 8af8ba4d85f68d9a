/*
 * Builds the SQLite helper behind RoomDB. On first creation it writes all eleven entity tables
 * plus Room's bookkeeping table, and on every open it stores the database handle and starts change
 * tracking before any user callback runs. The same table list is repeated in createAllTables,
 * dropAllTables, createInvalidationTracker and clearAllTables, so adding or renaming a table means
 * editing all four to match the DAO SQL. DAO accessors build each implementation on first use and
 * keep it in a volatile field, so all callers share one instance per DAO.
 */
package llc.mis.progres.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import llc.mis.progres.db.dao.ReEventDao;
import llc.mis.progres.db.dao.ReEventDao_Impl;
import llc.mis.progres.db.dao.ReExpenseDao;
import llc.mis.progres.db.dao.ReExpenseDao_Impl;
import llc.mis.progres.db.dao.ReFileDao;
import llc.mis.progres.db.dao.ReFileDao_Impl;
import llc.mis.progres.db.dao.ReNotRegisteredUserDao;
import llc.mis.progres.db.dao.ReNotRegisteredUserDao_Impl;
import llc.mis.progres.db.dao.ReNoteDao;
import llc.mis.progres.db.dao.ReNoteDao_Impl;
import llc.mis.progres.db.dao.ReProjectDao;
import llc.mis.progres.db.dao.ReProjectDao_Impl;
import llc.mis.progres.db.dao.ReRoleDao;
import llc.mis.progres.db.dao.ReRoleDao_Impl;
import llc.mis.progres.db.dao.ReStageDao;
import llc.mis.progres.db.dao.ReStageDao_Impl;
import llc.mis.progres.db.dao.ReTaskDao;
import llc.mis.progres.db.dao.ReTaskDao_Impl;
import llc.mis.progres.db.dao.ReUserDao;
import llc.mis.progres.db.dao.ReUserDao_Impl;
import llc.mis.progres.db.dao.UserRoleDao;
import llc.mis.progres.db.dao.UserRoleDao_Impl;

/**
 * Room database implementation. Room.databaseBuilder finds this class by name (RoomDB + "_Impl").
 * The tables are named and laid out as the SQL of the DAO implementations uses them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDB_Impl extends RoomDB {
  // Cached DAO instances, null until their accessor first runs; volatile lets a thread that skips
  // the lock see a fully built DAO.
  private volatile ReProjectDao _reProjectDao;

  private volatile ReStageDao _reStageDao;

  private volatile ReTaskDao _reTaskDao;

  private volatile ReExpenseDao _reExpenseDao;

  private volatile ReFileDao _reFileDao;

  private volatile ReNoteDao _reNoteDao;

  private volatile ReRoleDao _reRoleDao;

  private volatile ReUserDao _reUserDao;

  private volatile UserRoleDao _userRoleDao;

  private volatile ReNotRegisteredUserDao _reNotRegisteredUserDao;

  private volatile ReEventDao _reEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 here must equal the @Database version; the first hash string matches the one
    // createAllTables inserts, and RoomOpenHelper checks the stored row against these strings when
    // an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Numeric and flag columns are NOT NULL while TEXT columns accept NULL, matching how the
        // DAOs bind null strings; IF NOT EXISTS keeps a rerun from failing on a table that is
        // already there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReProject` (`id` INTEGER NOT NULL, `ownerId` INTEGER NOT NULL, `title` TEXT, `state` TEXT, `project_type` TEXT, `rooms` INTEGER NOT NULL, `bathrooms` INTEGER NOT NULL, `area` REAL NOT NULL, `height` INTEGER NOT NULL, `walltype` TEXT, `repair_type` TEXT, `ceiling_type` TEXT, `estate_type` TEXT, `condition_type` TEXT, `windows` INTEGER NOT NULL, `entrances` INTEGER NOT NULL, `balconies` INTEGER NOT NULL, `address` TEXT, `users_ids` TEXT, `not_registered_users_ids` TEXT, `deleted_users_ids` TEXT, `last_event_at` TEXT, `last_seen_event_at` TEXT, `has_new_events` INTEGER NOT NULL, `currency` TEXT, `lang` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReStage` (`id` INTEGER NOT NULL, `project_id` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `icon_code` TEXT, `type` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReTask` (`id` INTEGER NOT NULL, `stage_id` INTEGER NOT NULL, `title` TEXT, `state` TEXT, `author_id` INTEGER NOT NULL, `performer_id` INTEGER NOT NULL, `due_date` TEXT, `created_at` TEXT, `files` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReExpense` (`id` INTEGER NOT NULL, `task_id` INTEGER NOT NULL, `author_id` INTEGER NOT NULL, `title` TEXT, `due_date` TEXT, `category` TEXT, `state` TEXT, `created_at` TEXT, `price_plan` REAL NOT NULL, `price_actual` REAL NOT NULL, `quantity` REAL NOT NULL, `measure` TEXT, `files` TEXT, `hasAttachments` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ReFile and ReEvent use camelCase column names while most other tables use snake_case;
        // DAO SQL must match each table's exact spelling.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReFile` (`id` INTEGER NOT NULL, `authorId` INTEGER NOT NULL, `state` TEXT, `filename` TEXT, `size` INTEGER NOT NULL, `taskId` INTEGER NOT NULL, `expenseId` INTEGER NOT NULL, `created_at` TEXT, `url` TEXT, `preview_url` TEXT, `content_type` TEXT, `localpath` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReNote` (`id` INTEGER NOT NULL, `task_id` INTEGER NOT NULL, `text` TEXT, `created_at` TEXT, `author_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReRole` (`id` INTEGER NOT NULL, `title` TEXT, `description` TEXT, `name` TEXT, `invitable` INTEGER NOT NULL, `invite_description` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReUser` (`id` INTEGER NOT NULL, `email` TEXT, `user_name` TEXT, `name` TEXT, `phone` TEXT, `role` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserRole` (`id` INTEGER NOT NULL, `role_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `project_id` INTEGER NOT NULL, `state` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReUserNotRegistered` (`id` INTEGER NOT NULL, `phone` TEXT, `project_id` INTEGER NOT NULL, `role_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ReEvent` (`id` INTEGER NOT NULL, `checked` INTEGER NOT NULL, `title` TEXT, `eventType` TEXT, `createdAt` TEXT, `author` TEXT, `entityId` INTEGER NOT NULL, `projectId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room's bookkeeping table keeps one row, id 42, holding the schema identity hash; INSERT
        // OR REPLACE keeps it a single row if creation runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3feabcdadd06c01ca163b6d967c81776')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the eleven entity tables; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `ReProject`");
        _db.execSQL("DROP TABLE IF EXISTS `ReStage`");
        _db.execSQL("DROP TABLE IF EXISTS `ReTask`");
        _db.execSQL("DROP TABLE IF EXISTS `ReExpense`");
        _db.execSQL("DROP TABLE IF EXISTS `ReFile`");
        _db.execSQL("DROP TABLE IF EXISTS `ReNote`");
        _db.execSQL("DROP TABLE IF EXISTS `ReRole`");
        _db.execSQL("DROP TABLE IF EXISTS `ReUser`");
        _db.execSQL("DROP TABLE IF EXISTS `UserRole`");
        _db.execSQL("DROP TABLE IF EXISTS `ReUserNotRegistered`");
        _db.execSQL("DROP TABLE IF EXISTS `ReEvent`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered on the database builder and is null when none were
        // added, hence the check before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open handle and starts invalidation tracking on it before user onOpen
        // callbacks, so a callback that queries or observes tables finds both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes the triggers Room keeps for full-text tables before a migration changes the
        // schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The schema is the one createAllTables writes; a stored identity hash that differs makes
        // RoomOpenHelper throw before this runs.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3feabcdadd06c01ca163b6d967c81776", "3d4694f9ee0b89927daf11387b3d02d0");
    // Wraps the Room callback in a configuration carrying the app context and the database file
    // name from the builder; the builder's factory then makes the actual helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists every table watched for changes; a table left out here would never notify observers
    // when its rows change.
    return new InvalidationTracker(this, "ReProject","ReStage","ReTask","ReExpense","ReFile","ReNote","ReRole","ReUser","UserRole","ReUserNotRegistered","ReEvent");
  }

  @Override
  public void clearAllTables() {
    // Deleting every table blocks, so this throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eleven deletes run in one transaction, so a failure part way rolls every one back
      // instead of leaving some tables empty.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ReProject`");
      _db.execSQL("DELETE FROM `ReStage`");
      _db.execSQL("DELETE FROM `ReTask`");
      _db.execSQL("DELETE FROM `ReExpense`");
      _db.execSQL("DELETE FROM `ReFile`");
      _db.execSQL("DELETE FROM `ReNote`");
      _db.execSQL("DELETE FROM `ReRole`");
      _db.execSQL("DELETE FROM `ReUser`");
      _db.execSQL("DELETE FROM `UserRole`");
      _db.execSQL("DELETE FROM `ReUserNotRegistered`");
      _db.execSQL("DELETE FROM `ReEvent`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction first lets the checkpoint and VACUUM run; the checkpoint moves
      // write-ahead log pages into the main file so VACUUM can shrink it.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so when this is called within an outer
      // transaction the deletes still stand but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ReProjectDao reProjectDao() {
    // Double-checked locking: the unsynchronized read serves the common case, and the second null
    // check under the lock stops two threads that both saw null from building two DAOs.
    if (_reProjectDao != null) {
      return _reProjectDao;
    } else {
      synchronized(this) {
        if(_reProjectDao == null) {
          _reProjectDao = new ReProjectDao_Impl(this);
        }
        return _reProjectDao;
      }
    }
  }

  // Same lazy, locked creation as reProjectDao, repeated for every remaining DAO.
  @Override
  public ReStageDao reStageDao() {
    if (_reStageDao != null) {
      return _reStageDao;
    } else {
      synchronized(this) {
        if(_reStageDao == null) {
          _reStageDao = new ReStageDao_Impl(this);
        }
        return _reStageDao;
      }
    }
  }

  // Named reWorkDao but returns the ReTask DAO, cached in _reTaskDao.
  @Override
  public ReTaskDao reWorkDao() {
    if (_reTaskDao != null) {
      return _reTaskDao;
    } else {
      synchronized(this) {
        if(_reTaskDao == null) {
          _reTaskDao = new ReTaskDao_Impl(this);
        }
        return _reTaskDao;
      }
    }
  }

  @Override
  public ReExpenseDao reExpenseDao() {
    if (_reExpenseDao != null) {
      return _reExpenseDao;
    } else {
      synchronized(this) {
        if(_reExpenseDao == null) {
          _reExpenseDao = new ReExpenseDao_Impl(this);
        }
        return _reExpenseDao;
      }
    }
  }

  @Override
  public ReFileDao reFileDao() {
    if (_reFileDao != null) {
      return _reFileDao;
    } else {
      synchronized(this) {
        if(_reFileDao == null) {
          _reFileDao = new ReFileDao_Impl(this);
        }
        return _reFileDao;
      }
    }
  }

  @Override
  public ReNoteDao reNoteDao() {
    if (_reNoteDao != null) {
      return _reNoteDao;
    } else {
      synchronized(this) {
        if(_reNoteDao == null) {
          _reNoteDao = new ReNoteDao_Impl(this);
        }
        return _reNoteDao;
      }
    }
  }

  @Override
  public ReRoleDao reRoleDao() {
    if (_reRoleDao != null) {
      return _reRoleDao;
    } else {
      synchronized(this) {
        if(_reRoleDao == null) {
          _reRoleDao = new ReRoleDao_Impl(this);
        }
        return _reRoleDao;
      }
    }
  }

  @Override
  public ReUserDao reUserDao() {
    if (_reUserDao != null) {
      return _reUserDao;
    } else {
      synchronized(this) {
        if(_reUserDao == null) {
          _reUserDao = new ReUserDao_Impl(this);
        }
        return _reUserDao;
      }
    }
  }

  @Override
  public UserRoleDao userRoleDao() {
    if (_userRoleDao != null) {
      return _userRoleDao;
    } else {
      synchronized(this) {
        if(_userRoleDao == null) {
          _userRoleDao = new UserRoleDao_Impl(this);
        }
        return _userRoleDao;
      }
    }
  }

  @Override
  public ReNotRegisteredUserDao reNotRegisteredUserDao() {
    if (_reNotRegisteredUserDao != null) {
      return _reNotRegisteredUserDao;
    } else {
      synchronized(this) {
        if(_reNotRegisteredUserDao == null) {
          _reNotRegisteredUserDao = new ReNotRegisteredUserDao_Impl(this);
        }
        return _reNotRegisteredUserDao;
      }
    }
  }

  @Override
  public ReEventDao reEventDao() {
    if (_reEventDao != null) {
      return _reEventDao;
    } else {
      synchronized(this) {
        if(_reEventDao == null) {
          _reEventDao = new ReEventDao_Impl(this);
        }
        return _reEventDao;
      }
    }
  }
}
