package com.amazon.adrive.client.sync.impl;

import java.nio.charset.StandardCharsets;

/**
 * Refuses the cloud names that the local file system cannot hold, so CloudToDbScanner can filter
 * them instead of failing on download.
 */
public final class OSDependantFileFilter {

    public interface NameFilter {
        /**
         * True when a file or folder of this name can be created in a local folder.
         */
        boolean isValidName(String name);
    }

    /**
     * Linux and other POSIX file systems: a name is one path component of at most 255 bytes
     * (UTF-8), without '/' or NUL, and not "." or "..".
     */
    private static final NameFilter POSIX = new NameFilter() {
        private static final int MAX_NAME_BYTES = 255;

        @Override
        public boolean isValidName(String name) {
            return name != null
                    && !name.isEmpty()
                    && !name.equals(".")
                    && !name.equals("..")
                    && name.indexOf('/') < 0
                    && name.indexOf('\0') < 0
                    && name.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES;
        }
    };

    private OSDependantFileFilter() {
    }

    /**
     * The filter for the file system of this machine.
     */
    public static NameFilter getNameFilter() {
        return POSIX;
    }
}
