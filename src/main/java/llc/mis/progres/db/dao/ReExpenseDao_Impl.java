/*
 * Maps ReExpense objects to and from the ReExpense table through one RoomDatabase. An insert
 * replaces any conflicting row, and a delete matches on id alone; each write runs inside its own
 * transaction. loadForTask reads one task's rows whose state is not 'archieved'. It opens a
 * cursor, copies each row into a new ReExpense by column name, and then closes the cursor and
 * releases the pooled query.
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

import llc.mis.progres.db.models.ReExpense;

@SuppressWarnings("unchecked")
public final class ReExpenseDao_Impl implements ReExpenseDao {
  /**
   * Database handle shared by both adapters and all three methods; it is set once in the
   * constructor.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReExpense> __insertionAdapterOfReExpense;

  private final EntityDeletionOrUpdateAdapter<ReExpense> __deletionAdapterOfReExpense;

  public ReExpenseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The fourteen placeholders follow the column list in order, and bind must use the same
    // positions. Shifting one position would misalign every later value. INSERT OR REPLACE removes
    // a conflicting row and writes the new one whole rather than merging fields.
    this.__insertionAdapterOfReExpense = new EntityInsertionAdapter<ReExpense>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ReExpense` (`id`,`task_id`,`author_id`,`title`,`due_date`,`category`,`state`,`created_at`,`price_plan`,`price_actual`,`quantity`,`measure`,`files`,`hasAttachments`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReExpense value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.taskId);
        stmt.bindLong(3, value.authorId);
        // Each nullable string is checked first because bindString rejects null. A null field is
        // stored as SQL NULL and comes back as null from getString.
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.dueDate == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.dueDate);
        }
        if (value.category == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.category);
        }
        if (value.state == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.state);
        }
        if (value.createdAt == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.createdAt);
        }
        // Primitive numeric fields cannot be null, so they are bound directly.
        stmt.bindDouble(9, value.pricePlanned);
        stmt.bindDouble(10, value.priceActual);
        stmt.bindDouble(11, value.quantity);
        if (value.measure == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.measure);
        }
        if (value.filesString == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.filesString);
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. On read, any nonzero
        // value becomes true.
        _tmp = value.hasAttachments ? 1 : 0;
        stmt.bindLong(14, _tmp);
      }
    };
    // Only the id is bound, so any object carrying a matching id deletes that row whatever its
    // other fields hold.
    this.__deletionAdapterOfReExpense = new EntityDeletionOrUpdateAdapter<ReExpense>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReExpense` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReExpense value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final ReExpense spending) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      __insertionAdapterOfReExpense.insert(spending);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReExpense spending) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows is discarded, so deleting an id that is not present completes
      // without error.
      __deletionAdapterOfReExpense.handle(spending);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ReExpense> loadForTask(final long taskId) {
    // A row whose state is NULL is also excluded, because a comparison with NULL is never true.
    final String _sql = "SELECT * FROM ReExpense WHERE task_id = ? AND state != 'archieved'";
    // Takes a statement with one argument slot from Room's pool; it is returned by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, before the loop, so the table's physical column order
      // does not matter. A missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "author_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfPricePlanned = CursorUtil.getColumnIndexOrThrow(_cursor, "price_plan");
      final int _cursorIndexOfPriceActual = CursorUtil.getColumnIndexOrThrow(_cursor, "price_actual");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMeasure = CursorUtil.getColumnIndexOrThrow(_cursor, "measure");
      final int _cursorIndexOfFilesString = CursorUtil.getColumnIndexOrThrow(_cursor, "files");
      final int _cursorIndexOfHasAttachments = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAttachments");
      // The list is presized to the row count; a task with no matching rows yields an empty list,
      // not null.
      final List<ReExpense> _result = new ArrayList<ReExpense>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReExpense _item;
        _item = new ReExpense();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.taskId = _cursor.getLong(_cursorIndexOfTaskId);
        _item.authorId = _cursor.getLong(_cursorIndexOfAuthorId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.dueDate = _cursor.getString(_cursorIndexOfDueDate);
        _item.category = _cursor.getString(_cursorIndexOfCategory);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.createdAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item.pricePlanned = _cursor.getFloat(_cursorIndexOfPricePlanned);
        _item.priceActual = _cursor.getFloat(_cursorIndexOfPriceActual);
        _item.quantity = _cursor.getDouble(_cursorIndexOfQuantity);
        _item.measure = _cursor.getString(_cursorIndexOfMeasure);
        _item.filesString = _cursor.getString(_cursorIndexOfFilesString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasAttachments);
        _item.hasAttachments = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor is closed and the pooled statement
      // returned on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
