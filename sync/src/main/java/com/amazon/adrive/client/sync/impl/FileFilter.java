/*
 * Name filter built from two case-insensitive regexes: one applied to every name and one applied
 * only to top-level names. A pattern must match the whole name, so tmp filters TMP but not a.tmp.
 */
package com.amazon.adrive.client.sync.impl;

import java.util.regex.Pattern;

public class FileFilter {

    public static class FileFilteredException extends Exception {

        private static final long serialVersionUID = -182526689399204243L;

        public FileFilteredException(String string) {
            super(string);
        }
    }

    private final Pattern anyFileFilter;
    private final Pattern topLevelFilter;

    public FileFilter(String fileFilterRegex, String topFolderRegex) {
        anyFileFilter = Pattern.compile(fileFilterRegex, Pattern.CASE_INSENSITIVE);
        topLevelFilter = Pattern.compile(topFolderRegex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * && binds before ||, so the top-level pattern counts only when isTopLevel is true.
     */
    public boolean filter(String filename, boolean isTopLevel) {
        return anyFileFilter.matcher(filename).matches()
                || isTopLevel && topLevelFilter.matcher(filename).matches();
    }
}
