/*
 * Reads one row of the Notification table by Id and turns it into an EventReminder. The creation
 * date is parsed from text by the shared DateConverter, and the Clicked column is mapped onto the
 * reminder's sent flag.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import android.database.Cursor;

import app.concurrent.DateConverter;
import app.notification.db.entity.EventReminder;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NotificationDaoImpl extends ReminderDao {
    public final RoomDatabase database;
    public final DateConverter converter = new DateConverter();

    public NotificationDaoImpl(RoomDatabase database) {
        this.database = database;
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    /**
     * There is no LIMIT here. If several rows shared the Id, only the first one read would be
     * used. Returns null when none match.
     */
    @Override // app.data.dao.ReminderDao
    public EventReminder getById(int id) {
        RoomSQLiteQuery query;
        EventReminder eventReminder;
        query = RoomSQLiteQuery.acquire("SELECT * FROM Notification WHERE Id =?", 1);
        query.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Id");
            int notificationTypeIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "NotificationTypeId");
            int clickedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Clicked");
            int creationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreationDate");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Description");
            int detailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Detail");
            // Four columns are passed to the EventReminder constructor, and Id and Clicked are
            // then set as fields, so the constructor never receives either of those two.
            if (cursor.moveToFirst()) {
                int notificationTypeId = cursor.getInt(notificationTypeIdIndex);
                String creationDateText = cursor.isNull(creationDateIndex) ? null : cursor.getString(creationDateIndex);
                Date creationDate = this.converter.toDate(creationDateText);
                String description = cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex);
                String detail = cursor.isNull(detailIndex) ? null : cursor.getString(detailIndex);
                eventReminder = new EventReminder(notificationTypeId, creationDate, description, detail);
                eventReminder.id = cursor.getInt(idIndex);
                // Any non-zero Clicked value gives true, and only 0 gives false; the result is
                // stored in the sent field.
                boolean clicked = true;
                if (cursor.getInt(clickedIndex) == 0) {
                    clicked = false;
                }
                eventReminder.sent = clicked;
            } else {
                eventReminder = null;
            }
            return eventReminder;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
