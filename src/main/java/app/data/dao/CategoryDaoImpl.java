/*
 * Inserts Category rows through a Room insertion adapter and counts them with a raw query. The
 * constructor builds the adapter once, binding Name and Color to the two placeholders of an INSERT
 * OR ABORT statement. insertCategories runs that adapter over a whole list inside one transaction,
 * and count reads a single integer from a cursor.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.notification.db.entity.Category;

import java.util.List;

/**
 * Writes to the Category table; the Id is given by the database.
 */
public final class CategoryDaoImpl extends CategoryDao {
    public final RoomDatabase database;
    public final EntityInsertionAdapter<Category> insertionAdapter;

    public CategoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Category>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Category category) {
                // Each nullable field is bound as SQL NULL when it is null; placeholder indexes
                // start at 1, in the order of the column list in createQuery.
                if (category.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, category.getName());
                }
                if (category.getColor() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, category.getColor());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail the statement. Inside insertCategories
                // the transaction then ends without being marked successful, so no row of that
                // list is kept.
                return "INSERT OR ABORT INTO `Category` (`Name`,`Color`) VALUES (?,?)";
            }
        };
    }

    @Override // app.data.dao.CategoryDao
    public int count() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM Category", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // COUNT(*) returns one row, so the 0 fallback only guards against an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // Closing the cursor and releasing the pooled query run even when reading throws.
            cursor.close();
            query.release();
        }
    }

    public List<Long> insertCategories(List<? extends Category> list) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Ids come back in list order, one per inserted row; an empty list gives an empty
            // list.
            List<Long> ids = this.insertionAdapter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }
}
