package com.lanlaro.lite.images;

/**
 * Holds one header title in a package-private field with no accessors.
 */
public class FilePathHolder {
    String title;
}
