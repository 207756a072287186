/*
 * Maps Tarjeta objects to the TARJETAC table for greenDAO, keyed by a text _ID and holding nine
 * other text columns. The Properties ordinals, the column order in createTable, the parameter
 * numbers in bindValues (ordinal plus one) and the cursor positions in readEntity (offset plus
 * ordinal) all follow one sequence. Adding or moving a column therefore means changing all of them
 * together. greenDAO calls bindValues on insert and update, the readEntity methods on load, and
 * getKey to identify an object.
 */
package com.lanlaro.lite.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

public class tarjetacDao extends AbstractDao<Tarjeta, String> {

    public static final String TABLENAME = "TARJETAC";

    /**
     * iv is ordinal 7, ahead of descripcion at 8 and data at 9; this sequence, not alphabetical
     * order, sets every index below.
     */
    public static class Properties {
        public final static Property key = new Property(0, String.class, "_id", true, "_ID");
        public final static Property imagen = new Property(1, String.class, "imagen", false, "IMAGEN");
        public final static Property color = new Property(2, String.class, "color", false, "COLOR");
        public final static Property favorito = new Property(3, String.class, "favorito", false, "FAVORITO");
        public final static Property fechaMod = new Property(4, String.class, "fechamod", false, "FECHAMOD");
        public final static Property codCarpeta = new Property(5, String.class, "cod_carpeta", false, "COD_CARPETA");
        public final static Property codPlantilla = new Property(6, String.class, "cod_plantilla", false, "COD_PLANTILLA");
        public final static Property iv = new Property(7, String.class, "iv", false, "IV");
        public final static Property descripcion = new Property(8, String.class, "descripcion", false, "DESCRIPCION");
        public final static Property data = new Property(9, String.class, "data", false, "DATA");
    }

    public tarjetacDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _ID, IV and DESCRIPCION are NOT NULL; COD_CARPETA is plain text with no foreign key
        // constraint.
        db.execSQL("CREATE TABLE " + constraint + "'TARJETAC' (" +
                "'_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "'IMAGEN' TEXT," + // 1: imagen
                "'COLOR' TEXT," + // 2: color
                "'FAVORITO' TEXT," + // 3: favorito
                "'FECHAMOD' TEXT," + // 4: fechaMod
                "'COD_CARPETA' TEXT," + // 5: codCarpeta
                "'COD_PLANTILLA' TEXT," + // 6: codPlantilla
                "'IV' TEXT NOT NULL ," + // 7: iv
                "'DESCRIPCION' TEXT NOT NULL ," + // 8: descripcion
                "'DATA' TEXT);"); // 9: data
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Tarjeta entity) {
        // The statement is reused across objects, so clearing it makes each null field skipped
        // below bind as NULL rather than the last object's value.
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }

        String imagen = entity.getImagen();
        if (imagen != null) {
            stmt.bindString(2, imagen);
        }

        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }

        String favorito = entity.getFavorito();
        if (favorito != null) {
            stmt.bindString(4, favorito);
        }

        String fechaMod = entity.getFechaMod();
        if (fechaMod != null) {
            stmt.bindString(5, fechaMod);
        }

        String codCarpeta = entity.getCodCarpeta();
        if (codCarpeta != null) {
            stmt.bindString(6, codCarpeta);
        }

        String codPlantilla = entity.getCodPlantilla();
        if (codPlantilla != null) {
            stmt.bindString(7, codPlantilla);
        }
        // iv and descripcion skip the null check because their columns are NOT NULL; if either is
        // null, bindString throws and nothing is written.
        stmt.bindString(8, entity.getIv());
        stmt.bindString(9, entity.getDescripcion());

        String data = entity.getData();
        if (data != null) {
            // data is the last column, ordinal 9, so it binds as parameter 10.
            stmt.bindString(10, data);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Tarjeta readEntity(Cursor cursor, int offset) {
        // Worked case: for a cursor whose TARJETAC columns start at offset 4, key is read from
        // column 4, iv from column 11 and data from column 13.
        String key = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        String imagen = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        String color = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        String favorito = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        String fechaMod = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        String codCarpeta = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        String codPlantilla = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
        // iv and descripcion are read without isNull because the table never stores NULL there.
        String iv = cursor.getString(offset + 7);
        String descripcion = cursor.getString(offset + 8);
        String data = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        Tarjeta entity = new Tarjeta(key, imagen, color, favorito, fechaMod, codCarpeta, codPlantilla, iv, descripcion, data);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Tarjeta entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setImagen(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFavorito(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFechaMod(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCodCarpeta(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCodPlantilla(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIv(cursor.getString(offset + 7));
        entity.setDescripcion(cursor.getString(offset + 8));
        entity.setData(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected String updateKeyAfterInsert(Tarjeta entity, long rowId) {
        return entity.getKey();
    }

    @Override
    public String getKey(Tarjeta entity) {
        // Returns null for a null object instead of throwing.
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
