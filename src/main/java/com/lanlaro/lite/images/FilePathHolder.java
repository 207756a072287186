package com.lanlaro.lite.images;

/**
 * Holds one path in a package-private field with no accessors.
 */
public class FilePathHolder {
    String path;
}
