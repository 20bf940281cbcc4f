package tech.torbevik.cdt.app.architecture.model.room;

import android.content.Context;

import j.t.j_2;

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
 * Database class whose schema is created and checked in e(). The DDL strings there and the
 * expected descriptors in the check must describe the same columns, keys and indices. Any change
 * has to be made on both sides.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * The DAO fields stay null until their getter below is first called. They are volatile so that
     * the unlocked first read in each getter sees a fully constructed instance.
     */
    public volatile CategoryDao categoryDao;

    public volatile EventDao eventDao;

    public volatile ContentTypeDao noteTypeDao;

    public volatile ReminderDao notificationDao;

    public volatile NotificationTypeDao notificationTypeDao;

    public volatile ReminderWhenDao reminderWhenDao;

    public volatile EventDetailDao preferenceDao;

    @Override
    public j_2 d() {
        // Both maps are empty: no shadow tables and no views are declared.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These are the same eight tables that e() creates, in the same alphabetical order. The
        // bookkeeping table room_master_table is not among them.
        return new j_2(this, _shadowTablesMap, _viewTables, "Category","CustomReminder","Event","Note","NoteType","Notification","NotificationType","ReminderWhen");
    }

    @Override
    public j.v.a.c e(j.t.c configuration) {
        final j.t.m_2 _openCallback = new j.t.m_2(configuration, new j.t.m_2.a(2) {
            @Override
            public void a(j.v.a.b _db) {
                // Every statement uses IF NOT EXISTS, so running this on a database that already
                // has the tables leaves them and their rows untouched.
                _db.p("CREATE TABLE IF NOT EXISTS `Category` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Icon` TEXT, `Color` TEXT)");
                // CustomReminder refers to Event before Event is created. SQLite accepts this
                // because foreign key targets are only resolved when rows are written. The order
                // of creation therefore does not need to follow the references.
                _db.p("CREATE TABLE IF NOT EXISTS `CustomReminder` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `CreationDate` TEXT, `EventDate` TEXT, `Text` TEXT, FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.p("CREATE INDEX IF NOT EXISTS `index_CustomReminder_EventId` ON `CustomReminder` (`EventId`)");
                // `Order` is an SQL keyword and works as a column name only because of the
                // backticks. Every query touching it needs the same quoting. Where foreign keys
                // are enforced, ON DELETE RESTRICT makes deleting a Category or ReminderWhen row
                // fail while any Event still points at it.
                _db.p("CREATE TABLE IF NOT EXISTS `Event` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CategoryId` INTEGER NOT NULL, `ReminderWhenId` INTEGER NOT NULL, `Title` TEXT, `Description` TEXT, `CreationDate` TEXT, `FinishDate` TEXT, `Finished` INTEGER NOT NULL, `Image` TEXT, `Color` TEXT, `LastReminderDate` TEXT, `LastReminderBeforeXHours` INTEGER, `LastReminderDone` INTEGER NOT NULL, `Favorite` INTEGER NOT NULL, `Archived` INTEGER NOT NULL, `Order` INTEGER NOT NULL, FOREIGN KEY(`CategoryId`) REFERENCES `Category`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`ReminderWhenId`) REFERENCES `ReminderWhen`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.p("CREATE INDEX IF NOT EXISTS `index_Event_CategoryId` ON `Event` (`CategoryId`)");
                _db.p("CREATE INDEX IF NOT EXISTS `index_Event_ReminderWhenId` ON `Event` (`ReminderWhenId`)");
                // EventId is nullable here and in CustomReminder, so notes and custom reminders
                // may exist without an event. NoteTypeId is NOT NULL, so every note needs an
                // existing NoteType row.
                _db.p("CREATE TABLE IF NOT EXISTS `Note` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `NoteTypeId` INTEGER NOT NULL, `EventDate` TEXT, `Title` TEXT, `Comment` TEXT, `Detail` TEXT, `CreatedByUser` INTEGER NOT NULL, FOREIGN KEY(`NoteTypeId`) REFERENCES `NoteType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.p("CREATE INDEX IF NOT EXISTS `index_Note_NoteTypeId` ON `Note` (`NoteTypeId`)");
                _db.p("CREATE INDEX IF NOT EXISTS `index_Note_EventId` ON `Note` (`EventId`)");
                // NoteType, NotificationType and ReminderWhen declare Id without AUTOINCREMENT.
                // They are the parents of RESTRICT keys, so their rows cannot be removed while
                // referenced.
                _db.p("CREATE TABLE IF NOT EXISTS `NoteType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                _db.p("CREATE TABLE IF NOT EXISTS `Notification` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `NotificationTypeId` INTEGER NOT NULL, `Clicked` INTEGER NOT NULL, `CreationDate` TEXT, `Description` TEXT, `Detail` TEXT, FOREIGN KEY(`NotificationTypeId`) REFERENCES `NotificationType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
                _db.p("CREATE INDEX IF NOT EXISTS `index_Notification_NotificationTypeId` ON `Notification` (`NotificationTypeId`)");
                _db.p("CREATE TABLE IF NOT EXISTS `NotificationType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                _db.p("CREATE TABLE IF NOT EXISTS `ReminderWhen` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))");
                _db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id keeps exactly one row in room_master_table.
                // The hash written here is the same string passed as the first hash argument after
                // the callback, and the two must stay identical.
                _db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b5a1d9258d2f1f979c92b709de3be4c')");
            }

            @Override
            public j.t.m_2.b b(j.v.a.b _db) {
                final HashMap<String, j.t.t.c.a> _columnsCategory = new HashMap<String, j.t.t.c.a>(4);
                // The boolean is true exactly where the DDL says NOT NULL or the column is the
                // primary key. The following number is 1 only on Id, the single primary key
                // column. A column whose nullability or key role differs from the CREATE statement
                // makes the check fail.
                _columnsCategory.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsCategory.put("Name", new j.t.t.c.a("Name", "TEXT", false, 0, null, 1));
                _columnsCategory.put("Icon", new j.t.t.c.a("Icon", "TEXT", false, 0, null, 1));
                _columnsCategory.put("Color", new j.t.t.c.a("Color", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysCategory = new HashSet<j.t.t.c.b>(0);
                final HashSet<j.t.t.c.d> _indicesCategory = new HashSet<j.t.t.c.d>(0);
                final j.t.t.c _infoCategory = new j.t.t.c("Category", _columnsCategory, _foreignKeysCategory, _indicesCategory);
                final j.t.t.c _existingCategory = j.t.t.c.a(_db, "Category");
                if (! _infoCategory.equals(_existingCategory)) {
                    return new j.t.m_2.b(false, "Category(tech.torbevik.cdt.app.architecture.model.room.entities.Category).\n"
                            + " Expected:\n" + _infoCategory + "\n"
                            + " Found:\n" + _existingCategory);
                }
                final HashMap<String, j.t.t.c.a> _columnsCustomReminder = new HashMap<String, j.t.t.c.a>(5);
                _columnsCustomReminder.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsCustomReminder.put("EventId", new j.t.t.c.a("EventId", "INTEGER", false, 0, null, 1));
                _columnsCustomReminder.put("CreationDate", new j.t.t.c.a("CreationDate", "TEXT", false, 0, null, 1));
                _columnsCustomReminder.put("EventDate", new j.t.t.c.a("EventDate", "TEXT", false, 0, null, 1));
                _columnsCustomReminder.put("Text", new j.t.t.c.a("Text", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysCustomReminder = new HashSet<j.t.t.c.b>(1);
                // The foreign key descriptor repeats the DDL: target table, delete action
                // RESTRICT, update action NO ACTION, then the local and referenced column lists.
                // Both lists must be in the same order as in the CREATE statement.
                _foreignKeysCustomReminder.add(new j.t.t.c.b("Event", "RESTRICT", "NO ACTION", Arrays.asList("EventId"), Arrays.asList("Id")));
                final HashSet<j.t.t.c.d> _indicesCustomReminder = new HashSet<j.t.t.c.d>(1);
                // false marks the index as non-unique, matching the plain CREATE INDEX above. A
                // UNIQUE index in the DDL would need true here.
                _indicesCustomReminder.add(new j.t.t.c.d("index_CustomReminder_EventId", false, Arrays.asList("EventId")));
                final j.t.t.c _infoCustomReminder = new j.t.t.c("CustomReminder", _columnsCustomReminder, _foreignKeysCustomReminder, _indicesCustomReminder);
                final j.t.t.c _existingCustomReminder = j.t.t.c.a(_db, "CustomReminder");
                if (! _infoCustomReminder.equals(_existingCustomReminder)) {
                    return new j.t.m_2.b(false, "CustomReminder(tech.torbevik.cdt.app.architecture.model.room.entities.CustomReminder).\n"
                            + " Expected:\n" + _infoCustomReminder + "\n"
                            + " Found:\n" + _existingCustomReminder);
                }
                // Event has sixteen columns, so the map is sized 16. Only LastReminderBeforeXHours
                // among its INTEGER columns is nullable.
                final HashMap<String, j.t.t.c.a> _columnsEvent = new HashMap<String, j.t.t.c.a>(16);
                _columnsEvent.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsEvent.put("CategoryId", new j.t.t.c.a("CategoryId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("ReminderWhenId", new j.t.t.c.a("ReminderWhenId", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Title", new j.t.t.c.a("Title", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Description", new j.t.t.c.a("Description", "TEXT", false, 0, null, 1));
                _columnsEvent.put("CreationDate", new j.t.t.c.a("CreationDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("FinishDate", new j.t.t.c.a("FinishDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Finished", new j.t.t.c.a("Finished", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Image", new j.t.t.c.a("Image", "TEXT", false, 0, null, 1));
                _columnsEvent.put("Color", new j.t.t.c.a("Color", "TEXT", false, 0, null, 1));
                _columnsEvent.put("LastReminderDate", new j.t.t.c.a("LastReminderDate", "TEXT", false, 0, null, 1));
                _columnsEvent.put("LastReminderBeforeXHours", new j.t.t.c.a("LastReminderBeforeXHours", "INTEGER", false, 0, null, 1));
                _columnsEvent.put("LastReminderDone", new j.t.t.c.a("LastReminderDone", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Favorite", new j.t.t.c.a("Favorite", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Archived", new j.t.t.c.a("Archived", "INTEGER", true, 0, null, 1));
                _columnsEvent.put("Order", new j.t.t.c.a("Order", "INTEGER", true, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysEvent = new HashSet<j.t.t.c.b>(2);
                _foreignKeysEvent.add(new j.t.t.c.b("Category", "RESTRICT", "NO ACTION", Arrays.asList("CategoryId"), Arrays.asList("Id")));
                _foreignKeysEvent.add(new j.t.t.c.b("ReminderWhen", "RESTRICT", "NO ACTION", Arrays.asList("ReminderWhenId"), Arrays.asList("Id")));
                final HashSet<j.t.t.c.d> _indicesEvent = new HashSet<j.t.t.c.d>(2);
                _indicesEvent.add(new j.t.t.c.d("index_Event_CategoryId", false, Arrays.asList("CategoryId")));
                _indicesEvent.add(new j.t.t.c.d("index_Event_ReminderWhenId", false, Arrays.asList("ReminderWhenId")));
                final j.t.t.c _infoEvent = new j.t.t.c("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
                final j.t.t.c _existingEvent = j.t.t.c.a(_db, "Event");
                if (! _infoEvent.equals(_existingEvent)) {
                    return new j.t.m_2.b(false, "Event(tech.torbevik.cdt.app.architecture.model.room.entities.Event).\n"
                            + " Expected:\n" + _infoEvent + "\n"
                            + " Found:\n" + _existingEvent);
                }
                final HashMap<String, j.t.t.c.a> _columnsNote = new HashMap<String, j.t.t.c.a>(8);
                _columnsNote.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsNote.put("EventId", new j.t.t.c.a("EventId", "INTEGER", false, 0, null, 1));
                _columnsNote.put("NoteTypeId", new j.t.t.c.a("NoteTypeId", "INTEGER", true, 0, null, 1));
                _columnsNote.put("EventDate", new j.t.t.c.a("EventDate", "TEXT", false, 0, null, 1));
                _columnsNote.put("Title", new j.t.t.c.a("Title", "TEXT", false, 0, null, 1));
                _columnsNote.put("Comment", new j.t.t.c.a("Comment", "TEXT", false, 0, null, 1));
                _columnsNote.put("Detail", new j.t.t.c.a("Detail", "TEXT", false, 0, null, 1));
                _columnsNote.put("CreatedByUser", new j.t.t.c.a("CreatedByUser", "INTEGER", true, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysNote = new HashSet<j.t.t.c.b>(2);
                _foreignKeysNote.add(new j.t.t.c.b("NoteType", "RESTRICT", "NO ACTION", Arrays.asList("NoteTypeId"), Arrays.asList("Id")));
                _foreignKeysNote.add(new j.t.t.c.b("Event", "RESTRICT", "NO ACTION", Arrays.asList("EventId"), Arrays.asList("Id")));
                final HashSet<j.t.t.c.d> _indicesNote = new HashSet<j.t.t.c.d>(2);
                _indicesNote.add(new j.t.t.c.d("index_Note_NoteTypeId", false, Arrays.asList("NoteTypeId")));
                _indicesNote.add(new j.t.t.c.d("index_Note_EventId", false, Arrays.asList("EventId")));
                final j.t.t.c _infoNote = new j.t.t.c("Note", _columnsNote, _foreignKeysNote, _indicesNote);
                final j.t.t.c _existingNote = j.t.t.c.a(_db, "Note");
                if (! _infoNote.equals(_existingNote)) {
                    return new j.t.m_2.b(false, "Note(tech.torbevik.cdt.app.architecture.model.room.entities.Note).\n"
                            + " Expected:\n" + _infoNote + "\n"
                            + " Found:\n" + _existingNote);
                }
                final HashMap<String, j.t.t.c.a> _columnsNoteType = new HashMap<String, j.t.t.c.a>(2);
                _columnsNoteType.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsNoteType.put("Name", new j.t.t.c.a("Name", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysNoteType = new HashSet<j.t.t.c.b>(0);
                final HashSet<j.t.t.c.d> _indicesNoteType = new HashSet<j.t.t.c.d>(0);
                final j.t.t.c _infoNoteType = new j.t.t.c("NoteType", _columnsNoteType, _foreignKeysNoteType, _indicesNoteType);
                final j.t.t.c _existingNoteType = j.t.t.c.a(_db, "NoteType");
                if (! _infoNoteType.equals(_existingNoteType)) {
                    return new j.t.m_2.b(false, "NoteType(tech.torbevik.cdt.app.architecture.model.room.entities.NoteType).\n"
                            + " Expected:\n" + _infoNoteType + "\n"
                            + " Found:\n" + _existingNoteType);
                }
                final HashMap<String, j.t.t.c.a> _columnsNotification = new HashMap<String, j.t.t.c.a>(6);
                _columnsNotification.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsNotification.put("NotificationTypeId", new j.t.t.c.a("NotificationTypeId", "INTEGER", true, 0, null, 1));
                _columnsNotification.put("Clicked", new j.t.t.c.a("Clicked", "INTEGER", true, 0, null, 1));
                _columnsNotification.put("CreationDate", new j.t.t.c.a("CreationDate", "TEXT", false, 0, null, 1));
                _columnsNotification.put("Description", new j.t.t.c.a("Description", "TEXT", false, 0, null, 1));
                _columnsNotification.put("Detail", new j.t.t.c.a("Detail", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysNotification = new HashSet<j.t.t.c.b>(1);
                _foreignKeysNotification.add(new j.t.t.c.b("NotificationType", "RESTRICT", "NO ACTION", Arrays.asList("NotificationTypeId"), Arrays.asList("Id")));
                final HashSet<j.t.t.c.d> _indicesNotification = new HashSet<j.t.t.c.d>(1);
                _indicesNotification.add(new j.t.t.c.d("index_Notification_NotificationTypeId", false, Arrays.asList("NotificationTypeId")));
                final j.t.t.c _infoNotification = new j.t.t.c("Notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
                final j.t.t.c _existingNotification = j.t.t.c.a(_db, "Notification");
                if (! _infoNotification.equals(_existingNotification)) {
                    return new j.t.m_2.b(false, "Notification(tech.torbevik.cdt.app.architecture.model.room.entities.Notification).\n"
                            + " Expected:\n" + _infoNotification + "\n"
                            + " Found:\n" + _existingNotification);
                }
                final HashMap<String, j.t.t.c.a> _columnsNotificationType = new HashMap<String, j.t.t.c.a>(2);
                _columnsNotificationType.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsNotificationType.put("Name", new j.t.t.c.a("Name", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysNotificationType = new HashSet<j.t.t.c.b>(0);
                final HashSet<j.t.t.c.d> _indicesNotificationType = new HashSet<j.t.t.c.d>(0);
                final j.t.t.c _infoNotificationType = new j.t.t.c("NotificationType", _columnsNotificationType, _foreignKeysNotificationType, _indicesNotificationType);
                final j.t.t.c _existingNotificationType = j.t.t.c.a(_db, "NotificationType");
                if (! _infoNotificationType.equals(_existingNotificationType)) {
                    return new j.t.m_2.b(false, "NotificationType(tech.torbevik.cdt.app.architecture.model.room.entities.NotificationType).\n"
                            + " Expected:\n" + _infoNotificationType + "\n"
                            + " Found:\n" + _existingNotificationType);
                }
                final HashMap<String, j.t.t.c.a> _columnsReminderWhen = new HashMap<String, j.t.t.c.a>(2);
                _columnsReminderWhen.put("Id", new j.t.t.c.a("Id", "INTEGER", true, 1, null, 1));
                _columnsReminderWhen.put("Name", new j.t.t.c.a("Name", "TEXT", false, 0, null, 1));
                final HashSet<j.t.t.c.b> _foreignKeysReminderWhen = new HashSet<j.t.t.c.b>(0);
                final HashSet<j.t.t.c.d> _indicesReminderWhen = new HashSet<j.t.t.c.d>(0);
                final j.t.t.c _infoReminderWhen = new j.t.t.c("ReminderWhen", _columnsReminderWhen, _foreignKeysReminderWhen, _indicesReminderWhen);
                final j.t.t.c _existingReminderWhen = j.t.t.c.a(_db, "ReminderWhen");
                if (! _infoReminderWhen.equals(_existingReminderWhen)) {
                    return new j.t.m_2.b(false, "ReminderWhen(tech.torbevik.cdt.app.architecture.model.room.entities.ReminderWhen).\n"
                            + " Expected:\n" + _infoReminderWhen + "\n"
                            + " Found:\n" + _existingReminderWhen);
                }
                // Reached only when all eight tables matched.
                return new j.t.m_2.b(true, null);
            }
        }, "1b5a1d9258d2f1f979c92b709de3be4c", "14d92c1179d34a8de4c84ae74535023f");
        final Context _context = configuration.b;
        final String _name = configuration.c;
        // Fails before any helper is built. The name may still be null, and it is passed through
        // unchecked.
        if (_context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        // the configured open helper factory must be the framework one
        final j.v.a.g.c _factory = (j.v.a.g.c) configuration.a;
        // The callback built above is what creates the tables on a new database and validates an
        // existing one. The helper is constructed with its final flag false.
        return new j.v.a.g.b(_context, _name, _openCallback, false);
    }

    @Override
    public Map<Class<?>, List<Class<?>>> f() {
        // A new map is built on every call. Each DAO type, including BaseDao and DaoMarker, which
        // have no getter in this class, maps to an empty list.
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

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second null
     * check inside the lock keeps two racing threads from both constructing an instance. At most
     * one CategoryDaoImpl exists per database object.
     */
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

    /**
     * Same pattern as cacheDao(): one EventDaoImpl per database object, created on first call.
     */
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

    /**
     * Same pattern, with the instance stored in preferenceDao being an EventStore.
     */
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

    /**
     * Same pattern; the ContentTypeDao held in noteTypeDao is a NoteTypeDaoImpl.
     */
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

    /**
     * Same pattern; the ReminderDao held in notificationDao is a NotificationDaoImpl.
     */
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

    /**
     * Same pattern; one NotificationTypeDaoImpl per database object.
     */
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

    /**
     * Same pattern; the ReminderWhenDao is a ReminderWhenStore.
     */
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
