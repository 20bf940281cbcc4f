package app.data.dao;

import android.database.Cursor;

import app.notification.db.entity.ContentType;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes to the NoteType table through ContentType entities; only Id and Name are stored.
 */
public final class NoteTypeDaoImpl extends ContentTypeDao {
    public final j.t.l_2 database;
    public final j.t.f<ContentType> insertionAdapter;

    public class NoteTypeInsertionAdapter extends j.t.f<ContentType> {
        public NoteTypeInsertionAdapter(j.t.l_2 database) {
            super(database);
        }

        @Override
        public void e(j.v.a.f statement, ContentType noteType) {
            statement.s(1, noteType.id);
            String name = noteType.name;
            if (name == null) {
                statement.N(2);
            } else {
                statement.q(2, name);
            }
        }

        /**
         * With INSERT OR REPLACE, an existing Id replaces that row instead of failing. A null name
         * is stored as NULL.
         */
        @Override
        public String c() {
            return "INSERT OR REPLACE INTO `NoteType` (`Id`,`Name`) VALUES (?,?)";
        }
    }

    public NoteTypeDaoImpl(j.t.l_2 database) {
        this.database = database;
        this.insertionAdapter = new NoteTypeInsertionAdapter(database);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    /**
     * COUNT(*) always returns one row, so the 0 default covers only an empty cursor.
     */
    @Override // app.data.dao.ContentTypeDao
    public int count() {
        j.t.n_2 query;
        int count = 0;
        query = j.t.n_2.d("SELECT COUNT(*) FROM NoteType", 0);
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
     * The inserts and l() sit in try, so i() runs even when an insert throws; l() is then skipped.
     */
    public List<Long> insertNoteTypes(List<? extends ContentType> list) {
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
