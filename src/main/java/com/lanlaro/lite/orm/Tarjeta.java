/*
 * Holds one TARJETAC row as ten mutable string fields, which tarjetacDao builds from a cursor and
 * binds into insert and update statements. Null fields are stored as NULL columns, except iv and
 * descripcion, which must be set before storing because the DAO binds them without a check and the
 * table declares them NOT NULL.
 */
package com.lanlaro.lite.orm;

public class Tarjeta {

    private String key;
    private String imagen;
    private String color;
    /**
     * Kept as a String, not a boolean; the DAO stores whatever text is set and reads a NULL column
     * back as null.
     */
    private String favorito;
    private String fechaMod;
    /**
     * Stored as free text; neither this class nor the table definition ties it to a CARPETAS row.
     */
    private String codCarpeta;
    private String codPlantilla;
    private String iv;
    private String descripcion;
    private String data;

    public Tarjeta() {
    }

    /**
     * Parameter order matches the table's column order, with iv before descripcion and data last;
     * readEntity relies on that order when it calls this constructor.
     */
    public Tarjeta(String key, String imagen, String color, String favorito, String fechaMod, String codCarpeta, String codPlantilla, String iv, String descripcion, String data) {
        this.key = key;
        this.imagen = imagen;
        this.color = color;
        this.favorito = favorito;
        this.fechaMod = fechaMod;
        this.codCarpeta = codCarpeta;
        this.codPlantilla = codPlantilla;
        this.iv = iv;
        this.descripcion = descripcion;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFavorito() {
        return favorito;
    }

    public void setFavorito(String favorito) {
        this.favorito = favorito;
    }

    public String getFechaMod() {
        return fechaMod;
    }

    public void setFechaMod(String fechaMod) {
        this.fechaMod = fechaMod;
    }

    public String getCodCarpeta() {
        return codCarpeta;
    }

    public void setCodCarpeta(String codCarpeta) {
        this.codCarpeta = codCarpeta;
    }

    public String getCodPlantilla() {
        return codPlantilla;
    }

    public void setCodPlantilla(String codPlantilla) {
        this.codPlantilla = codPlantilla;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

}
