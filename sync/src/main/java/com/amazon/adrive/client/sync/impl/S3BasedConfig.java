package com.amazon.adrive.client.sync.impl;

import com.amazon.adrive.client.sync.worker.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Choose either from S3 information or from the default configuration.
 */
public class S3BasedConfig {
		
	/**
	 * key tags
	 */
	public enum KEYS {
		SYNC_INTERVAL_MS, MAX_INTERVAL_BACKOFF, DEFAULT_FILTER,
		TOP_LEVEL_FILTER, MAX_WORKER_THREADS, MAX_UPLOAD_DOWNLOAD_THREADS,
		WORKER_TIMEOUT_S, SHUTDOWN_TIMEOUT_S, MIN_LOCAL_FS_B, MAX_FILE_SIZE_B, STORAGE_CHECK_INTERVAL_MS
	}
	
	/**
	 * Default configuration information
	 */
	private static final Map<KEYS, String> defaultConfigs = new EnumMap<KEYS, String>(KEYS.class);

	/**
	 * S3 specific configuration information
	 */
	private static final Map<KEYS, String> s3Configs = Collections.synchronizedMap(new EnumMap<KEYS, String>(KEYS.class));
	
	
	/** interval to check S3 info. */
	private final static int S3_CONFIG_REFRESH_INTERVAL = 10 * 60 * 1000;
	
	/** executor to check new S3 info */
	private static ScheduledExecutorService s3CheckExecutor;
	
	/**
	 * holder for default configurations
	 */
	static {
		// This must run before the next static block, because initializeS3Config() reads defaults
		// through getConfig() when it builds the filter.
		initializeDefaults();
	}

	
	/** current file filter built from the configuration */
	private static volatile FileFilter filter;	
	
	static {
		// Read and initialize S3 information
		initializeS3Config();
		ThreadFactory threads = new NamedThreadFactory("S3 configure");
		
	    s3CheckExecutor = Executors.newSingleThreadScheduledExecutor(threads);
		// With an initial delay of 0, a reload follows right after the synchronous call above.
		// Later runs start 10 minutes after the previous run ends.
		s3CheckExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				initializeS3Config();
			}
		}, 0, S3_CONFIG_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
	}
		
	/**
	 * Holder for default configuration file information 
	 */
	private static void initializeDefaults() {
		defaultConfigs.put(KEYS.SYNC_INTERVAL_MS, "30000");
		defaultConfigs.put(KEYS.MAX_INTERVAL_BACKOFF, "240");
		defaultConfigs.put(KEYS.DEFAULT_FILTER, ".DS_Store|.*\\.cdtmpdownload|Desktop.ini|Thumbs.db|EhThumbs.db|.lock|.*\\$\\$.*");
		defaultConfigs.put(KEYS.TOP_LEVEL_FILTER, "Archived Music|Icon\\r|DO_NOT_SYNC.*");
		defaultConfigs.put(KEYS.MAX_WORKER_THREADS, "10");
		defaultConfigs.put(KEYS.MAX_UPLOAD_DOWNLOAD_THREADS, "10");
		defaultConfigs.put(KEYS.WORKER_TIMEOUT_S, "3600");
		defaultConfigs.put(KEYS.SHUTDOWN_TIMEOUT_S, "1");
		defaultConfigs.put(KEYS.MIN_LOCAL_FS_B, new Long(10 * (1L << 30)).toString()); // 10GB
		// 2 * 2^30 = 2147483648, one above Integer.MAX_VALUE, so this key and MIN_LOCAL_FS_B must
		// be read with getConfigLong().
		defaultConfigs.put(KEYS.MAX_FILE_SIZE_B, new Long(2 * (1L << 30)).toString()); // 2GB
		defaultConfigs.put(KEYS.STORAGE_CHECK_INTERVAL_MS, "600000");

		// check that defaults covers all KEYS. 
		assert defaultConfigs.keySet().equals(new HashSet<KEYS>(Arrays.asList(KEYS.values())));
	}

	/**
	 * Read in configuration information from the remote config file. Each line holds
	 * a key and a value separated by '='. Then get the filters from the
	 * configuration and set up a new FileFilter. On any error the S3 configuration is cleared.
	 */
	public static void initializeS3Config() {
		BufferedReader in = null;
		try {
			URL url = new URL("https://config-cdn.example/Sync/Config/SYNC_DESKTOP_CLIENT_CONFIG.txt");
            InputStream inStream = url.openConnection().getInputStream();
            in = new BufferedReader(new InputStreamReader(inStream));
	        String   line = null;
	        while ((line = in.readLine()) != null) {
	        	//ignore comments
	        	if  (line.trim().startsWith("#")) {
	        			continue;
	        	}
					// Limit 2 keeps any later '=' in the value, so "k=a=b" gives key "k" and value
					// "a=b". Lines without '=', including blank ones, give one element and are
					// skipped.
					String[] configItem = line.split("=", 2);
					if  (configItem != null && configItem.length == 2) {
						try {
							// Entries are only added or overwritten, so a key dropped from the
							// file keeps its last value until an error clears the map.
							s3Configs.put(KEYS.valueOf(configItem[0].trim()), configItem[1].trim());
						} catch (IllegalArgumentException e) {
							//ignore invalid keys
						}
					}
	        }
		
		} catch (MalformedURLException e) {
			// After clearing, every key falls back to its default, even if some lines were read
			// before the failure.
			s3Configs.clear();
		} catch (IOException e) {
			s3Configs.clear();
		} catch (RuntimeException ex) {
			s3Configs.clear();
		} finally {
			try {
				if  (in != null) {
					in.close();
				}
			} catch (Throwable t) {}
		}
		// The filter is rebuilt after every attempt, so a failed fetch leaves a filter built only
		// from defaults.
		filter = new FileFilter(getConfig(KEYS.DEFAULT_FILTER), getConfig(KEYS.TOP_LEVEL_FILTER));

	}
	
	/**
	 * Get the configuration property. If not defined in the S3 config file, use the default one
	 * @return - configuration information in String format
	 */
	public static String getConfig(KEYS keyTag) {

		String valueStr = s3Configs.get(keyTag);
		if (valueStr == null) {
			valueStr = defaultConfigs.get(keyTag);
		}
		// This holds because defaults cover every key, as checked at the end of
		// initializeDefaults().
		assert(valueStr != null);
		return valueStr;
	}
	
	/**
	 * Get the configuration property. If not defined in properties, use the default one
	 * 
	 * @return  value of a configuration property. If not set, use default configuration property.
	 */
	public static int getConfigNumber(KEYS keyTag) {
		String value = getConfig(keyTag);
		// A non-numeric or out-of-int-range value, including one from the remote file, throws
		// NumberFormatException to the caller.
		return Integer.valueOf(value);
	}
	
	
	/**
	 * Get the configuration property. If not defined in properties, use the default one
	 * 
	 * @return  value of a configuration property. If not set, use default configuration property.
	 */
	public static long getConfigLong(KEYS keyTag) {
		String value = getConfig(keyTag);
		
		return Long.valueOf(value);
	}
	
	/**
	 * Get the File Filter for System
	 */
	public static FileFilter getFilter() {
		assert(filter != null);
		return filter;
	}
	
}
