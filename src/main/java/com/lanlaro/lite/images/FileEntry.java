package com.lanlaro.lite.images;

/**
 * Pairs a path with an index. Both are set only by the constructor.
 */
public class FileEntry {
    String path;
    int index;

    FileEntry(String str, int index) {
        this.path = str;
        this.index = index;
    }
}
