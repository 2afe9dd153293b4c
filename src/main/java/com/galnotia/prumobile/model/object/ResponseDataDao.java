/*
 * Maps ResponseData to the RESPONSE_DATA SQLite table for greenDAO. The static createTable and
 * dropTable build the schema, bindValues copies an entity's fields into insert and update
 * statements by position, and readKey and readEntity rebuild entities from cursor rows. The column
 * order id, key, value, date is shared by the Properties ordinals, the CREATE TABLE statement, the
 * bind indices (1-based) and the cursor offsets (0-based), so all of them must change together.
 * Dates are stored as epoch milliseconds, and after an insert the row id SQLite assigned is
 * written back onto the entity.
 */
package com.galnotia.prumobile.model.object;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

// Written for this project in the shape greenDAO 3.3.0's generator gives a DAO; no annotation
// processing or code generation is involved.

/** 
 * DAO for table "RESPONSE_DATA".
*/
public class ResponseDataDao extends AbstractDao<ResponseData, Long> {

    public static final String TABLENAME = "RESPONSE_DATA";

    /**
     * Properties of entity ResponseData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in statements and rows; true marks Id as the
         * primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
    }


    public ResponseDataDao(DaoConfig config) {
        super(config);
    }
    
    public ResponseDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With true, creating an existing table does nothing; with false, an existing table makes
        // execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. KEY has no unique
        // constraint, so several rows may share one key.
        db.execSQL("CREATE TABLE " + constraint + "\"RESPONSE_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"VALUE\" TEXT," + // 2: value
                "\"DATE\" INTEGER);"); // 3: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RESPONSE_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ResponseData entity) {
        // Statements are reused, so clearing first makes a skipped null field bind as NULL rather
        // than keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and on insert the INTEGER PRIMARY KEY column then
        // takes a new row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // The date is stored as getTime() milliseconds; for example, a Date with getTime()
            // 1000 stores 1000.
            stmt.bindLong(4, date.getTime());
        }
    }

    /**
     * These are the same bindings for the platform SQLiteStatement type; the two overloads must
     * stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ResponseData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(4, date.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so with offset 0 the id is
        // column 0; a NULL id reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ResponseData readEntity(Cursor cursor, int offset) {
        // The four reads move together with offset, and each NULL column becomes null instead of 0
        // or an epoch Date.
        ResponseData entity = new ResponseData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // value
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // date
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ResponseData entity, int offset) {
        // Fills an existing entity in place, mapping NULL to null the same way the constructor
        // path does.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ResponseData entity, long rowId) {
        // Stores the row id from the insert on the entity, so later updates and deletes can find
        // its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ResponseData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ResponseData entity) {
        // A null id means the entity counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
