/*
 * Implements ReNoteDao over a RoomDatabase. The constructor builds an insert-or-replace adapter
 * and a delete-by-id adapter once, and insert and delete run them inside transactions.
 * loadAllForTask queries by task_id and copies each cursor row into a new ReNote.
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

import llc.mis.progres.db.models.ReNote;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReNoteDao_Impl implements ReNoteDao {
  private final RoomDatabase __db;

  // Binds five columns in the order of its INSERT column list; a note whose id already exists
  // replaces the stored row.
  private final EntityInsertionAdapter<ReNote> __insertionAdapterOfReNote;

  private final EntityDeletionOrUpdateAdapter<ReNote> __deletionAdapterOfReNote;

  public ReNoteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReNote = new EntityInsertionAdapter<ReNote>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReNote` (`id`,`task_id`,`text`,`created_at`,`author_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReNote value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.taskId);
        // text and createdAt may be null and are then stored as SQL NULL; taskId and authorId are
        // bound without a null check.
        if (value.text == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.text);
        }
        if (value.createdAt == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.createdAt);
        }
        stmt.bindLong(5, value.authorId);
      }
    };
    this.__deletionAdapterOfReNote = new EntityDeletionOrUpdateAdapter<ReNote>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReNote` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReNote value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  // Any exception from the adapter skips setTransactionSuccessful, so endTransaction rolls the
  // insert back.
  @Override
  public void insert(final ReNote note) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReNote.insert(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReNote note) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only note.id is used to find the row; a note whose id is absent from the table deletes
      // nothing.
      __deletionAdapterOfReNote.handle(note);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns all notes whose task_id equals id, in the order SQLite yields them since the query has
  // no ORDER BY; with no matches the result is an empty list.
  @Override
  public List<ReNote> loadAllForTask(final long id) {
    final String _sql = "SELECT * FROM renote WHERE task_id = ?";
    // Pooled statement with one argument slot; it is released in finally after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final List<ReNote> _result = new ArrayList<ReNote>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReNote _item;
        _item = new ReNote();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        // A NULL text or created_at column comes back as a null string.
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
