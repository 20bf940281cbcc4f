/*
 * Reads events together with their category's color from the Room database, either as a single row
 * or as observable lists split at a given finish date. Each query selects every Event column plus
 * the category Color and Icon under alias names. The same row mapping turns each cursor row into
 * an Event wrapped in an EventDetail that carries the category color. The two single-row reads run
 * at once on the caller's thread and release their statement straight away. The two list reads
 * bind the date once and hand a callable to Room's invalidation tracker, which re-runs it after
 * changes to Event or Category and keeps the statement until the callable is collected.
 */
package app.event.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import app.notification.db.entity.Event;
import app.notification.db.entity.detail.EventDetail;
import app.concurrent.DateConverter;

import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class EventStore extends EventDetailDao {
    /**
     * All four reads share this database. The live queries capture it and query it again on each
     * refresh.
     */
    public final RoomDatabase database;
    /**
     * Converts between Date values and the text stored in the date columns. It is used both to
     * bind the date parameter and to read CreationDate, FinishDate and LastReminderDate.
     */
    public final DateConverter converter = new DateConverter();

    public EventStore(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Returns the top-ranked event, or null when no event has a matching category. Favorites come
     * first, because Favorite DESC puts 1 before 0, then ascending Order, then the earliest
     * FinishDate. For example, a favorite with Order 5 outranks a non-favorite with Order 1.
     */
    @Override
    public EventDetail getFirst() {
        // The inner join drops events whose CategoryId matches no Category row. Category Color is
        // aliased to categoryColor because e.* already brings an Event column named Color, and the
        // alias keeps the two apart when the index lookups below find columns by name.
        String _sql = "SELECT e.*, c.Color AS categoryColor, c.Icon AS categoryIcon FROM Event e INNER JOIN Category c ON e.CategoryId = c.Id ORDER BY e.Favorite DESC, e.`Order` ASC, e.FinishDate ASC LIMIT 1";
        // Taken from Room's shared statement pool with zero bind arguments. It must be released
        // after use, which the finally block does.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // This is Room's check that a blocking read is not made while a suspending transaction is
        // active.
        this.database.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once per query. A missing column, such as one
            // renamed in the schema, throws here instead of reading the wrong field.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CategoryId");
            int _cursorIndexOfReminderWhenId = CursorUtil.getColumnIndexOrThrow(_cursor, "ReminderWhenId");
            int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
            int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            int _cursorIndexOfFinishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "FinishDate");
            int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "Finished");
            int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "Image");
            int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
            int _cursorIndexOfLastReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDate");
            int _cursorIndexOfLastReminderBeforeXHours = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderBeforeXHours");
            int _cursorIndexOfLastReminderDone = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDone");
            int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorite");
            int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "Archived");
            int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "Order");
            int _cursorIndexOfCategoryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryColor");
            int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
            EventDetail _result = null;
            // LIMIT 1 gives at most one row. With no row, moveToFirst is false and null is
            // returned.
            if (_cursor.moveToFirst()) {
                Event _tmpEvent;
                // The event stays null only when all sixteen event columns are NULL. The inner
                // join requires CategoryId to equal a category Id, so that column cannot be NULL
                // in a returned row, and every returned row therefore builds an Event.
                if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCategoryId) && _cursor.isNull(_cursorIndexOfReminderWhenId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfFinishDate) && _cursor.isNull(_cursorIndexOfFinished) && _cursor.isNull(_cursorIndexOfImage) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfLastReminderDate) && _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) && _cursor.isNull(_cursorIndexOfLastReminderDone) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfOrder))) {
                    _tmpEvent = new Event();
                    _tmpEvent.id = _cursor.getInt(_cursorIndexOfId);
                    _tmpEvent.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                    _tmpEvent.reminderWhenId = _cursor.getInt(_cursorIndexOfReminderWhenId);
                    _tmpEvent.title = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
                    _tmpEvent.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
                    // Date columns are read as text and passed to the converter, with a SQL NULL
                    // passed as null.
                    String _tmp = _cursor.isNull(_cursorIndexOfCreationDate) ? null : _cursor.getString(_cursorIndexOfCreationDate);
                    _tmpEvent.creationDate = converter.toDate(_tmp);
                    String _tmp_1 = _cursor.isNull(_cursorIndexOfFinishDate) ? null : _cursor.getString(_cursorIndexOfFinishDate);
                    _tmpEvent.finishDate = converter.toDate(_tmp_1);
                    boolean _tmp_2;
                    // Flags are stored as integers and any non-zero value reads as true. For
                    // example, 1 and 2 both give true, and 0 gives false.
                    _tmp_2 = _cursor.getInt(_cursorIndexOfFinished) != 0;
                    _tmpEvent.finished = _tmp_2;
                    _tmpEvent.image = _cursor.isNull(_cursorIndexOfImage) ? null : _cursor.getString(_cursorIndexOfImage);
                    _tmpEvent.color = _cursor.isNull(_cursorIndexOfColor) ? null : _cursor.getString(_cursorIndexOfColor);
                    String _tmp_3 = _cursor.isNull(_cursorIndexOfLastReminderDate) ? null : _cursor.getString(_cursorIndexOfLastReminderDate);
                    _tmpEvent.lastReminderDate = converter.toDate(_tmp_3);
                    // This is the only integer column read with a null check, so a NULL here stays
                    // null instead of becoming a number.
                    _tmpEvent.lastReminderBeforeXHours = _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) ? null : _cursor.getInt(_cursorIndexOfLastReminderBeforeXHours);
                    _tmpEvent.favorite = _cursor.getInt(_cursorIndexOfFavorite) != 0;
                    _tmpEvent.archived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                    _tmpEvent.lastReminderDone = _cursor.getInt(_cursorIndexOfLastReminderDone) != 0;
                    _tmpEvent.order = _cursor.getInt(_cursorIndexOfOrder);
                } else {
                    _tmpEvent = null;
                }
                EventDetail _tmpEventDetail = new EventDetail();
                // The category color is nullable on its own: a category whose Color is NULL gives
                // a null categoryColor even when the event is fully set.
                _tmpEventDetail.categoryColor = _cursor.isNull(_cursorIndexOfCategoryColor) ? null : _cursor.getString(_cursorIndexOfCategoryColor);
                // the icon column is read but not kept
                if (!_cursor.isNull(_cursorIndexOfCategoryIcon)) {
                    _cursor.getString(_cursorIndexOfCategoryIcon);
                }
                _tmpEventDetail.event = _tmpEvent;
                // This is reached only when a row exists, so a non-null result always holds a
                // detail object together with its event.
                _result = _tmpEventDetail;
            }
            return _result;
        } finally {
            // The cursor is closed and then the pooled statement is released, whether the mapping
            // finished or threw.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Uses the same columns, join and mapping as getFirst, restricted to the event with the given
     * Id. Returns null when that Id does not exist, or when its category row is missing because of
     * the inner join.
     */
    @Override
    public EventDetail getById(int id) {
        String _sql = "SELECT e.*, c.Color AS categoryColor, c.Icon AS categoryIcon FROM Event e INNER JOIN Category c ON e.CategoryId = c.Id WHERE e.Id =? LIMIT 1";
        // Takes one bind argument for the Id placeholder. Like getFirst, it returns the pooled
        // statement in the finally block.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The int id is widened to long to bind the single placeholder.
        _statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
            int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CategoryId");
            int _cursorIndexOfReminderWhenId = CursorUtil.getColumnIndexOrThrow(_cursor, "ReminderWhenId");
            int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
            int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            int _cursorIndexOfFinishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "FinishDate");
            int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "Finished");
            int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "Image");
            int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
            int _cursorIndexOfLastReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDate");
            int _cursorIndexOfLastReminderBeforeXHours = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderBeforeXHours");
            int _cursorIndexOfLastReminderDone = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDone");
            int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorite");
            int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "Archived");
            int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "Order");
            int _cursorIndexOfCategoryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryColor");
            int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
            EventDetail _result = null;
            if (_cursor.moveToFirst()) {
                Event _tmpEvent;
                if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCategoryId) && _cursor.isNull(_cursorIndexOfReminderWhenId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfFinishDate) && _cursor.isNull(_cursorIndexOfFinished) && _cursor.isNull(_cursorIndexOfImage) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfLastReminderDate) && _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) && _cursor.isNull(_cursorIndexOfLastReminderDone) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfOrder))) {
                    _tmpEvent = new Event();
                    _tmpEvent.id = _cursor.getInt(_cursorIndexOfId);
                    _tmpEvent.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                    _tmpEvent.reminderWhenId = _cursor.getInt(_cursorIndexOfReminderWhenId);
                    _tmpEvent.title = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
                    _tmpEvent.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
                    String _tmp = _cursor.isNull(_cursorIndexOfCreationDate) ? null : _cursor.getString(_cursorIndexOfCreationDate);
                    _tmpEvent.creationDate = converter.toDate(_tmp);
                    String _tmp_1 = _cursor.isNull(_cursorIndexOfFinishDate) ? null : _cursor.getString(_cursorIndexOfFinishDate);
                    _tmpEvent.finishDate = converter.toDate(_tmp_1);
                    boolean _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfFinished) != 0;
                    _tmpEvent.finished = _tmp_2;
                    _tmpEvent.image = _cursor.isNull(_cursorIndexOfImage) ? null : _cursor.getString(_cursorIndexOfImage);
                    _tmpEvent.color = _cursor.isNull(_cursorIndexOfColor) ? null : _cursor.getString(_cursorIndexOfColor);
                    String _tmp_3 = _cursor.isNull(_cursorIndexOfLastReminderDate) ? null : _cursor.getString(_cursorIndexOfLastReminderDate);
                    _tmpEvent.lastReminderDate = converter.toDate(_tmp_3);
                    _tmpEvent.lastReminderBeforeXHours = _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) ? null : _cursor.getInt(_cursorIndexOfLastReminderBeforeXHours);
                    _tmpEvent.favorite = _cursor.getInt(_cursorIndexOfFavorite) != 0;
                    _tmpEvent.archived = _cursor.getInt(_cursorIndexOfArchived) != 0;
                    _tmpEvent.lastReminderDone = _cursor.getInt(_cursorIndexOfLastReminderDone) != 0;
                    _tmpEvent.order = _cursor.getInt(_cursorIndexOfOrder);
                } else {
                    _tmpEvent = null;
                }
                EventDetail _tmpEventDetail = new EventDetail();
                _tmpEventDetail.categoryColor = _cursor.isNull(_cursorIndexOfCategoryColor) ? null : _cursor.getString(_cursorIndexOfCategoryColor);
                // the icon column is read but not kept
                if (!_cursor.isNull(_cursorIndexOfCategoryIcon)) {
                    _cursor.getString(_cursorIndexOfCategoryIcon);
                }
                _tmpEventDetail.event = _tmpEvent;
                _result = _tmpEventDetail;
            }
            // This is null when no row matched, so callers must handle a null result.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns a LiveData list of events whose FinishDate is strictly later than the given date,
     * ranked as in getFirst. No query runs here: the list is computed when the LiveData is
     * observed, and again after each change Room reports on Event or Category.
     */
    @Override
    public LiveData<List<EventDetail>> getLiveByDate(Date date) {
        // The strict > pairs with the <= in getLiveUntilDate, so an event whose FinishDate equals
        // the date lands only in that other list. The comparison is between the stored text and
        // the converted parameter, not between Date values.
        final String _sql = "SELECT e.*, c.Color AS categoryColor, c.Icon AS categoryIcon FROM Event e INNER JOIN Category c ON e.CategoryId = c.Id WHERE e.FinishDate > ? ORDER BY e.Favorite DESC, e.`Order` ASC, e.FinishDate ASC";
        // Acquired once and bound here. Every refresh reuses this statement and therefore the same
        // date, so comparing against a later moment needs a new call.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        String _tmp = converter.fromDate(date);
        // If the converter yields null, the parameter is bound as NULL. FinishDate > NULL is never
        // true in SQL, so the list comes out empty.
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        // Listing both tables means an edit to a category, such as a color change, refreshes this
        // list, as do edits to events. The false argument means the callable is not run inside a
        // transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"Event", "Category"}, false, new Callable<List<EventDetail>>() {
            @Override
            public List<EventDetail> call() throws Exception {
                // Runs on Room's query executor while the LiveData is active, not on the thread
                // that called getLiveByDate.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
                    final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CategoryId");
                    final int _cursorIndexOfReminderWhenId = CursorUtil.getColumnIndexOrThrow(_cursor, "ReminderWhenId");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
                    final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
                    final int _cursorIndexOfFinishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "FinishDate");
                    final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "Finished");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "Image");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
                    final int _cursorIndexOfLastReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDate");
                    final int _cursorIndexOfLastReminderBeforeXHours = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderBeforeXHours");
                    final int _cursorIndexOfLastReminderDone = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDone");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorite");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "Archived");
                    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "Order");
                    final int _cursorIndexOfCategoryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryColor");
                    final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
                    // The list is sized to the row count up front. When nothing matches, the
                    // result is an empty list, not null.
                    final List<EventDetail> _result = new ArrayList<EventDetail>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row from
                    // the first onward.
                    while (_cursor.moveToNext()) {
                        final Event _item;
                        // Applies the same all-null rule as the single-row reads, once for each
                        // row.
                        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCategoryId) && _cursor.isNull(_cursorIndexOfReminderWhenId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfFinishDate) && _cursor.isNull(_cursorIndexOfFinished) && _cursor.isNull(_cursorIndexOfImage) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfLastReminderDate) && _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) && _cursor.isNull(_cursorIndexOfLastReminderDone) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfOrder))) {
                            _item = new Event();
                            _item.id = _cursor.getInt(_cursorIndexOfId);
                            _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                            _item.reminderWhenId = _cursor.getInt(_cursorIndexOfReminderWhenId);
                            _item.title = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
                            _item.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
                            final String _tmp_1;
                            _tmp_1 = _cursor.isNull(_cursorIndexOfCreationDate) ? null : _cursor.getString(_cursorIndexOfCreationDate);
                            _item.creationDate = converter.toDate(_tmp_1);
                            final String _tmp_2;
                            _tmp_2 = _cursor.isNull(_cursorIndexOfFinishDate) ? null : _cursor.getString(_cursorIndexOfFinishDate);
                            _item.finishDate = converter.toDate(_tmp_2);
                            final boolean _tmp_3;
                            _tmp_3 = _cursor.getInt(_cursorIndexOfFinished) != 0;
                            _item.finished = _tmp_3;
                            _item.image = _cursor.isNull(_cursorIndexOfImage) ? null : _cursor.getString(_cursorIndexOfImage);
                            _item.color = _cursor.isNull(_cursorIndexOfColor) ? null : _cursor.getString(_cursorIndexOfColor);
                            final String _tmp_4;
                            _tmp_4 = _cursor.isNull(_cursorIndexOfLastReminderDate) ? null : _cursor.getString(_cursorIndexOfLastReminderDate);
                            _item.lastReminderDate = converter.toDate(_tmp_4);
                            // This stays nullable here as in the single-row reads, unlike the
                            // other integer columns, which are read with plain getInt.
                            _item.lastReminderBeforeXHours = _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) ? null : _cursor.getInt(_cursorIndexOfLastReminderBeforeXHours);
                            final boolean _tmp_5;
                            _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite) != 0;
                            _item.favorite = _tmp_5;
                            final boolean _tmp_6;
                            _tmp_6 = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _item.archived = _tmp_6;
                            final boolean _tmp_7;
                            _tmp_7 = _cursor.getInt(_cursorIndexOfLastReminderDone) != 0;
                            _item.lastReminderDone = _tmp_7;
                            _item.order = _cursor.getInt(_cursorIndexOfOrder);
                        } else {
                            _item = null;
                        }
                        // A detail entry is created even if the event were null, so the list holds
                        // exactly one entry per cursor row.
                        final EventDetail _item_1 = new EventDetail();
                        _item_1.categoryColor = _cursor.isNull(_cursorIndexOfCategoryColor) ? null : _cursor.getString(_cursorIndexOfCategoryColor);
                        // the icon column is read but not kept
                        if (!_cursor.isNull(_cursorIndexOfCategoryIcon)) {
                            _cursor.getString(_cursorIndexOfCategoryIcon);
                        }
                        _item_1.event = _item;
                        _result.add(_item_1);
                    }
                    // Room publishes the returned list as the LiveData's new value after each run.
                    return _result;
                } finally {
                    // Only the cursor is closed, because the statement stays alive for the next
                    // refresh.
                    _cursor.close();
                }
            }

            // Returns the pooled statement once the callable is garbage collected, after the
            // LiveData that holds it is no longer referenced.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Counterpart of getLiveByDate: returns events whose FinishDate is at or before the date, with
     * the same ranking, refresh rules and mapping. For example, with date D, events finishing at D
     * or earlier appear here and later ones appear in getLiveByDate, while events with a NULL
     * FinishDate appear in neither.
     */
    @Override
    public LiveData<List<EventDetail>> getLiveUntilDate(Date date) {
        final String _sql = "SELECT e.*, c.Color AS categoryColor, c.Icon AS categoryIcon FROM Event e INNER JOIN Category c ON e.CategoryId = c.Id WHERE e.FinishDate <= ? ORDER BY e.Favorite DESC, e.`Order` ASC, e.FinishDate ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        String _tmp = converter.fromDate(date);
        // A null converted date again matches no rows, since FinishDate <= NULL is never true.
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        // Watches the same two tables as getLiveByDate, so a change in either one refreshes both
        // lists while both are observed.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"Event", "Category"}, false, new Callable<List<EventDetail>>() {
            @Override
            public List<EventDetail> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
                    final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "CategoryId");
                    final int _cursorIndexOfReminderWhenId = CursorUtil.getColumnIndexOrThrow(_cursor, "ReminderWhenId");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
                    final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
                    final int _cursorIndexOfFinishDate = CursorUtil.getColumnIndexOrThrow(_cursor, "FinishDate");
                    final int _cursorIndexOfFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "Finished");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "Image");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "Color");
                    final int _cursorIndexOfLastReminderDate = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDate");
                    final int _cursorIndexOfLastReminderBeforeXHours = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderBeforeXHours");
                    final int _cursorIndexOfLastReminderDone = CursorUtil.getColumnIndexOrThrow(_cursor, "LastReminderDone");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "Favorite");
                    final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "Archived");
                    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "Order");
                    final int _cursorIndexOfCategoryColor = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryColor");
                    final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
                    // The capacity comes from the row count, so the list is empty rather than null
                    // when nothing matches.
                    final List<EventDetail> _result = new ArrayList<EventDetail>(_cursor.getCount());
                    // The loop visits each row once, from the first, and maps it exactly as in
                    // getLiveByDate.
                    while (_cursor.moveToNext()) {
                        final Event _item;
                        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCategoryId) && _cursor.isNull(_cursorIndexOfReminderWhenId) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfFinishDate) && _cursor.isNull(_cursorIndexOfFinished) && _cursor.isNull(_cursorIndexOfImage) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfLastReminderDate) && _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) && _cursor.isNull(_cursorIndexOfLastReminderDone) && _cursor.isNull(_cursorIndexOfFavorite) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfOrder))) {
                            _item = new Event();
                            _item.id = _cursor.getInt(_cursorIndexOfId);
                            _item.categoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                            _item.reminderWhenId = _cursor.getInt(_cursorIndexOfReminderWhenId);
                            _item.title = _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle);
                            _item.description = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
                            final String _tmp_1;
                            _tmp_1 = _cursor.isNull(_cursorIndexOfCreationDate) ? null : _cursor.getString(_cursorIndexOfCreationDate);
                            _item.creationDate = converter.toDate(_tmp_1);
                            final String _tmp_2;
                            _tmp_2 = _cursor.isNull(_cursorIndexOfFinishDate) ? null : _cursor.getString(_cursorIndexOfFinishDate);
                            _item.finishDate = converter.toDate(_tmp_2);
                            final boolean _tmp_3;
                            _tmp_3 = _cursor.getInt(_cursorIndexOfFinished) != 0;
                            _item.finished = _tmp_3;
                            _item.image = _cursor.isNull(_cursorIndexOfImage) ? null : _cursor.getString(_cursorIndexOfImage);
                            _item.color = _cursor.isNull(_cursorIndexOfColor) ? null : _cursor.getString(_cursorIndexOfColor);
                            final String _tmp_4;
                            _tmp_4 = _cursor.isNull(_cursorIndexOfLastReminderDate) ? null : _cursor.getString(_cursorIndexOfLastReminderDate);
                            _item.lastReminderDate = converter.toDate(_tmp_4);
                            // This column keeps its NULL as null, while the flags and ids below
                            // fall back to plain getInt.
                            _item.lastReminderBeforeXHours = _cursor.isNull(_cursorIndexOfLastReminderBeforeXHours) ? null : _cursor.getInt(_cursorIndexOfLastReminderBeforeXHours);
                            final boolean _tmp_5;
                            _tmp_5 = _cursor.getInt(_cursorIndexOfFavorite) != 0;
                            _item.favorite = _tmp_5;
                            final boolean _tmp_6;
                            _tmp_6 = _cursor.getInt(_cursorIndexOfArchived) != 0;
                            _item.archived = _tmp_6;
                            final boolean _tmp_7;
                            _tmp_7 = _cursor.getInt(_cursorIndexOfLastReminderDone) != 0;
                            _item.lastReminderDone = _tmp_7;
                            _item.order = _cursor.getInt(_cursorIndexOfOrder);
                        } else {
                            _item = null;
                        }
                        final EventDetail _item_1 = new EventDetail();
                        _item_1.categoryColor = _cursor.isNull(_cursorIndexOfCategoryColor) ? null : _cursor.getString(_cursorIndexOfCategoryColor);
                        // the icon column is read but not kept
                        if (!_cursor.isNull(_cursorIndexOfCategoryIcon)) {
                            _cursor.getString(_cursorIndexOfCategoryIcon);
                        }
                        _item_1.event = _item;
                        // Each row is added whatever the event mapping gave, keeping one entry per
                        // row.
                        _result.add(_item_1);
                    }
                    return _result;
                } finally {
                    // The statement stays open for later refreshes, and finalize below releases
                    // it.
                    _cursor.close();
                }
            }

            // Tied to the callable's lifetime, because the statement must outlive each single run
            // of the query.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }
}
