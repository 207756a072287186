/*
 * Maps PreferenceEntity objects to the two-column M_PREFERENCES table for greenDAO: a text _ID key
 * and a NOT NULL text INTENTOS column. bindValues binds the key as parameter 1 and intentos as
 * parameter 2. readKey and readEntity read the key at the cursor's offset and intentos at offset
 * plus one.
 */
package com.lanlaro.lite.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

public class m_preferencesDao extends AbstractDao<PreferenceEntity, String> {

    public static final String TABLENAME = "M_PREFERENCES";

    public static class Properties {
        public final static Property key = new Property(0, String.class, "_id", true, "_ID");
        /**
         * intentos is typed String in both the property and the table, so any count kept in it is
         * stored and read as text.
         */
        public final static Property intentos = new Property(1, String.class, "intentos", false, "INTENTOS");
    }

    public m_preferencesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'M_PREFERENCES' (" +
                "'_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'INTENTOS' TEXT NOT NULL );"); // 1: intentos
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PreferenceEntity entity) {
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        // No null check, as INTENTOS is NOT NULL; a null value makes bindString throw before the
        // statement runs.
        stmt.bindString(2, entity.getIntentos());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public PreferenceEntity readEntity(Cursor cursor, int offset) {
        String key = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        // Read without isNull because the column cannot hold NULL; with offset 0, key is column 0
        // and intentos is column 1.
        String intentos = cursor.getString(offset + 1);
        PreferenceEntity entity = new PreferenceEntity(key, intentos);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PreferenceEntity entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setIntentos(cursor.getString(offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(PreferenceEntity entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(PreferenceEntity entity) {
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
