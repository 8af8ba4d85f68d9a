/*
 * Stores ReFile objects in the ReFile table and reads them back through one RoomDatabase. Writes
 * go through a single insert adapter whose INSERT OR REPLACE statement is bound field by field
 * inside a transaction. The four reads share one pattern: acquire a pooled query, bind any id, and
 * open a cursor. Each then resolves column indexes by name, copies each row into a new ReFile, and
 * in finally closes the cursor and releases the query. The three list reads return an empty list
 * when nothing matches, while loadById returns one object or null.
 */
package llc.mis.progres.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReFile;

@SuppressWarnings("unchecked")
public final class ReFileDao_Impl implements ReFileDao {
  /**
   * Database handle used by the insert adapter and by every query method; it is supplied once and
   * never reassigned.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; it prepares the insert statement and reuses it for every call
   * to insert.
   */
  private final EntityInsertionAdapter<ReFile> __insertionAdapterOfReFile;

  public ReFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Twelve placeholders map to the twelve listed columns in order, and bind must use the same
    // positions. Adding a column means changing the column list, the placeholders and the bind
    // indexes together.
    this.__insertionAdapterOfReFile = new EntityInsertionAdapter<ReFile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReFile` (`id`,`authorId`,`state`,`filename`,`size`,`taskId`,`expenseId`,`created_at`,`url`,`preview_url`,`content_type`,`localpath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReFile value) {
        // Long fields are bound directly. The Java field spendingId is written to the expenseId
        // column at position 7, so field and column names differ here.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.authorId);
        // Each nullable string is checked first because bindString rejects null. A null field
        // becomes SQL NULL and comes back as null from getString on read.
        if (value.state == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.state);
        }
        if (value.fileName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fileName);
        }
        // With a file of 2048 bytes, the size column holds 2048 and getLong restores it exactly.
        stmt.bindLong(5, value.size);
        stmt.bindLong(6, value.taskId);
        stmt.bindLong(7, value.spendingId);
        if (value.createdAt == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.createdAt);
        }
        if (value.url == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.url);
        }
        if (value.previewUrl == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.previewUrl);
        }
        if (value.contentType == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.contentType);
        }
        if (value.localFilePath == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.localFilePath);
        }
      }
    };
  }

  @Override
  public void insert(final ReFile file) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If binding or executing throws, setTransactionSuccessful is skipped and endTransaction
      // rolls the write back.
      __insertionAdapterOfReFile.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ReFile> loadAll() {
    // Reads every row, archived or not, unlike the two filtered lookups below.
    final String _sql = "SELECT * FROM refile";
    // The query has no placeholders, so nothing is bound before it runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the statement without copying the cursor and without a cancellation signal, so the loop
    // reads the live cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once per call by name. A renamed or dropped column makes
      // getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      // The expenseId column fills the spendingId field, mirroring position 7 of the insert.
      final int _cursorIndexOfSpendingId = CursorUtil.getColumnIndexOrThrow(_cursor, "expenseId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localpath");
      // Presized to the row count; an empty table yields an empty list.
      final List<ReFile> _result = new ArrayList<ReFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReFile _item;
        _item = new ReFile();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        // State is copied as stored, so rows from loadAll can carry 'archieved' while the two
        // filtered reads never return it.
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        _item.spendingId = _cursor.getLong(_cursorIndexOfSpendingId);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.previewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        _item.contentType = _cursor.getString(_cursorIndexOfContentType);
        _item.localFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first and the statement then returned to the pool; both run even if
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReFile> loadByTaskId(final long taskID) {
    // Example: taskID 42 keeps rows with taskId 42 whose state is anything other than 'archieved'.
    // A row whose state is NULL is left out too, because a comparison with NULL is never true.
    final String _sql = "SELECT * FROM refile WHERE taskId = ? AND state != 'archieved'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as a long at position 1, the only placeholder.
    _statement.bindLong(_argIndex, taskID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfSpendingId = CursorUtil.getColumnIndexOrThrow(_cursor, "expenseId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localpath");
      final List<ReFile> _result = new ArrayList<ReFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReFile _item;
        _item = new ReFile();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        _item.spendingId = _cursor.getLong(_cursorIndexOfSpendingId);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.previewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        _item.contentType = _cursor.getString(_cursorIndexOfContentType);
        _item.localFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReFile> loadByExpenseId(final long expenseID) {
    // Same filter as loadByTaskId, but keyed on expenseId. That column is written from spendingId
    // on insert, so a file inserted with spendingId 7 is found by expenseID 7.
    final String _sql = "SELECT * FROM refile WHERE expenseId = ? AND state != 'archieved'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, expenseID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfSpendingId = CursorUtil.getColumnIndexOrThrow(_cursor, "expenseId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localpath");
      final List<ReFile> _result = new ArrayList<ReFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReFile _item;
        _item = new ReFile();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        _item.spendingId = _cursor.getLong(_cursorIndexOfSpendingId);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.previewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        _item.contentType = _cursor.getString(_cursorIndexOfContentType);
        _item.localFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReFile loadById(final long id) {
    // No state filter here, so an archived file is still returned when asked for by id.
    final String _sql = "SELECT * FROM refile WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfSpendingId = CursorUtil.getColumnIndexOrThrow(_cursor, "expenseId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "content_type");
      final int _cursorIndexOfLocalFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "localpath");
      final ReFile _result;
      // Only the first row is mapped; any further matches are ignored. An empty cursor yields
      // null, so callers must check before use.
      if(_cursor.moveToFirst()) {
        _result = new ReFile();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _result.state = _cursor.getString(_cursorIndexOfState);
        _result.fileName = _cursor.getString(_cursorIndexOfFileName);
        _result.size = _cursor.getLong(_cursorIndexOfSize);
        _result.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        _result.spendingId = _cursor.getLong(_cursorIndexOfSpendingId);
        _result.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.previewUrl = _cursor.getString(_cursorIndexOfPreviewUrl);
        _result.contentType = _cursor.getString(_cursorIndexOfContentType);
        _result.localFilePath = _cursor.getString(_cursorIndexOfLocalFilePath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
