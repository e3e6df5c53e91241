package com.amazon.adrive.nativeclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is loading library to do two things: 1. detect file change at
 * specified directory 2. getting file system id for a given path
 */
public class NativeOperations {
	/**
	 * get file system id from a given path
	 * 
	 * @param pathForRead
	 *            : path to read
	 */
	private native static long getInodeId(String pathForRead);

	public static long getFileSystemId(String pathForRead) {
		if (pathForRead == null)
			return 0;
		return getInodeId(pathForRead);
	}

	/**
	 * start to monitor a directory and get a file descriptor for detection
	 * changes
	 * 
	 * @param fullPath
	 * @return: original file descriptor if success; 0 in failure
	 */
	private native static int watchDirectoryChanges(String fullPath);

	/**
	 * Informs the given path to watch
	 */
	public static int startWatchDir(String path) {
		if(path==null) throw new NullPointerException();
		int fd = watchDirectoryChanges(path);
		if (fd == 0) throw new IllegalArgumentException("path is invalid");
		return fd;
	}

	/**
	 * waiting for the next change in the dir.
	 * This method is blocking, please run in another thread
	 */

	public static native void waitForNextChange(int fd);

	private static String WIN_DLL_NAME = "NativeOperations.dll";
	private static String MAC_DLL_NAME = "NativeOperations.jnilib";
	private static String UNIX_DLL_NAME = "NativeOperations.so";

	static {
		loadNativeLib();
	}

	private static String getDllName() {
		String osName = System.getProperty("os.name").toLowerCase();
		if(osName.indexOf("mac") >= 0) {
			return MAC_DLL_NAME;
		} else if (osName.indexOf("win") >= 0) {
			return WIN_DLL_NAME;
		}
		return UNIX_DLL_NAME;
	}

	private static void loadNativeLib() {
		try {

		    File f = new File(getDll());
		    if (f.exists()) {
		       f.delete();
		    } 
		    boolean created = f.createNewFile(); 
			if (created) {
				InputStream input = NativeOperations.class.getResourceAsStream(getDllName());
				System.out.println(input);
				byte[] buffer = new byte[8192];
				int read;
				try {
					OutputStream output = new FileOutputStream(getDll());
					try {
						while ((read = input.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
					} finally {
						output.close();
					}
				} finally {
					input.close();
				}
			} else {
				// Someone else's file stands there: load none but the one written here.
				throw new IOException(f.getAbsolutePath() + " can not be replaced");
			}
		} catch (FileNotFoundException e) {
			throw new UnsatisfiedLinkError(e.toString());
		} catch (IOException e) {
			throw new UnsatisfiedLinkError(e.toString());
		}
		System.load(new File(getDll()).getAbsolutePath());
	}

	private static String getDll() {
		String osName = System.getProperty("os.name").toLowerCase();
		if(osName.indexOf("mac") >= 0) {
			return System.getProperty("java.io.tmpdir") + File.separator +  MAC_DLL_NAME;
		} else if (osName.indexOf("win") >= 0) {
			return WIN_DLL_NAME;
		}
		return UNIX_DLL_NAME;
	}

	public static void main(String[] args) {
		System.out.print("current dir inode id is : ");
		System.out.println(NativeOperations.getFileSystemId("."));

		System.out.println("detecting current dir changes ...");

		int syncdir = NativeOperations.startWatchDir(".");

		while (true) {
			NativeOperations.waitForNextChange(syncdir);
			System.out.println("dectected current dir change");
		}
	}
}
