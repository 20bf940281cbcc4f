/*
 * Gives Room access to the ReminderWhen table: counting its rows and writing batches of rows,
 * where a row whose Id already exists replaces the old one. The constructor builds an insertion
 * adapter that supplies the INSERT OR REPLACE statement and binds each entity, and insertAll runs
 * that adapter inside a single transaction.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.notification.db.entity.ReminderWhen;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReminderWhenStore extends ReminderWhenDao {
    public final RoomDatabase database;
    /**
     * Holds the prepared statement that every batch reuses. It binds Id to the first placeholder
     * and Name to the second.
     */
    public final EntityInsertionAdapter<ReminderWhen> insertAdapter;

    public ReminderWhenStore(RoomDatabase database) {
        this.database = database;
        new AtomicBoolean(false);
        insertAdapter = new EntityInsertionAdapter<ReminderWhen>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ReminderWhen` (`Id`,`Name`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ReminderWhen reminderWhen) {
                ReminderWhen reminderWhenInstance = reminderWhen;
                statement.bindLong(1, reminderWhenInstance.id);
                String name = reminderWhenInstance.name;
                // A null name is stored as SQL NULL rather than being passed to bindString.
                if (name == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, name);
                }
            }
        };
        new AtomicBoolean(false);
    }

    @Override
    public int count() {
        String _countQuery = "SELECT COUNT(*) FROM ReminderWhen";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_countQuery, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // COUNT(*) yields one row, which holds 0 for an empty table. The check on moveToFirst
            // also returns 0 if no row comes back.
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns one row id per input entity, in input order. If any insert throws, endTransaction
     * runs without setTransactionSuccessful and the whole batch rolls back.
     */
    public List<Long> insertAll(List<? extends ReminderWhen> reminderWhens) {
        this.database.assertNotSuspendingTransaction();
        // Room throws here when this is called on the main thread, so callers must run it on a
        // background thread.
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            final List<Long> result = this.insertAdapter.insertAndReturnIdsList(reminderWhens);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }
}
