/*
 * Maps Event objects to and from rows of the Event table through Room. Three inner adapters hold
 * the SQL for insert-or-replace, delete by Id and update by Id, and each binds an Event's fields
 * to it by position. The query methods read rows back by column name into new Event objects. All
 * three date columns pass through the one shared DateConverter as strings, both when written and
 * when read. Each one-shot query acquires a RoomSQLiteQuery, runs it, and then closes the cursor
 * and releases the query in finally; countLive instead hands its query to a Callable that Room
 * reruns whenever the Event table changes.
 */
package app.data.dao;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import app.concurrent.DateConverter;
import app.notification.db.entity.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventDaoImpl extends EventDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<Event> insertionAdapter;
    /**
     * Shared by the adapters, which reach it through EventDaoImpl.this, and by every query, so
     * each date column is written and parsed by the same conversion.
     */
    public final DateConverter converter = new DateConverter();
    public final EntityDeletionOrUpdateAdapter<Event> deletionAdapter;
    public final EntityDeletionOrUpdateAdapter<Event> updateAdapter;

    /**
     * Binds one Event to the 16 placeholders of the INSERT in createQuery(). The position numbers must
     * follow the column list order there.
     */
    public class EventInsertionAdapter extends EntityInsertionAdapter<Event> {
        public EventInsertionAdapter(RoomDatabase database) {
            super(database);
        }

        /**
         * Positions 1 to 16 follow the column list of createQuery(). Each nullable string, each
         * converted date and the Integer hour count get SQL NULL when absent, so a null field
         * round-trips as null through the read methods.
         */
        @Override
        public void bind(SupportSQLiteStatement statement, Event event) {
            // The INSERT wraps this placeholder in nullif(?, 0), so an event whose id is still 0
            // is stored with a NULL Id, not with Id 0.
            statement.bindLong(1, event.id);
            statement.bindLong(2, event.categoryId);
            statement.bindLong(3, event.reminderWhenId);
            String title = event.title;
            if (title == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, title);
            }
            String description = event.description;
            if (description == null) {
                statement.bindNull(5);
            } else {
                statement.bindString(5, description);
            }
            String creationDate = EventDaoImpl.this.converter.fromDate(event.creationDate);
            if (creationDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindString(6, creationDate);
            }
            String finishDate = EventDaoImpl.this.converter.fromDate(event.finishDate);
            if (finishDate == null) {
                statement.bindNull(7);
            } else {
                statement.bindString(7, finishDate);
            }
            // Booleans are stored as 1 or 0; the read methods turn any non-zero value back into
            // true.
            statement.bindLong(8, event.finished ? 1L : 0L);
            String image = event.image;
            if (image == null) {
                statement.bindNull(9);
            } else {
                statement.bindString(9, image);
            }
            String color = event.color;
            if (color == null) {
                statement.bindNull(10);
            } else {
                statement.bindString(10, color);
            }
            String lastReminderDate = EventDaoImpl.this.converter.fromDate(event.lastReminderDate);
            if (lastReminderDate == null) {
                statement.bindNull(11);
            } else {
                statement.bindString(11, lastReminderDate);
            }
            Integer lastReminderBeforeXHours = event.lastReminderBeforeXHours;
            if (lastReminderBeforeXHours == null) {
                statement.bindNull(12);
            } else {
                // The boxed Integer keeps null distinct from 0: a null field binds NULL, while 0
                // binds the number 0.
                statement.bindLong(12, lastReminderBeforeXHours.intValue());
            }
            statement.bindLong(13, event.lastReminderDone ? 1L : 0L);
            statement.bindLong(14, event.favorite ? 1L : 0L);
            statement.bindLong(15, event.archived ? 1L : 0L);
            statement.bindLong(16, event.order);
        }

        /**
         * OR REPLACE means a row that conflicts on a key, for example one with the same Id, is
         * replaced instead of making the insert fail.
         */
        @Override
        public String createQuery() {
            return "INSERT OR REPLACE INTO `Event` (`Id`,`CategoryId`,`ReminderWhenId`,`Title`,`Description`,`CreationDate`,`FinishDate`,`Finished`,`Image`,`Color`,`LastReminderDate`,`LastReminderBeforeXHours`,`LastReminderDone`,`Favorite`,`Archived`,`Order`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
    }

    /**
     * Deletes by primary key alone. Only event.id is bound, so the other fields of the Event
     * passed in play no part in which row goes.
     */
    public class EventDeletionAdapter extends EntityDeletionOrUpdateAdapter<Event> {
        public EventDeletionAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(SupportSQLiteStatement statement, Event event) {
            statement.bindLong(1, event.id);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM `Event` WHERE `Id` = ?";
        }
    }

    /**
     * Binds the same 16 values in the same order as the insertion adapter, plus the id a second
     * time for the WHERE clause, so positions 1 to 16 here must stay in step with the SET list.
     */
    public class EventUpdateAdapter extends EntityDeletionOrUpdateAdapter<Event> {
        public EventUpdateAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(SupportSQLiteStatement statement, Event event) {
            statement.bindLong(1, event.id);
            statement.bindLong(2, event.categoryId);
            statement.bindLong(3, event.reminderWhenId);
            String title = event.title;
            if (title == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, title);
            }
            String description = event.description;
            if (description == null) {
                statement.bindNull(5);
            } else {
                statement.bindString(5, description);
            }
            String creationDate = EventDaoImpl.this.converter.fromDate(event.creationDate);
            if (creationDate == null) {
                statement.bindNull(6);
            } else {
                statement.bindString(6, creationDate);
            }
            String finishDate = EventDaoImpl.this.converter.fromDate(event.finishDate);
            if (finishDate == null) {
                statement.bindNull(7);
            } else {
                statement.bindString(7, finishDate);
            }
            statement.bindLong(8, event.finished ? 1L : 0L);
            String image = event.image;
            if (image == null) {
                statement.bindNull(9);
            } else {
                statement.bindString(9, image);
            }
            String color = event.color;
            if (color == null) {
                statement.bindNull(10);
            } else {
                statement.bindString(10, color);
            }
            String lastReminderDate = EventDaoImpl.this.converter.fromDate(event.lastReminderDate);
            if (lastReminderDate == null) {
                statement.bindNull(11);
            } else {
                statement.bindString(11, lastReminderDate);
            }
            Integer lastReminderBeforeXHours = event.lastReminderBeforeXHours;
            if (lastReminderBeforeXHours == null) {
                statement.bindNull(12);
            } else {
                statement.bindLong(12, lastReminderBeforeXHours.intValue());
            }
            statement.bindLong(13, event.lastReminderDone ? 1L : 0L);
            statement.bindLong(14, event.favorite ? 1L : 0L);
            statement.bindLong(15, event.archived ? 1L : 0L);
            statement.bindLong(16, event.order);
            // Placeholder 17 is the WHERE Id. Position 1 gets the same id, so an update never
            // moves a row to a different Id.
            statement.bindLong(17, event.id);
        }

        /**
         * OR ABORT makes a constraint violation abort this statement and raise an error. An Id
         * with no matching row changes nothing and raises nothing.
         */
        @Override
        public String createQuery() {
            return "UPDATE OR ABORT `Event` SET `Id` = ?,`CategoryId` = ?,`ReminderWhenId` = ?,`Title` = ?,`Description` = ?,`CreationDate` = ?,`FinishDate` = ?,`Finished` = ?,`Image` = ?,`Color` = ?,`LastReminderDate` = ?,`LastReminderBeforeXHours` = ?,`LastReminderDone` = ?,`Favorite` = ?,`Archived` = ?,`Order` = ? WHERE `Id` = ?";
        }
    }

    /** Runs the count query for the live data; releases the statement when collected. */
    public class CountCallable implements Callable<Integer> {
        /**
         * Kept for the callable's whole life, because the LiveData can run call() many times with
         * the same bound date.
         */
        public final RoomSQLiteQuery statement;

        public CountCallable(RoomSQLiteQuery statement) {
            this.statement = statement;
        }

        /**
         * COUNT(*) yields exactly one row, so this returns the count. The null branch is only
         * reached if the cursor is empty or the value is NULL.
         */
        @Override
        public Integer call() throws Exception {
            Cursor cursor = DBUtil.query(EventDaoImpl.this.database, this.statement, false, null);
            try {
                return cursor.moveToFirst() && !cursor.isNull(0) ? Integer.valueOf(cursor.getInt(0)) : null;
            } finally {
                cursor.close();
            }
        }

        /**
         * Releasing here and not in call() keeps the statement usable for every rerun until this
         * callable is garbage-collected.
         */
        @Override
        public void finalize() {
            this.statement.release();
        }
    }

    /**
     * Each adapter is built once with the database and reused for every insert, delete or update
     * through this DAO.
     */
    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EventInsertionAdapter(database);
        this.deletionAdapter = new EventDeletionAdapter(database);
        this.updateAdapter = new EventUpdateAdapter(database);
        new AtomicBoolean(false);
    }

    /**
     * The date is compared as text against FinishDate. If the converter yields null, NULL is
     * bound, "FinishDate > NULL" is never true, and the count is 0.
     */
    @Override // app.data.dao.EventDao
    public LiveData<Integer> countLive(Date date) {
        RoomSQLiteQuery query;
        String value;
        query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Event WHERE FinishDate > ?", 1);
        value = this.converter.fromDate(date);
        if (value == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, value);
        }
        // Room observes the Event table and reruns CountCallable after each change to it, so
        // observers get a fresh count. The false flag means the query is not wrapped in a
        // transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"Event"}, false, new CountCallable(query));
    }

    /**
     * Takes Object and casts it, so passing anything other than an Event throws ClassCastException
     * before any database work starts.
     */
    public void updateEvent(Object o) {
        Event event = (Event) o;
        // These checks throw before the transaction opens: one when called from inside a
        // suspending transaction, the other when called on the main thread.
        this.database.assertNotSuspendingTransaction();
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        // The update and setTransactionSuccessful() sit inside try so that endTransaction() always
        // runs. If the update throws, setTransactionSuccessful() is skipped.
        try {
            // handle() returns the number of rows changed. That number is dropped here, so callers
            // cannot tell whether a row with event.id existed.
            this.updateAdapter.handle(event);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns null when no row has this Id. LIMIT 1 caps the result at one row.
     */
    @Override // app.data.dao.EventDao
    public Event getById(int id) {
        RoomSQLiteQuery query;
        Event event;
        query = RoomSQLiteQuery.acquire("SELECT * FROM Event WHERE Id =? LIMIT 1", 1);
        query.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Column positions are looked up once by name before reading. A missing column throws
            // IllegalArgumentException at this point instead of a row being read wrongly.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Id");
            int categoryIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CategoryId");
            int reminderWhenIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ReminderWhenId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Title");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Description");
            int creationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreationDate");
            int finishDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FinishDate");
            int finishedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Finished");
            int imageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Image");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Color");
            int lastReminderDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDate");
            int lastReminderBeforeXHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderBeforeXHours");
            int lastReminderDoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDone");
            int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Favorite");
            int archivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Archived");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Order");
            // moveToFirst() is false on an empty result, which sends the method to the null
            // branch.
            if (cursor.moveToFirst()) {
                event = new Event();
                event.id = cursor.getInt(idIndex);
                event.categoryId = cursor.getInt(categoryIdIndex);
                event.reminderWhenId = cursor.getInt(reminderWhenIdIndex);
                event.title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                event.description = cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex);
                String creationDate = cursor.isNull(creationDateIndex) ? null : cursor.getString(creationDateIndex);
                // The stored text is parsed back to a Date by the same converter that wrote it. A
                // NULL column is handed to it as null.
                event.creationDate = this.converter.toDate(creationDate);
                String finishDate = cursor.isNull(finishDateIndex) ? null : cursor.getString(finishDateIndex);
                event.finishDate = this.converter.toDate(finishDate);
                event.finished = cursor.getInt(finishedIndex) != 0;
                event.image = cursor.isNull(imageIndex) ? null : cursor.getString(imageIndex);
                event.color = cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex);
                String lastReminderDate = cursor.isNull(lastReminderDateIndex) ? null : cursor.getString(lastReminderDateIndex);
                event.lastReminderDate = this.converter.toDate(lastReminderDate);
                event.lastReminderBeforeXHours = cursor.isNull(lastReminderBeforeXHoursIndex) ? null : Integer.valueOf(cursor.getInt(lastReminderBeforeXHoursIndex));
                event.favorite = cursor.getInt(favoriteIndex) != 0;
                event.archived = cursor.getInt(archivedIndex) != 0;
                // The booleans are read in a different order from the binding order. This is
                // harmless, because each one uses its own column index.
                event.lastReminderDone = cursor.getInt(lastReminderDoneIndex) != 0;
                event.order = cursor.getInt(orderIndex);
            } else {
                event = null;
            }
            return event;
        } finally {
            // The cursor is closed and release() is called on every path, including when a read throws.
            cursor.close();
            query.release();
        }
    }

    /**
     * Despite the name, returns the Id of the first event whose FinishDate text is greater than
     * the given date, or null when none is. It uses the same ordering as getByDate.
     */
    @Override // app.data.dao.EventDao
    public Integer countByDate(Date date) {
        RoomSQLiteQuery query;
        Integer valueOf;
        String value;
        // Ordering example: rows (Favorite 1, Order 5), (Favorite 0, Order 1) and (Favorite 1,
        // Order 2) come out as the third, the first, then the second. Ties on both keys put the
        // greater FinishDate text first.
        query = RoomSQLiteQuery.acquire("SELECT Id FROM Event WHERE FinishDate > ? ORDER BY Favorite DESC, `Order` ASC, FinishDate DESC LIMIT 1", 1);
        value = this.converter.fromDate(date);
        if (value == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, value);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            if (cursor.moveToFirst()) {
                // Both checks must pass. With no row, or a NULL Id, execution falls through to
                // return null.
                if (!cursor.isNull(0)) {
                    valueOf = Integer.valueOf(cursor.getInt(0));
                    return valueOf;
                }
            }
            valueOf = null;
            return valueOf;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Returns every event with FinishDate text after the given date, except rows whose
     * ReminderWhenId is 10. A null date binds NULL, which matches nothing and gives an empty list.
     */
    @Override // app.data.dao.EventDao
    public List<Event> getByDate(Date date) {
        RoomSQLiteQuery query;
        String value;
        query = RoomSQLiteQuery.acquire("SELECT * FROM Event WHERE ReminderWhenId != 10 AND FinishDate > ? ORDER BY Favorite DESC, `Order` ASC, FinishDate DESC", 1);
        value = this.converter.fromDate(date);
        if (value == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, value);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Id");
            int categoryIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CategoryId");
            int reminderWhenIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ReminderWhenId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Title");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Description");
            int creationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreationDate");
            int finishDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FinishDate");
            int finishedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Finished");
            int imageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Image");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Color");
            int lastReminderDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDate");
            int lastReminderBeforeXHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderBeforeXHours");
            int lastReminderDoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDone");
            int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Favorite");
            int archivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Archived");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Order");
            // getCount() is used only to size the list. An empty cursor gives an empty list, never
            // null.
            ArrayList<Event> arrayList = new ArrayList<>(cursor.getCount());
            // A fresh cursor sits before the first row, so moveToNext() both starts the walk and
            // ends it after the last row.
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.id = cursor.getInt(idIndex);
                event.categoryId = cursor.getInt(categoryIdIndex);
                event.reminderWhenId = cursor.getInt(reminderWhenIdIndex);
                event.title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                event.description = cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex);
                String creationDate = cursor.isNull(creationDateIndex) ? null : cursor.getString(creationDateIndex);
                event.creationDate = this.converter.toDate(creationDate);
                String finishDate = cursor.isNull(finishDateIndex) ? null : cursor.getString(finishDateIndex);
                event.finishDate = this.converter.toDate(finishDate);
                event.finished = cursor.getInt(finishedIndex) != 0;
                event.image = cursor.isNull(imageIndex) ? null : cursor.getString(imageIndex);
                event.color = cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex);
                String lastReminderDate = cursor.isNull(lastReminderDateIndex) ? null : cursor.getString(lastReminderDateIndex);
                event.lastReminderDate = this.converter.toDate(lastReminderDate);
                event.lastReminderBeforeXHours = cursor.isNull(lastReminderBeforeXHoursIndex) ? null : Integer.valueOf(cursor.getInt(lastReminderBeforeXHoursIndex));
                event.favorite = cursor.getInt(favoriteIndex) != 0;
                event.archived = cursor.getInt(archivedIndex) != 0;
                event.lastReminderDone = cursor.getInt(lastReminderDoneIndex) != 0;
                event.order = cursor.getInt(orderIndex);
                arrayList.add(event);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Despite the name, returns only rows whose LastReminderDone is 0. There is no date filter,
     * and the same three-key ordering applies.
     */
    @Override // app.data.dao.EventDao
    public List<Event> getAll() {
        RoomSQLiteQuery query;
        // The query takes no arguments, so it is acquired with zero bind slots.
        query = RoomSQLiteQuery.acquire("SELECT * FROM Event WHERE LastReminderDone == 0 ORDER BY Favorite DESC, `Order` ASC, FinishDate DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Id");
            int categoryIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CategoryId");
            int reminderWhenIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ReminderWhenId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Title");
            int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Description");
            int creationDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CreationDate");
            int finishDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FinishDate");
            int finishedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Finished");
            int imageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Image");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Color");
            int lastReminderDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDate");
            int lastReminderBeforeXHoursIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderBeforeXHours");
            int lastReminderDoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LastReminderDone");
            int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Favorite");
            int archivedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Archived");
            int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "Order");
            ArrayList<Event> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.id = cursor.getInt(idIndex);
                event.categoryId = cursor.getInt(categoryIdIndex);
                event.reminderWhenId = cursor.getInt(reminderWhenIdIndex);
                event.title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                event.description = cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex);
                String creationDate = cursor.isNull(creationDateIndex) ? null : cursor.getString(creationDateIndex);
                event.creationDate = this.converter.toDate(creationDate);
                String finishDate = cursor.isNull(finishDateIndex) ? null : cursor.getString(finishDateIndex);
                event.finishDate = this.converter.toDate(finishDate);
                event.finished = cursor.getInt(finishedIndex) != 0;
                event.image = cursor.isNull(imageIndex) ? null : cursor.getString(imageIndex);
                event.color = cursor.isNull(colorIndex) ? null : cursor.getString(colorIndex);
                String lastReminderDate = cursor.isNull(lastReminderDateIndex) ? null : cursor.getString(lastReminderDateIndex);
                event.lastReminderDate = this.converter.toDate(lastReminderDate);
                event.lastReminderBeforeXHours = cursor.isNull(lastReminderBeforeXHoursIndex) ? null : Integer.valueOf(cursor.getInt(lastReminderBeforeXHoursIndex));
                event.favorite = cursor.getInt(favoriteIndex) != 0;
                event.archived = cursor.getInt(archivedIndex) != 0;
                event.lastReminderDone = cursor.getInt(lastReminderDoneIndex) != 0;
                event.order = cursor.getInt(orderIndex);
                arrayList.add(event);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Returns the Id at zero-based position offset in the ordering used by countByDate. For
     * example, offset 0 gives the same Id as countByDate, offset 2 gives the third match, and an
     * offset at or past the number of matches gives null.
     */
    @Override // app.data.dao.EventDao
    public Integer countByIdAndDate(int offset, Date date) {
        RoomSQLiteQuery query;
        Integer valueOf;
        String value;
        query = RoomSQLiteQuery.acquire("SELECT Id FROM Event WHERE FinishDate > ? ORDER BY Favorite DESC, `Order` ASC, FinishDate DESC LIMIT 1 OFFSET ?", 2);
        value = this.converter.fromDate(date);
        if (value == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, value);
        }
        // Position 2 is the OFFSET placeholder, bound after the date so the order matches the SQL
        // text.
        query.bindLong(2, offset);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    valueOf = Integer.valueOf(cursor.getInt(0));
                    return valueOf;
                }
            }
            valueOf = null;
            return valueOf;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
