/*
 * Maps MConfig objects to the M_CONFIG table for greenDAO, with a text _ID key and three text
 * columns that are all NOT NULL. bindValues writes an object's fields in ordinal order as
 * parameters 1 to 4. The two readEntity methods read them back from the cursor starting at the
 * given offset, and greenDAO drives these calls when it stores and loads rows.
 */
package com.lanlaro.lite.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

public class m_configDao extends AbstractDao<MConfig, String> {
    public static final String TABLENAME = "M_CONFIG";
    public static class Properties {
        public final static Property key = new Property(0, String.class, "_id", true, "_ID");
        public final static Property salt = new Property(1, String.class, "salt", false, "SALT");
        /**
         * The field is dataPassword, but its column name is DATAPASSW, which is the name queries
         * must use.
         */
        public final static Property dataPassword = new Property(2, String.class, "datapassw", false, "DATAPASSW");
        public final static Property iv = new Property(3, String.class, "iv", false, "IV");
    }

    public m_configDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'M_CONFIG' (" +
                "'_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'SALT' TEXT NOT NULL ," + // 1: salt
                "'DATAPASSW' TEXT NOT NULL ," + // 2: dataPassword
                "'IV' TEXT NOT NULL );"); // 3: iv
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, MConfig entity) {
        // Clearing leaves parameter 1 as NULL when the key is null, rather than the previous
        // object's key.
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        // salt, dataPassword and iv are bound without null checks because their columns are NOT
        // NULL; if any of them is null, bindString throws.
        stmt.bindString(2, entity.getSalt());
        stmt.bindString(3, entity.getDataPassword());
        stmt.bindString(4, entity.getIv());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public MConfig readEntity(Cursor cursor, int offset) {
        String key = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String salt = cursor.getString(offset + 1);
        String dataPassword = cursor.getString(offset + 2);
        String iv = cursor.getString(offset + 3);
        MConfig entity = new MConfig(key, salt, dataPassword, iv);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MConfig entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSalt(cursor.getString(offset + 1));
        entity.setDataPassword(cursor.getString(offset + 2));
        entity.setIv(cursor.getString(offset + 3));

    }
    @Override
    protected String updateKeyAfterInsert(MConfig entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(MConfig entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
