/*
 * Defines an eight-table SQLite schema through Room, builds the open helper that creates or checks
 * that schema, and hands out one lazily built data-access object per accessor. createOpenHelper()
 * wraps a delegate in a RoomOpenHelper. On a new database, createAllTables() runs the DDL and
 * stores an identity hash in room_master_table. On an existing database, onValidateSchema()
 * compares each table with an expected TableInfo and fails on the first mismatch. onOpen() stores
 * the database and starts the invalidation tracker, which watches the same TABLES array used by
 * dropAllTables() and clearAllTables(). Each DAO accessor uses double-checked locking on this
 * instance to fill a volatile field.
 */
package tech.torbevik.cdt.app.architecture.model.room;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.dao.BaseDao;
import app.data.dao.CategoryDao;
import app.data.dao.CategoryDaoImpl;
import app.data.dao.ContentTypeDao;
import app.data.dao.DaoMarker;
import app.data.dao.EventDao;
import app.data.dao.EventDaoImpl;
import app.data.dao.NoteTypeDaoImpl;
import app.data.dao.NotificationDaoImpl;
import app.data.dao.NotificationTypeDao;
import app.data.dao.NotificationTypeDaoImpl;
import app.data.dao.ReminderDao;
import app.data.dao.ReminderWhenDao;
import app.data.dao.ReminderWhenStore;
import app.event.dao.EventDetailDao;
import app.event.dao.EventStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database class whose schema is created and checked in createOpenHelper(). The DDL strings there and the
 * expected descriptors in the check must describe the same columns, keys and indices. Any change
 * has to be made on both sides.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Table names shared by the invalidation tracker, dropAllTables() and clearAllTables(), so all
     * three act on the same set in the same alphabetical order. A table added to the schema must
     * be added here as well as to the DDL and to the validation in createOpenHelper().
     */
    private static final String[] TABLES = {"Category","CustomReminder","Event","Note","NoteType","Notification","NotificationType","ReminderWhen"};

    /**
     * Cached DAO, null until cacheDao() first builds it. It is volatile so that a thread taking
     * the unlocked fast path in the accessor sees a fully built object, not a half-published one.
     */
    public volatile CategoryDao categoryDao;

    /**
     * Filled once by dataDao() with an EventDaoImpl, under the same volatile, double-checked rule
     * as categoryDao.
     */
    public volatile EventDao eventDao;

    /**
     * Filled once by syncDao() with a NoteTypeDaoImpl.
     */
    public volatile ContentTypeDao noteTypeDao;

    /**
     * Filled once by userDao() with a NotificationDaoImpl.
     */
    public volatile ReminderDao notificationDao;

    /**
     * Filled once by fileDao() with a NotificationTypeDaoImpl.
     */
    public volatile NotificationTypeDao notificationTypeDao;

    /**
     * Filled once by metaDao() with a ReminderWhenStore.
     */
    public volatile ReminderWhenDao reminderWhenDao;

    /**
     * Filled once by settingsDao() with an EventStore.
     */
    public volatile EventDetailDao preferenceDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no table here has shadow tables and the schema declares no
        // views. The tracker therefore reports changes only for the plain table names in TABLES.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These are the same eight tables that createOpenHelper() creates, in the same alphabetical order. The
        // bookkeeping table room_master_table is not among them.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 2 is the schema version handed to RoomOpenHelper. The first hash string passed after
        // the delegate must equal the one createAllTables() writes into room_master_table, because
        // RoomOpenHelper compares the stored hash with these values when it opens an existing
        // file.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                for (String _table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Category` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Icon` TEXT, `Color` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomReminder` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `CreationDate` TEXT, `EventDate` TEXT, `Text` TEXT, FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_CustomReminder_EventId` ON `CustomReminder` (`EventId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CategoryId` INTEGER NOT NULL, `ReminderWhenId` INTEGER NOT NULL, `Title` TEXT, `Description` TEXT, `CreationDate` TEXT, `FinishDate` TEXT, `Finished` INTEGER NOT NULL, `Image` TEXT, `Color` TEXT, `LastReminderDate` TEXT, `LastReminderBeforeXHours` INTEGER, `LastReminderDone` INTEGER NOT NULL, `Favorite` INTEGER NOT NULL, `Archived` INTEGER NOT NULL, `Order` INTEGER NOT NULL, FOREIGN KEY(`CategoryId`) REFERENCES `Category`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`ReminderWhenId`) REFERENCES `ReminderWhen`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_CategoryId` ON `Event` (`CategoryId`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Event_ReminderWhenId` ON `Event` (`ReminderWhenId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Note` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `NoteTypeId` INTEGER NOT NULL, `EventDate` TEXT, `Title` TEXT, `Comment` TEXT, `Detail` TEXT, `CreatedByUser` INTEGER NOT NULL, FOREIGN KEY(`NoteTypeId`) REFERENCES `NoteType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Note_NoteTypeId` ON `Note` (`NoteTypeId`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Note_EventId` ON `Note` (`EventId`)");
                // NoteType, NotificationType and ReminderWhen declare Id as NOT NULL with a
                // table-level PRIMARY KEY and no AUTOINCREMENT, so callers supply those ids.
                // Validation still expects Id as primary-key position 1, because TableInfo.read
                // reports key position whatever syntax declared it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `NoteType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Notification` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `NotificationTypeId` INTEGER NOT NULL, `Clicked` INTEGER NOT NULL, `CreationDate` TEXT, `Description` TEXT, `Detail` TEXT, FOREIGN KEY(`NotificationTypeId`) REFERENCES `NotificationType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Notification_NotificationTypeId` ON `Notification` (`NotificationTypeId`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ReminderWhen` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                // Room's bookkeeping table holds one row under a fixed id. INSERT OR REPLACE
                // overwrites that row on a rerun instead of adding a second one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b5a1d9258d2f1f979c92b709de3be4c')");
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsCategory = new HashMap<String, TableInfo.Column>(4);
                _columnsCategory.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsCategory.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
                _columnsCategory.put("Icon", new TableInfo.Column("Icon", "TEXT", false, 0, null, 1));
                _columnsCategory.put("Color", new TableInfo.Column("Color", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCategory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCategory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCategory = new TableInfo("Category", _columnsCategory, _foreignKeysCategory, _indicesCategory);
                final TableInfo _existingCategory = TableInfo.read(_db, "Category");
                // A mismatch returns an invalid result whose message names the entity class and
                // prints both the expected and the found descriptor, one after the other.
                if (! _infoCategory.equals(_existingCategory)) {
                    return new RoomOpenHelper.ValidationResult(false, "Category(tech.torbevik.cdt.app.architecture.model.room.entities.Category).\n"
                            + " Expected:\n" + _infoCategory + "\n"
                            + " Found:\n" + _existingCategory);
                }
                // The map's capacity equals the five columns declared for CustomReminder at
                // creation. EventId has a not-null flag of false because its DDL allows NULL.
                final HashMap<String, TableInfo.Column> _columnsCustomReminder = new HashMap<String, TableInfo.Column>(5);
                _columnsCustomReminder.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsCustomReminder.put("EventId", new TableInfo.Column("EventId", "INTEGER", false, 0, null, 1));
                _columnsCustomReminder.put("CreationDate", new TableInfo.Column("CreationDate", "TEXT", false, 0, null, 1));
                _columnsCustomReminder.put("EventDate", new TableInfo.Column("EventDate", "TEXT", false, 0, null, 1));
                _columnsCustomReminder.put("Text", new TableInfo.Column("Text", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCustomReminder = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments run in the order referenced table, on-delete action, on-update
                // action, local columns, referenced columns. They match the DDL clause ON UPDATE
                // NO ACTION ON DELETE RESTRICT.
                _foreignKeysCustomReminder.add(new TableInfo.ForeignKey("Event", "RESTRICT", "NO ACTION", Arrays.asList("EventId"), Arrays.asList("Id")));
                final HashSet<TableInfo.Index> _indicesCustomReminder = new HashSet<TableInfo.Index>(1);
                // The false marks the index as non-unique, matching the plain CREATE INDEX in
                // createAllTables(). Renaming the index on only one side makes validation fail.
                _indicesCustomReminder.add(new TableInfo.Index("index_CustomReminder_EventId", false, Arrays.asList("EventId")));
                final TableInfo _infoCustomReminder = new TableInfo("CustomReminder", _columnsCustomReminder, _foreignKeysCustomReminder, _indicesCustomReminder);
                final TableInfo _existingCustomReminder = TableInfo.read(_db, "CustomReminder");
                if (! _infoCustomReminder.equals(_existingCustomReminder)) {
                    return new RoomOpenHelper.ValidationResult(false, "CustomReminder(tech.torbevik.cdt.app.architecture.model.room.entities.CustomReminder).\n"
                            + " Expected:\n" + _infoCustomReminder + "\n"
                            + " Found:\n" + _existingCustomReminder);
                }
                // Sixteen columns, matching the Event DDL. Columns declared INTEGER NOT NULL there
                // (CategoryId, ReminderWhenId, Finished, LastReminderDone, Favorite, Archived,
                // Order) carry true here. LastReminderBeforeXHours is nullable on both sides.
                final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(16);
                _columnsEvent.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsEvent.put("CategoryId", new TableInfo.Column("CategoryId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("ReminderWhenId", new TableInfo.Column("ReminderWhenId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Title", new TableInfo.Column("Title", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, 1));
                _columnsEvent.put("CreationDate", new TableInfo.Column("CreationDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("FinishDate", new TableInfo.Column("FinishDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Finished", new TableInfo.Column("Finished", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Image", new TableInfo.Column("Image", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Color", new TableInfo.Column("Color", "TEXT", false, 0, null, 1));
                _columnsEvent.put("LastReminderDate", new TableInfo.Column("LastReminderDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("LastReminderBeforeXHours", new TableInfo.Column("LastReminderBeforeXHours", "INTEGER", false, 0, null, 1));
                _columnsEvent.put("LastReminderDone", new TableInfo.Column("LastReminderDone", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Favorite", new TableInfo.Column("Favorite", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Archived", new TableInfo.Column("Archived", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Order", new TableInfo.Column("Order", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(2);
                // Event has two foreign keys, and both use RESTRICT on delete. Deleting a Category
                // or ReminderWhen row that an Event still points to is therefore refused.
                _foreignKeysEvent.add(new TableInfo.ForeignKey("Category", "RESTRICT", "NO ACTION", Arrays.asList("CategoryId"), Arrays.asList("Id")));
                _foreignKeysEvent.add(new TableInfo.ForeignKey("ReminderWhen", "RESTRICT", "NO ACTION", Arrays.asList("ReminderWhenId"), Arrays.asList("Id")));
                final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(2);
                _indicesEvent.add(new TableInfo.Index("index_Event_CategoryId", false, Arrays.asList("CategoryId")));
                _indicesEvent.add(new TableInfo.Index("index_Event_ReminderWhenId", false, Arrays.asList("ReminderWhenId")));
                final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
                final TableInfo _existingEvent = TableInfo.read(_db, "Event");
                if (! _infoEvent.equals(_existingEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "Event(tech.torbevik.cdt.app.architecture.model.room.entities.Event).\n"
                            + " Expected:\n" + _infoEvent + "\n"
                            + " Found:\n" + _existingEvent);
                }
                // Note allows a null EventId but requires NoteTypeId and CreatedByUser, the same
                // as its DDL.
                final HashMap<String, TableInfo.Column> _columnsNote = new HashMap<String, TableInfo.Column>(8);
                _columnsNote.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsNote.put("EventId", new TableInfo.Column("EventId", "INTEGER", false, 0, null, 1));
                _columnsNote.put("NoteTypeId", new TableInfo.Column("NoteTypeId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("EventDate", new TableInfo.Column("EventDate", "TEXT", false, 0, null, 1));
                _columnsNote.put("Title", new TableInfo.Column("Title", "TEXT", false, 0, null, 1));
                _columnsNote.put("Comment", new TableInfo.Column("Comment", "TEXT", false, 0, null, 1));
                _columnsNote.put("Detail", new TableInfo.Column("Detail", "TEXT", false, 0, null, 1));
                _columnsNote.put("CreatedByUser", new TableInfo.Column("CreatedByUser", "INTEGER", true, 0, null, 1));
                // The foreign keys are listed in a different order than in the DDL. That is
                // harmless because TableInfo holds them in a HashSet, so only their content is
                // compared.
                final HashSet<TableInfo.ForeignKey> _foreignKeysNote = new HashSet<TableInfo.ForeignKey>(2);
                _foreignKeysNote.add(new TableInfo.ForeignKey("NoteType", "RESTRICT", "NO ACTION", Arrays.asList("NoteTypeId"), Arrays.asList("Id")));
                _foreignKeysNote.add(new TableInfo.ForeignKey("Event", "RESTRICT", "NO ACTION", Arrays.asList("EventId"), Arrays.asList("Id")));
                final HashSet<TableInfo.Index> _indicesNote = new HashSet<TableInfo.Index>(2);
                _indicesNote.add(new TableInfo.Index("index_Note_NoteTypeId", false, Arrays.asList("NoteTypeId")));
                _indicesNote.add(new TableInfo.Index("index_Note_EventId", false, Arrays.asList("EventId")));
                final TableInfo _infoNote = new TableInfo("Note", _columnsNote, _foreignKeysNote, _indicesNote);
                final TableInfo _existingNote = TableInfo.read(_db, "Note");
                if (! _infoNote.equals(_existingNote)) {
                    return new RoomOpenHelper.ValidationResult(false, "Note(tech.torbevik.cdt.app.architecture.model.room.entities.Note).\n"
                            + " Expected:\n" + _infoNote + "\n"
                            + " Found:\n" + _existingNote);
                }
                // The three lookup tables (NoteType, NotificationType, ReminderWhen) share one
                // shape: a key Id and a nullable Name, with no foreign keys and no indices.
                final HashMap<String, TableInfo.Column> _columnsNoteType = new HashMap<String, TableInfo.Column>(2);
                _columnsNoteType.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsNoteType.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNoteType = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNoteType = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoNoteType = new TableInfo("NoteType", _columnsNoteType, _foreignKeysNoteType, _indicesNoteType);
                final TableInfo _existingNoteType = TableInfo.read(_db, "NoteType");
                if (! _infoNoteType.equals(_existingNoteType)) {
                    return new RoomOpenHelper.ValidationResult(false, "NoteType(tech.torbevik.cdt.app.architecture.model.room.entities.NoteType).\n"
                            + " Expected:\n" + _infoNoteType + "\n"
                            + " Found:\n" + _existingNoteType);
                }
                // Notification requires NotificationTypeId and Clicked and references
                // NotificationType with RESTRICT on delete, backed by its own index.
                final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(6);
                _columnsNotification.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsNotification.put("NotificationTypeId", new TableInfo.Column("NotificationTypeId", "INTEGER", true, 0, null, 1));
                _columnsNotification.put("Clicked", new TableInfo.Column("Clicked", "INTEGER", true, 0, null, 1));
                _columnsNotification.put("CreationDate", new TableInfo.Column("CreationDate", "TEXT", false, 0, null, 1));
                _columnsNotification.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, 1));
                _columnsNotification.put("Detail", new TableInfo.Column("Detail", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysNotification.add(new TableInfo.ForeignKey("NotificationType", "RESTRICT", "NO ACTION", Arrays.asList("NotificationTypeId"), Arrays.asList("Id")));
                final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(1);
                _indicesNotification.add(new TableInfo.Index("index_Notification_NotificationTypeId", false, Arrays.asList("NotificationTypeId")));
                final TableInfo _infoNotification = new TableInfo("Notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
                final TableInfo _existingNotification = TableInfo.read(_db, "Notification");
                if (! _infoNotification.equals(_existingNotification)) {
                    return new RoomOpenHelper.ValidationResult(false, "Notification(tech.torbevik.cdt.app.architecture.model.room.entities.Notification).\n"
                            + " Expected:\n" + _infoNotification + "\n"
                            + " Found:\n" + _existingNotification);
                }
                // NotificationType must match its DDL exactly, with Id as key position 1 and a
                // nullable Name.
                final HashMap<String, TableInfo.Column> _columnsNotificationType = new HashMap<String, TableInfo.Column>(2);
                _columnsNotificationType.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsNotificationType.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationType = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNotificationType = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoNotificationType = new TableInfo("NotificationType", _columnsNotificationType, _foreignKeysNotificationType, _indicesNotificationType);
                final TableInfo _existingNotificationType = TableInfo.read(_db, "NotificationType");
                if (! _infoNotificationType.equals(_existingNotificationType)) {
                    return new RoomOpenHelper.ValidationResult(false, "NotificationType(tech.torbevik.cdt.app.architecture.model.room.entities.NotificationType).\n"
                            + " Expected:\n" + _infoNotificationType + "\n"
                            + " Found:\n" + _existingNotificationType);
                }
                // ReminderWhen is checked last and follows the same two-column lookup shape.
                final HashMap<String, TableInfo.Column> _columnsReminderWhen = new HashMap<String, TableInfo.Column>(2);
                _columnsReminderWhen.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, 1));
                _columnsReminderWhen.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReminderWhen = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReminderWhen = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReminderWhen = new TableInfo("ReminderWhen", _columnsReminderWhen, _foreignKeysReminderWhen, _indicesReminderWhen);
                final TableInfo _existingReminderWhen = TableInfo.read(_db, "ReminderWhen");
                if (! _infoReminderWhen.equals(_existingReminderWhen)) {
                    return new RoomOpenHelper.ValidationResult(false, "ReminderWhen(tech.torbevik.cdt.app.architecture.model.room.entities.ReminderWhen).\n"
                            + " Expected:\n" + _infoReminderWhen + "\n"
                            + " Found:\n" + _existingReminderWhen);
                }
                // This point is reached only when all eight tables matched their expected
                // descriptors.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "1b5a1d9258d2f1f979c92b709de3be4c", "14d92c1179d34a8de4c84ae74535023f");
        // The name may be null, which SupportSQLiteOpenHelper treats as an in-memory database. The
        // context, however, is required and is checked before the helper is built.
        final Context _context = configuration.context;
        final String _name = configuration.name;
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // The callback built above is what creates the tables on a new database and validates an
        // existing one; the configured factory builds the helper around it.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build());
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Rows are deleted table by table in TABLES order. room_master_table is not in the
            // list, so the identity hash survives and the next open still validates.
            for (String _table : TABLES) {
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            // endTransaction() runs even after an exception. It commits only if
            // setTransactionSuccessful() was reached and otherwise rolls back. The checkpoint then
            // runs outside the transaction to push the write-ahead log into the main file, and its
            // cursor is closed at once.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CategoryDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(BaseDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(EventDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(DaoMarker.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ContentTypeDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ReminderDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(NotificationTypeDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(ReminderWhenDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(EventDetailDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public CategoryDao cacheDao() {
        if (categoryDao != null) {
            return categoryDao;
        } else {
            synchronized(this) {
                if(categoryDao == null) {
                    categoryDao = new CategoryDaoImpl(this);
                }
                return categoryDao;
            }
        }
    }

    @Override
    public EventDao dataDao() {
        if (eventDao != null) {
            return eventDao;
        } else {
            synchronized(this) {
                if(eventDao == null) {
                    eventDao = new EventDaoImpl(this);
                }
                return eventDao;
            }
        }
    }

    @Override
    public EventDetailDao settingsDao() {
        if (preferenceDao != null) {
            return preferenceDao;
        } else {
            synchronized(this) {
                if(preferenceDao == null) {
                    preferenceDao = new EventStore(this);
                }
                return preferenceDao;
            }
        }
    }

    @Override
    public ContentTypeDao syncDao() {
        if (noteTypeDao != null) {
            return noteTypeDao;
        } else {
            synchronized(this) {
                if(noteTypeDao == null) {
                    noteTypeDao = new NoteTypeDaoImpl(this);
                }
                return noteTypeDao;
            }
        }
    }

    @Override
    public ReminderDao userDao() {
        if (notificationDao != null) {
            return notificationDao;
        } else {
            synchronized(this) {
                if(notificationDao == null) {
                    notificationDao = new NotificationDaoImpl(this);
                }
                return notificationDao;
            }
        }
    }

    @Override
    public NotificationTypeDao fileDao() {
        if (notificationTypeDao != null) {
            return notificationTypeDao;
        } else {
            synchronized(this) {
                if(notificationTypeDao == null) {
                    notificationTypeDao = new NotificationTypeDaoImpl(this);
                }
                return notificationTypeDao;
            }
        }
    }

    @Override
    public ReminderWhenDao metaDao() {
        if (reminderWhenDao != null) {
            return reminderWhenDao;
        } else {
            synchronized(this) {
                if(reminderWhenDao == null) {
                    reminderWhenDao = new ReminderWhenStore(this);
                }
                return reminderWhenDao;
            }
        }
    }
}
