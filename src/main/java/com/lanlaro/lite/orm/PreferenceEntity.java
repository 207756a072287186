/*
 * Holds one M_PREFERENCES row as a plain bean: a key and an intentos string. They are set through
 * the constructor or the setters and read through the getters, with no checks on either value.
 */
package com.lanlaro.lite.orm;

/**
 * Row of M_PREFERENCES: key and intentos, the failed-login count held as text.
 */
public class PreferenceEntity {

    private String key;
    private String intentos;

    public PreferenceEntity() {
    }

    public PreferenceEntity(String key, String intentos) {
        this.key = key;
        this.intentos = intentos;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIntentos() {
        return intentos;
    }

    public void setIntentos(String intentos) {
        this.intentos = intentos;
    }

}
