/*
 * Implements ReStageDao on a RoomDatabase. The constructor builds an insert-or-replace adapter and
 * a delete-by-id adapter, and insert, insertBatch and delete each run one of them inside a
 * transaction. loadById and loadByProjectId run SELECT queries that map cursor rows onto new
 * ReStage objects. The six column names in the SQL, the bind positions and the cursor lookups must
 * stay in step, since each is matched by position or by name.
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

import llc.mis.progres.db.models.ReStage;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReStageDao_Impl implements ReStageDao {
  private final RoomDatabase __db;

  // Reused for single and batch inserts; a row with an existing id is replaced.
  private final EntityInsertionAdapter<ReStage> __insertionAdapterOfReStage;

  // Deletes by id alone; the stage's other fields are ignored.
  private final EntityDeletionOrUpdateAdapter<ReStage> __deletionAdapterOfReStage;

  public ReStageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReStage = new EntityInsertionAdapter<ReStage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReStage` (`id`,`project_id`,`title`,`description`,`icon_code`,`type`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReStage value) {
        // Positions follow the column list: 1 id, 2 project_id, 3 title, 4 description, 5
        // icon_code, 6 type.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.projectId);
        // Each string field is bound as SQL NULL when null, so a stage with only id and projectId
        // set is still stored.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.iconCode == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.iconCode);
        }
        if (value.type == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.type);
        }
      }
    };
    this.__deletionAdapterOfReStage = new EntityDeletionOrUpdateAdapter<ReStage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReStage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReStage value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final ReStage stage) {
    // Single-row insert in its own transaction; an exception skips setTransactionSuccessful, and
    // endTransaction then rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReStage.insert(stage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list is written in one transaction, so either every stage is stored or, on failure,
  // none is. An empty list commits with no change, and among duplicate ids in the list the last
  // one remains.
  @Override
  public void insertBatch(final List<ReStage> stages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReStage.insert(stages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReStage stage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matches the row by stage.id; an id missing from the table deletes nothing.
      __deletionAdapterOfReStage.handle(stage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the stage with this id, or null if none exists.
  @Override
  public ReStage loadById(final long id) {
    // The lowercase table name matches the ReStage table because SQLite table names ignore case.
    final String _sql = "SELECT * FROM restage WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The cursor comes straight from the database and must be closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIconCode = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_code");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final ReStage _result;
      // Only the first row is mapped; an empty cursor gives null.
      if(_cursor.moveToFirst()) {
        _result = new ReStage();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.description = _cursor.getString(_cursorIndexOfDescription);
        _result.iconCode = _cursor.getString(_cursorIndexOfIconCode);
        _result.type = _cursor.getString(_cursorIndexOfType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every stage of one project in whatever order SQLite yields them, or an empty list if
  // the project has none.
  @Override
  public List<ReStage> loadByProjectId(final long projectId) {
    final String _sql = "SELECT * FROM restage WHERE project_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, projectId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "project_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIconCode = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_code");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Sized to the row count up front so that adding rows does not reallocate.
      final List<ReStage> _result = new ArrayList<ReStage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReStage _item;
        _item = new ReStage();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.projectId = _cursor.getLong(_cursorIndexOfProjectId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        _item.iconCode = _cursor.getString(_cursorIndexOfIconCode);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
