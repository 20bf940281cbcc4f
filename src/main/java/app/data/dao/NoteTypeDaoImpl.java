/*
 * Stores and counts ContentType objects in the NoteType table through Room. The inner adapter
 * binds a ContentType's id and name to an insert-or-replace statement. insertNoteTypes runs that
 * statement for a whole list inside one transaction, and count reads the row total.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.notification.db.entity.ContentType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NoteTypeDaoImpl extends ContentTypeDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<ContentType> insertionAdapter;

    /**
     * Unlike the Event insert, the id is bound as is, with no nullif, so an id of 0 is written as
     * Id 0. A matching Id replaces the existing row's Name.
     */
    public class NoteTypeInsertionAdapter extends EntityInsertionAdapter<ContentType> {
        public NoteTypeInsertionAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(SupportSQLiteStatement statement, ContentType noteType) {
            statement.bindLong(1, noteType.id);
            String name = noteType.name;
            if (name == null) {
                statement.bindNull(2);
            } else {
                statement.bindString(2, name);
            }
        }

        @Override
        public String createQuery() {
            return "INSERT OR REPLACE INTO `NoteType` (`Id`,`Name`) VALUES (?,?)";
        }
    }

    public NoteTypeDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new NoteTypeInsertionAdapter(database);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    /**
     * COUNT(*) always yields one row, so the 0 default stays in place only if the cursor is
     * somehow empty.
     */
    @Override // app.data.dao.ContentTypeDao
    public int count() {
        RoomSQLiteQuery query;
        int count = 0;
        query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM NoteType", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * The inserts and setTransactionSuccessful() sit in try, so endTransaction() runs even when an
     * insert throws; setTransactionSuccessful() is then skipped.
     */
    public List<Long> insertNoteTypes(List<? extends ContentType> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // All items go in within this one transaction, so a throw partway through rolls back
            // every insert in the list. The returned row ids follow the list's order.
            List<Long> ids = this.insertionAdapter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }
}
