/*
 * Orders files by String.compareTo on their names alone, which is case-sensitive and ignores
 * folders; the context is never read.
 */
package com.obbelix.app.screenshots;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the grid's files by name.
 */
class FileNameComparator implements Comparator<File> {

    FileNameComparator(Context context) {
    }

    @Override
    public int compare(File first, File second) {
        return first.getName().compareTo(second.getName());
    }
}
