/*
 * Checks whether a local file's content matches an expected size and MD5 digest. The cheap size
 * comparison runs first, and only a matching size leads to reading the whole file in 8 KB chunks
 * to hash it.
 */
package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class MD5 {
    private static byte[] getMd5(File f) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // A missing digest algorithm is treated as unrecoverable rather than transient.
            throw new SyncFatalException("MD5 algorithm not found", ex);
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        InputStream is = new FileInputStream(f);
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            is.close();
        }

        byte[] md5sum = digest.digest();
        assert md5sum.length == 16;
        return md5sum;
    }

    /**
     * The expected digest may be lowercase hex or Base64. The %032x format keeps leading zeros, so
     * a digest starting 0x0a gives hex starting 0a. A missing file checked against size 0 passes
     * the length test, then fails to open and raises SyncTransientException.
     */
    public static boolean contentMatches(File file, long size, String md5) throws SyncTransientException {

        if (file.length() != size) {
            return false;
        }
        byte[] fileMd5;
        try {
            fileMd5 = MD5.getMd5(file);
        } catch (IOException e) {
            throw new SyncTransientException(e);
        }
        String strFileMd5Hex = String.format("%032x", new BigInteger(1, fileMd5));
        String strFileMd5Base64 = Base64.encodeBase64String(fileMd5);
        return strFileMd5Hex.equals(md5) || strFileMd5Base64.equals(md5);
    }
}
