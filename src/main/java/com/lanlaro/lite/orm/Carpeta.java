/*
 * Holds one row of the CARPETAS table as plain mutable fields, which carpetasDao fills from a
 * cursor and binds back into insert and update statements. Any field may be null in the object;
 * only the table's NOT NULL columns reject nulls when the object is stored.
 */
package com.lanlaro.lite.orm;

public class Carpeta {

    private String key;
    private String tipo;
    private String imagen;
    private String fechaMod;
    /**
     * Boxed so that null can stand for a NULL column; carpetasDao skips binding it when null and
     * reads a NULL column back as null.
     */
    private Integer opcionBorrar;
    /**
     * Must be set before the object is stored, together with iv, since carpetasDao binds both
     * without a null check into NOT NULL columns.
     */
    private String descripcion;
    private String data;
    private String iv;

    public Carpeta() {
    }

    /**
     * Parameters follow the table's column order, which is the order readEntity passes them in.
     */
    public Carpeta(String key, String tipo, String imagen, String fechaMod, Integer opcionBorrar, String descripcion, String data, String iv) {
        this.key = key;
        this.tipo = tipo;
        this.imagen = imagen;
        this.fechaMod = fechaMod;
        this.opcionBorrar = opcionBorrar;
        this.descripcion = descripcion;
        this.data = data;
        this.iv = iv;
    }

    public String getKey() {
        return key;
    }

    public void setOpcionBorrar(Integer opcionBorrar) {
        this.opcionBorrar = opcionBorrar;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getFechaMod() {
        return fechaMod;
    }

    public void setFechaMod(String fechaMod) {
        this.fechaMod = fechaMod;
    }

    public Integer getOpcionBorrar() {
        return opcionBorrar;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getIv() {
        return iv;
    }

}
