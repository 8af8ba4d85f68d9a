/*
 * Stores ReProject objects in the ReProject table of a Room database and reads them back as new
 * ReProject objects. The constructor builds two statement adapters over one shared RoomDatabase:
 * one writes all 26 columns with INSERT OR REPLACE, the other deletes by id. insert and delete
 * each run their adapter inside a transaction of their own, while the four load methods run a
 * SELECT, find every column index by name and copy row values field by field into a fresh
 * ReProject. All calls block the calling thread, and each refuses to run inside a suspending
 * transaction because of assertNotSuspendingTransaction. SQLite matches table names without regard
 * to case, so the quoted `ReProject` in the writes and the plain reproject in the reads name the
 * same table.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReProject;

/**
 * Implements ReProjectDao on top of a single RoomDatabase; the two adapters are built once in the
 * constructor and reused by every insert and delete call, so their SQL is not rebuilt on each
 * call.
 */
@SuppressWarnings("unchecked")
public final class ReProjectDao_Impl implements ReProjectDao {
  /**
   * Database that every query, insert and delete in this class runs against, and whose transaction
   * methods wrap the writes.
   */
  private final RoomDatabase __db;

  /**
   * Writes one ReProject per call; because the SQL uses OR REPLACE, a row that breaks a uniqueness
   * constraint is removed and replaced instead of raising a constraint error.
   */
  private final EntityInsertionAdapter<ReProject> __insertionAdapterOfReProject;

  /**
   * Removes rows whose id equals the id of the object passed in; no other field of that object is
   * read.
   */
  private final EntityDeletionOrUpdateAdapter<ReProject> __deletionAdapterOfReProject;

  /**
   * Both adapters receive the same database so their statements compile against, and run on, that
   * connection.
   */
  public ReProjectDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReProject = new EntityInsertionAdapter<ReProject>(__db) {
      @Override
      public String createQuery() {
        // Placeholder positions follow this column list, so position 1 is id and 26 is lang;
        // adding, removing or reordering a column here means shifting every bind index below and
        // the column names the load methods look up.
        return "INSERT OR REPLACE INTO `ReProject` (`id`,`ownerId`,`title`,`state`,`project_type`,`rooms`,`bathrooms`,`area`,`height`,`walltype`,`repair_type`,`ceiling_type`,`estate_type`,`condition_type`,`windows`,`entrances`,`balconies`,`address`,`users_ids`,`not_registered_users_ids`,`deleted_users_ids`,`last_event_at`,`last_seen_event_at`,`has_new_events`,`currency`,`lang`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReProject value) {
        // id and ownerId are bound straight as longs with no null check, which shows they are
        // primitive fields that can never be null.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.ownerId);
        // Each String field is tested first and written as SQL NULL when absent, instead of being
        // handed to bindString; the load methods read such a NULL back as a null String, so null
        // survives a round trip.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.state == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.state);
        }
        if (value.projectType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.projectType);
        }
        // rooms and bathrooms are widened from int to long for bindLong; reading them back with
        // getInt narrows them again, which keeps every value in int range unchanged.
        stmt.bindLong(6, value.rooms);
        stmt.bindLong(7, value.bathrooms);
        // area is the only field bound as a floating-point number; height is bound as a whole
        // number like the counts, so a height is stored as an integer.
        stmt.bindDouble(8, value.area);
        stmt.bindLong(9, value.height);
        if (value.wallType == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.wallType);
        }
        if (value.repairType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.repairType);
        }
        if (value.ceilingType == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.ceilingType);
        }
        if (value.estateType == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.estateType);
        }
        if (value.conditionType == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.conditionType);
        }
        // windows, entrances and balconies follow the same int-to-long path as rooms.
        stmt.bindLong(15, value.windows);
        stmt.bindLong(16, value.entrances);
        stmt.bindLong(17, value.balconies);
        if (value.address == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.address);
        }
        // The user id lists are stored as single strings exactly as held in the object; nothing
        // here splits, checks or joins their contents.
        if (value.usersIds == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.usersIds);
        }
        if (value.notRegisteredUsersIds == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.notRegisteredUsersIds);
        }
        // The field deletedUsers is written to the column deleted_users_ids; the load methods use
        // the same pairing, so renaming either side alone breaks the round trip.
        if (value.deletedUsers == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.deletedUsers);
        }
        // Both event timestamps are stored as plain text, so any ordering or comparison on them
        // depends on the string format the caller uses.
        if (value.lastEventAt == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.lastEventAt);
        }
        if (value.lastSeenEventAt == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.lastSeenEventAt);
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // load methods treat any nonzero value as true, so a stored 2 would also read back as
        // true.
        final int _tmp;
        _tmp = value.hasNewEvents ? 1 : 0;
        stmt.bindLong(24, _tmp);
        if (value.currency == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.currency);
        }
        if (value.lang == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.lang);
        }
      }
    };
    // Built over the same database as the insertion adapter; its handle method binds one object,
    // runs the DELETE and reports how many rows it removed.
    this.__deletionAdapterOfReProject = new EntityDeletionOrUpdateAdapter<ReProject>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReProject` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReProject value) {
        // The id is the only bound value, matching the single placeholder in the DELETE.
        stmt.bindLong(1, value.id);
      }
    };
  }

  /**
   * Inserts or replaces one project inside its own transaction: the row becomes visible only after
   * setTransactionSuccessful and endTransaction, and if binding or executing throws,
   * endTransaction in finally runs without the success mark and the write is rolled back.
   */
  @Override
  public void insert(final ReProject proj) {
    // Checked before the transaction starts so that a call from inside a suspending transaction
    // fails at once instead of opening a blocking transaction beside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReProject.insert(proj);
      // Must come after the insert and before endTransaction; leaving it out would make every
      // insert roll back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id matches proj.id inside its own transaction; the count of removed rows
   * returned by handle is dropped, so deleting a project that is not stored finishes quietly with
   * no change.
   */
  @Override
  public void delete(final ReProject proj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfReProject.handle(proj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row whose id equals the argument, or null when none matches; for id 7 the query
   * runs as SELECT * FROM reproject WHERE id = 7 and, if a row exists, its 26 columns are copied
   * into a new ReProject.
   */
  @Override
  public ReProject loadById(final long id) {
    final String _sql = "SELECT * FROM reproject WHERE id = ?";
    // Takes a pooled query object with room for one argument; it must be released after use, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor and the null means no cancellation
    // signal, so the query cannot be cancelled from outside once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column index is found by name rather than assumed from position; a column missing
      // from the result makes getColumnIndexOrThrow throw before any row is read, so a schema
      // mismatch fails early instead of filling wrong fields.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "project_type");
      final int _cursorIndexOfRooms = CursorUtil.getColumnIndexOrThrow(_cursor, "rooms");
      final int _cursorIndexOfBathrooms = CursorUtil.getColumnIndexOrThrow(_cursor, "bathrooms");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWallType = CursorUtil.getColumnIndexOrThrow(_cursor, "walltype");
      final int _cursorIndexOfRepairType = CursorUtil.getColumnIndexOrThrow(_cursor, "repair_type");
      final int _cursorIndexOfCeilingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ceiling_type");
      final int _cursorIndexOfEstateType = CursorUtil.getColumnIndexOrThrow(_cursor, "estate_type");
      final int _cursorIndexOfConditionType = CursorUtil.getColumnIndexOrThrow(_cursor, "condition_type");
      final int _cursorIndexOfWindows = CursorUtil.getColumnIndexOrThrow(_cursor, "windows");
      final int _cursorIndexOfEntrances = CursorUtil.getColumnIndexOrThrow(_cursor, "entrances");
      final int _cursorIndexOfBalconies = CursorUtil.getColumnIndexOrThrow(_cursor, "balconies");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "users_ids");
      final int _cursorIndexOfNotRegisteredUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "not_registered_users_ids");
      final int _cursorIndexOfDeletedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_users_ids");
      final int _cursorIndexOfLastEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_at");
      final int _cursorIndexOfLastSeenEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_event_at");
      final int _cursorIndexOfHasNewEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_events");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final ReProject _result;
      // moveToFirst returns false when no row matched, which is the only way this method returns
      // null; if several rows matched, only the first is read.
      if(_cursor.moveToFirst()) {
        _result = new ReProject();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ownerId = _cursor.getLong(_cursorIndexOfOwnerId);
        // getString returns null for a NULL column, restoring the nulls the insertion adapter
        // wrote with bindNull.
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.projectType = _cursor.getString(_cursorIndexOfProjectType);
        _result.rooms = _cursor.getInt(_cursorIndexOfRooms);
        _result.bathrooms = _cursor.getInt(_cursorIndexOfBathrooms);
        // area is read with getDouble, matching the bindDouble used on insert; the other numeric
        // columns are read as ints.
        _result.area = _cursor.getDouble(_cursorIndexOfArea);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.wallType = _cursor.getString(_cursorIndexOfWallType);
        _result.repairType = _cursor.getString(_cursorIndexOfRepairType);
        _result.ceilingType = _cursor.getString(_cursorIndexOfCeilingType);
        _result.estateType = _cursor.getString(_cursorIndexOfEstateType);
        _result.conditionType = _cursor.getString(_cursorIndexOfConditionType);
        _result.windows = _cursor.getInt(_cursorIndexOfWindows);
        _result.entrances = _cursor.getInt(_cursorIndexOfEntrances);
        _result.balconies = _cursor.getInt(_cursorIndexOfBalconies);
        _result.address = _cursor.getString(_cursorIndexOfAddress);
        _result.usersIds = _cursor.getString(_cursorIndexOfUsersIds);
        _result.notRegisteredUsersIds = _cursor.getString(_cursorIndexOfNotRegisteredUsersIds);
        // Reads column deleted_users_ids into deletedUsers, the same pairing the insert uses.
        _result.deletedUsers = _cursor.getString(_cursorIndexOfDeletedUsers);
        _result.lastEventAt = _cursor.getString(_cursorIndexOfLastEventAt);
        _result.lastSeenEventAt = _cursor.getString(_cursorIndexOfLastSeenEventAt);
        final int _tmp;
        // The stored 0 or 1 becomes a boolean by comparing against zero, the reverse of the
        // mapping in bind.
        _tmp = _cursor.getInt(_cursorIndexOfHasNewEvents);
        _result.hasNewEvents = _tmp != 0;
        _result.currency = _cursor.getString(_cursorIndexOfCurrency);
        _result.lang = _cursor.getString(_cursorIndexOfLang);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement sit in finally, so both run even when a
      // column lookup throws, and the pooled statement always goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored project in the order SQLite hands rows back, which the query does not fix
   * since it has no ORDER BY; an empty table gives an empty list, never null.
   */
  @Override
  public List<ReProject> loadAll() {
    final String _sql = "SELECT * FROM reproject";
    // Zero argument slots are acquired because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "project_type");
      final int _cursorIndexOfRooms = CursorUtil.getColumnIndexOrThrow(_cursor, "rooms");
      final int _cursorIndexOfBathrooms = CursorUtil.getColumnIndexOrThrow(_cursor, "bathrooms");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWallType = CursorUtil.getColumnIndexOrThrow(_cursor, "walltype");
      final int _cursorIndexOfRepairType = CursorUtil.getColumnIndexOrThrow(_cursor, "repair_type");
      final int _cursorIndexOfCeilingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ceiling_type");
      final int _cursorIndexOfEstateType = CursorUtil.getColumnIndexOrThrow(_cursor, "estate_type");
      final int _cursorIndexOfConditionType = CursorUtil.getColumnIndexOrThrow(_cursor, "condition_type");
      final int _cursorIndexOfWindows = CursorUtil.getColumnIndexOrThrow(_cursor, "windows");
      final int _cursorIndexOfEntrances = CursorUtil.getColumnIndexOrThrow(_cursor, "entrances");
      final int _cursorIndexOfBalconies = CursorUtil.getColumnIndexOrThrow(_cursor, "balconies");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "users_ids");
      final int _cursorIndexOfNotRegisteredUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "not_registered_users_ids");
      final int _cursorIndexOfDeletedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_users_ids");
      final int _cursorIndexOfLastEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_at");
      final int _cursorIndexOfLastSeenEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_event_at");
      final int _cursorIndexOfHasNewEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_events");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      // The list is sized up front from the cursor's row count, so adding the rows never forces
      // the list to grow.
      final List<ReProject> _result = new ArrayList<ReProject>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once; with
      // three rows the loop runs three times and returns a list of three new objects, none of them
      // shared.
      while(_cursor.moveToNext()) {
        final ReProject _item;
        _item = new ReProject();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.ownerId = _cursor.getLong(_cursorIndexOfOwnerId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.projectType = _cursor.getString(_cursorIndexOfProjectType);
        _item.rooms = _cursor.getInt(_cursorIndexOfRooms);
        _item.bathrooms = _cursor.getInt(_cursorIndexOfBathrooms);
        _item.area = _cursor.getDouble(_cursorIndexOfArea);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        _item.wallType = _cursor.getString(_cursorIndexOfWallType);
        _item.repairType = _cursor.getString(_cursorIndexOfRepairType);
        _item.ceilingType = _cursor.getString(_cursorIndexOfCeilingType);
        _item.estateType = _cursor.getString(_cursorIndexOfEstateType);
        _item.conditionType = _cursor.getString(_cursorIndexOfConditionType);
        _item.windows = _cursor.getInt(_cursorIndexOfWindows);
        _item.entrances = _cursor.getInt(_cursorIndexOfEntrances);
        _item.balconies = _cursor.getInt(_cursorIndexOfBalconies);
        _item.address = _cursor.getString(_cursorIndexOfAddress);
        _item.usersIds = _cursor.getString(_cursorIndexOfUsersIds);
        _item.notRegisteredUsersIds = _cursor.getString(_cursorIndexOfNotRegisteredUsersIds);
        _item.deletedUsers = _cursor.getString(_cursorIndexOfDeletedUsers);
        _item.lastEventAt = _cursor.getString(_cursorIndexOfLastEventAt);
        _item.lastSeenEventAt = _cursor.getString(_cursorIndexOfLastSeenEventAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewEvents);
        // Same nonzero test as the single-row readers, applied separately to each row.
        _item.hasNewEvents = _tmp != 0;
        _item.currency = _cursor.getString(_cursorIndexOfCurrency);
        _item.lang = _cursor.getString(_cursorIndexOfLang);
        _result.add(_item);
      }
      // Returned only after all rows are copied; the cursor is closed in finally right after, so
      // the list holds no reference to it.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose ownerId equals the argument, or null when none does; when an owner
   * has several projects, only one is returned, and since the query has no ORDER BY, the row order
   * SQLite chooses decides which one.
   */
  @Override
  public ReProject loadByOwnerId(final long ownerId) {
    final String _sql = "SELECT * FROM reproject WHERE ownerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // ownerId fills the single placeholder at position 1, the same binding pattern loadById uses
    // for id.
    _statement.bindLong(_argIndex, ownerId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "project_type");
      final int _cursorIndexOfRooms = CursorUtil.getColumnIndexOrThrow(_cursor, "rooms");
      final int _cursorIndexOfBathrooms = CursorUtil.getColumnIndexOrThrow(_cursor, "bathrooms");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWallType = CursorUtil.getColumnIndexOrThrow(_cursor, "walltype");
      final int _cursorIndexOfRepairType = CursorUtil.getColumnIndexOrThrow(_cursor, "repair_type");
      final int _cursorIndexOfCeilingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ceiling_type");
      final int _cursorIndexOfEstateType = CursorUtil.getColumnIndexOrThrow(_cursor, "estate_type");
      final int _cursorIndexOfConditionType = CursorUtil.getColumnIndexOrThrow(_cursor, "condition_type");
      final int _cursorIndexOfWindows = CursorUtil.getColumnIndexOrThrow(_cursor, "windows");
      final int _cursorIndexOfEntrances = CursorUtil.getColumnIndexOrThrow(_cursor, "entrances");
      final int _cursorIndexOfBalconies = CursorUtil.getColumnIndexOrThrow(_cursor, "balconies");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "users_ids");
      final int _cursorIndexOfNotRegisteredUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "not_registered_users_ids");
      final int _cursorIndexOfDeletedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_users_ids");
      final int _cursorIndexOfLastEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_at");
      final int _cursorIndexOfLastSeenEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_event_at");
      final int _cursorIndexOfHasNewEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_events");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final ReProject _result;
      // Only the first row is mapped; any further rows for the same owner stay unread and are
      // dropped when the cursor closes.
      if(_cursor.moveToFirst()) {
        _result = new ReProject();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ownerId = _cursor.getLong(_cursorIndexOfOwnerId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.projectType = _cursor.getString(_cursorIndexOfProjectType);
        _result.rooms = _cursor.getInt(_cursorIndexOfRooms);
        _result.bathrooms = _cursor.getInt(_cursorIndexOfBathrooms);
        _result.area = _cursor.getDouble(_cursorIndexOfArea);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.wallType = _cursor.getString(_cursorIndexOfWallType);
        _result.repairType = _cursor.getString(_cursorIndexOfRepairType);
        _result.ceilingType = _cursor.getString(_cursorIndexOfCeilingType);
        _result.estateType = _cursor.getString(_cursorIndexOfEstateType);
        _result.conditionType = _cursor.getString(_cursorIndexOfConditionType);
        _result.windows = _cursor.getInt(_cursorIndexOfWindows);
        _result.entrances = _cursor.getInt(_cursorIndexOfEntrances);
        _result.balconies = _cursor.getInt(_cursorIndexOfBalconies);
        _result.address = _cursor.getString(_cursorIndexOfAddress);
        _result.usersIds = _cursor.getString(_cursorIndexOfUsersIds);
        _result.notRegisteredUsersIds = _cursor.getString(_cursorIndexOfNotRegisteredUsersIds);
        _result.deletedUsers = _cursor.getString(_cursorIndexOfDeletedUsers);
        _result.lastEventAt = _cursor.getString(_cursorIndexOfLastEventAt);
        _result.lastSeenEventAt = _cursor.getString(_cursorIndexOfLastSeenEventAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewEvents);
        _result.hasNewEvents = _tmp != 0;
        _result.currency = _cursor.getString(_cursorIndexOfCurrency);
        _result.lang = _cursor.getString(_cursorIndexOfLang);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Same cleanup order as the other readers: cursor first, then the pooled statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one project from the table or null when the table is empty; it runs the same
   * unfiltered SELECT as loadAll but maps only the row the cursor lands on first, with no ORDER BY
   * to fix which row that is.
   */
  @Override
  public ReProject loadFirst() {
    // No LIMIT is used, so SQLite may produce every row even though only the first is read.
    final String _sql = "SELECT * FROM reproject";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfProjectType = CursorUtil.getColumnIndexOrThrow(_cursor, "project_type");
      final int _cursorIndexOfRooms = CursorUtil.getColumnIndexOrThrow(_cursor, "rooms");
      final int _cursorIndexOfBathrooms = CursorUtil.getColumnIndexOrThrow(_cursor, "bathrooms");
      final int _cursorIndexOfArea = CursorUtil.getColumnIndexOrThrow(_cursor, "area");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfWallType = CursorUtil.getColumnIndexOrThrow(_cursor, "walltype");
      final int _cursorIndexOfRepairType = CursorUtil.getColumnIndexOrThrow(_cursor, "repair_type");
      final int _cursorIndexOfCeilingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ceiling_type");
      final int _cursorIndexOfEstateType = CursorUtil.getColumnIndexOrThrow(_cursor, "estate_type");
      final int _cursorIndexOfConditionType = CursorUtil.getColumnIndexOrThrow(_cursor, "condition_type");
      final int _cursorIndexOfWindows = CursorUtil.getColumnIndexOrThrow(_cursor, "windows");
      final int _cursorIndexOfEntrances = CursorUtil.getColumnIndexOrThrow(_cursor, "entrances");
      final int _cursorIndexOfBalconies = CursorUtil.getColumnIndexOrThrow(_cursor, "balconies");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "users_ids");
      final int _cursorIndexOfNotRegisteredUsersIds = CursorUtil.getColumnIndexOrThrow(_cursor, "not_registered_users_ids");
      final int _cursorIndexOfDeletedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_users_ids");
      final int _cursorIndexOfLastEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_event_at");
      final int _cursorIndexOfLastSeenEventAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen_event_at");
      final int _cursorIndexOfHasNewEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_events");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final ReProject _result;
      // An empty table makes moveToFirst return false, giving null, the same rule as in loadById
      // and loadByOwnerId.
      if(_cursor.moveToFirst()) {
        _result = new ReProject();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.ownerId = _cursor.getLong(_cursorIndexOfOwnerId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.projectType = _cursor.getString(_cursorIndexOfProjectType);
        _result.rooms = _cursor.getInt(_cursorIndexOfRooms);
        _result.bathrooms = _cursor.getInt(_cursorIndexOfBathrooms);
        _result.area = _cursor.getDouble(_cursorIndexOfArea);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        _result.wallType = _cursor.getString(_cursorIndexOfWallType);
        _result.repairType = _cursor.getString(_cursorIndexOfRepairType);
        _result.ceilingType = _cursor.getString(_cursorIndexOfCeilingType);
        _result.estateType = _cursor.getString(_cursorIndexOfEstateType);
        _result.conditionType = _cursor.getString(_cursorIndexOfConditionType);
        _result.windows = _cursor.getInt(_cursorIndexOfWindows);
        _result.entrances = _cursor.getInt(_cursorIndexOfEntrances);
        _result.balconies = _cursor.getInt(_cursorIndexOfBalconies);
        _result.address = _cursor.getString(_cursorIndexOfAddress);
        _result.usersIds = _cursor.getString(_cursorIndexOfUsersIds);
        _result.notRegisteredUsersIds = _cursor.getString(_cursorIndexOfNotRegisteredUsersIds);
        _result.deletedUsers = _cursor.getString(_cursorIndexOfDeletedUsers);
        _result.lastEventAt = _cursor.getString(_cursorIndexOfLastEventAt);
        _result.lastSeenEventAt = _cursor.getString(_cursorIndexOfLastSeenEventAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewEvents);
        // Flag decoding matches the other readers, so a project read here has the same
        // hasNewEvents value as one read through loadAll.
        _result.hasNewEvents = _tmp != 0;
        _result.currency = _cursor.getString(_cursorIndexOfCurrency);
        _result.lang = _cursor.getString(_cursorIndexOfLang);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cleanup runs whether or not a row was found, and on any exception from the column lookups
      // or reads.
      _cursor.close();
      _statement.release();
    }
  }
}
