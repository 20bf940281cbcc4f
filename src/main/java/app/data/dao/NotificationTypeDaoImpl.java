package app.data.dao;

import android.database.Cursor;

import app.notification.db.entity.NotificationType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads and writes the NotificationType table; only Id and Name are stored.
 */
public final class NotificationTypeDaoImpl extends NotificationTypeDao {
    public final j.t.l_2 database;
    public final j.t.f<NotificationType> insertionAdapter;

    public class NotificationTypeInsertionAdapter extends j.t.f<NotificationType> {
        public NotificationTypeInsertionAdapter(j.t.l_2 database) {
            super(database);
        }

        @Override
        public void e(j.v.a.f statement, NotificationType notificationType) {
            statement.s(1, notificationType.id);
            String name = notificationType.name;
            if (name == null) {
                statement.N(2);
            } else {
                statement.q(2, name);
            }
        }

        /**
         * With INSERT OR REPLACE, an existing Id is replaced rather than causing a failure. A null
         * name is stored as NULL.
         */
        @Override
        public String c() {
            return "INSERT OR REPLACE INTO `NotificationType` (`Id`,`Name`) VALUES (?,?)";
        }
    }

    public NotificationTypeDaoImpl(j.t.l_2 database) {
        this.database = database;
        this.insertionAdapter = new NotificationTypeInsertionAdapter(database);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    /**
     * COUNT(*) always yields one row, so the 0 default covers only an empty cursor.
     */
    @Override // app.data.dao.NotificationTypeDao
    public int count() {
        j.t.n_2 query;
        int count = 0;
        query = j.t.n_2.d("SELECT COUNT(*) FROM NotificationType", 0);
        this.database.b();
        Cursor cursor = j.t.t.b.a(this.database, query, false, null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.e();
        }
    }

    /**
     * i() always runs. l() runs only when f returns without throwing.
     */
    public List<Long> insertNotificationTypes(List<? extends NotificationType> list) {
        this.database.b();
        this.database.a();
        this.database.h();
        try {
            List<Long> ids = this.insertionAdapter.f(list);
            this.database.l();
            return ids;
        } finally {
            this.database.i();
        }
    }
}
