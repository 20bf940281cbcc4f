/*
 * Stores and counts NotificationType objects in the NotificationType table through Room. The inner
 * adapter binds id and name to an insert-or-replace statement. insertNotificationTypes runs it
 * over a list inside one transaction, and count returns the number of rows.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import app.notification.db.entity.NotificationType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NotificationTypeDaoImpl extends NotificationTypeDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<NotificationType> insertionAdapter;

    /**
     * The id is bound directly, so 0 is stored as Id 0. A row with the same Id is replaced, which
     * updates its Name.
     */
    public class NotificationTypeInsertionAdapter extends EntityInsertionAdapter<NotificationType> {
        public NotificationTypeInsertionAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(SupportSQLiteStatement statement, NotificationType notificationType) {
            statement.bindLong(1, notificationType.id);
            String name = notificationType.name;
            if (name == null) {
                statement.bindNull(2);
            } else {
                statement.bindString(2, name);
            }
        }

        @Override
        public String createQuery() {
            return "INSERT OR REPLACE INTO `NotificationType` (`Id`,`Name`) VALUES (?,?)";
        }
    }

    public NotificationTypeDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new NotificationTypeInsertionAdapter(database);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    /**
     * Returns 0 for an empty table, because COUNT(*) then yields a single row holding 0.
     */
    @Override // app.data.dao.NotificationTypeDao
    public int count() {
        RoomSQLiteQuery query;
        int count = 0;
        query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM NotificationType", 0);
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
     * endTransaction() always runs. setTransactionSuccessful() runs only when the insert returns without throwing.
     */
    public List<Long> insertNotificationTypes(List<? extends NotificationType> list) {
        // Throws before any write when called on the main thread or from inside a suspending
        // transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            // Inserting the whole list in one transaction means a failure on any item rolls back
            // the items inserted before it. The returned ids are in list order.
            List<Long> ids = this.insertionAdapter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }
}
