/*
 * Maps Carpeta objects to the CARPETAS table for greenDAO, keyed by the text _ID column.
 * Properties fixes each field's ordinal; that ordinal plus one is its parameter in bindValues, and
 * the offset plus the ordinal is its cursor column in readKey and both readEntity methods. All of
 * these places, and the column order in createTable, must change together. greenDAO calls
 * bindValues when it inserts or updates, the readEntity methods when it loads rows, and getKey to
 * find an object's key.
 */
package com.lanlaro.lite.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

public class carpetasDao extends AbstractDao<Carpeta, String> {

    public static final String TABLENAME = "CARPETAS";

    /**
     * Ordinals run 0 to 7 in table column order; the boolean marks key as the primary key, and the
     * last string is the column name queries use.
     */
    public static class Properties {
        public final static Property key = new Property(0, String.class, "_id", true, "_ID");
        public final static Property tipo = new Property(1, String.class, "tipo", false, "TIPO");
        public final static Property imagen = new Property(2, String.class, "imagen", false, "IMAGEN");
        public final static Property fechaMod = new Property(3, String.class, "fechamod", false, "FECHAMOD");
        public final static Property opcionBorrar = new Property(4, Integer.class, "opcion_borrar", false, "OPCION_BORRAR");
        public final static Property descripcion = new Property(5, String.class, "descripcion", false, "DESCRIPCION");
        public final static Property data = new Property(6, String.class, "data", false, "DATA");
        public final static Property iv = new Property(7, String.class, "iv", false, "IV");
    }


    public carpetasDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the table name; when ifNotExists is
        // false, the plain CREATE TABLE fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CARPETAS' (" +
                "'_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'TIPO' TEXT," + // 1: tipo
                "'IMAGEN' TEXT," + // 2: imagen
                "'FECHAMOD' TEXT," + // 3: fechaMod
                "'OPCION_BORRAR' INTEGER," + // 4: opcionBorrar
                "'DESCRIPCION' TEXT NOT NULL ," + // 5: descripcion
                "'DATA' TEXT," + // 6: data
                "'IV' TEXT NOT NULL );"); // 7: iv
    }


    @Override
    protected void bindValues(SQLiteStatement stmt, Carpeta entity) {
        // greenDAO reuses the statement, so clearing first makes every field skipped below bind as
        // NULL instead of keeping the previous object's value.
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }

        String tipo = entity.getTipo();
        if (tipo != null) {
            stmt.bindString(2, tipo);
        }

        String imagen = entity.getImagen();
        if (imagen != null) {
            stmt.bindString(3, imagen);
        }

        String fechaMod = entity.getFechaMod();
        if (fechaMod != null) {
            stmt.bindString(4, fechaMod);
        }

        Integer opcionBorrar = entity.getOpcionBorrar();
        if (opcionBorrar != null) {
            // Worked case: opcionBorrar 3 is unboxed, widened to long 3 and bound to parameter 5,
            // its ordinal 4 plus one.
            stmt.bindLong(5, opcionBorrar);
        }
        // Bound without a null check because the column is NOT NULL; a null descripcion makes
        // bindString throw before anything reaches the database.
        stmt.bindString(6, entity.getDescripcion());

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(7, data);
        }
        stmt.bindString(8, entity.getIv());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Carpeta readEntity(Cursor cursor, int offset) {
        String key = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String tipo = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String imagen = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String fechaMod = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        Integer opcionBorrar = cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4);
        // No isNull check here or for iv, as both columns are NOT NULL; with offset 2, descripcion
        // comes from column 7 and iv from column 9.
        String descripcion = cursor.getString(offset + 5);
        String data = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        String iv = cursor.getString(offset + 7);
        Carpeta entity = new Carpeta(key, tipo, imagen, fechaMod, opcionBorrar, descripcion, data, iv);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Carpeta entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTipo(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImagen(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFechaMod(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOpcionBorrar(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDescripcion(cursor.getString(offset + 5));
        entity.setData(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIv(cursor.getString(offset + 7));
    }

    @Override
    protected String updateKeyAfterInsert(Carpeta entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(Carpeta entity) {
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
