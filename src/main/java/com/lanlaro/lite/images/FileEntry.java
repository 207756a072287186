package com.lanlaro.lite.images;

/**
 * Pairs a folder name with its icon resource. Both are set only by the constructor.
 */
public class FileEntry {
    String name;
    int iconRes;

    FileEntry(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}
