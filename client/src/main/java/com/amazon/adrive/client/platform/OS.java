/*
 * Reports the host platform by substring tests on the lowercased os.name system property. It also
 * holds a process-wide data directory path, which must be set through setDataPath before
 * getDataPath is called; getDataPath then creates the directory if it is missing.
 */
package com.amazon.adrive.client.platform;

import com.amazon.adrive.client.utility.Require;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OS
{
    public enum SupportedOS
    {
        WIN,
        MAC
    }
    
    private static final Logger logger = LoggerFactory.getLogger(OS.class);
    
    /**
     * Stays null until setDataPath runs, and while it is null getDataPath throws
     * NullPointerException through Require.isNotNull.
     */
    private static String dataPath = null;
    
    public static void setDataPath(String aDataPath)
    {
        dataPath = aDataPath;
    }

    public static boolean isMac()
    {
        String os = System.getProperty("os.name");

        os = os.toLowerCase();

        if( os.indexOf("mac") >= 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Any name without "mac" maps to WIN, including systems that are not Windows.
     */
    public static SupportedOS getOS()
    {
        if( isMac() )
        {
            return SupportedOS.MAC;
        }
        else
        {
            return SupportedOS.WIN;
        }
    }

    public static boolean isWindows()
    {
        String os = System.getProperty("os.name");

        os = os.toLowerCase();

        if( os.indexOf("windows") >= 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Matches only the "windows xp" substring, so an XP host answers true to both this and
     * isWindows.
     */
    public static boolean isXP()
    {
        String os = System.getProperty("os.name");

        os = os.toLowerCase();

        if( os.indexOf("windows xp") >= 0 )
        {
            return true;
        }

        return false;
    }
    
    /**
     * Return the configured data path, creating the folder if it does not exist yet.
     * 
     * @return The path to the data directory
     */
    public static String getDataPath()
    {
        String path = Require.isNotNull(dataPath, "dataPath");

        // Create the data folder if it doesn't exist yet
        File syncClientFolder = new File(path);
        if( !syncClientFolder.exists() )
        {
            logger.info("Creating \"SyncClient\" folder: {}", path.toString());
            // A failed mkdirs is only logged; the path is still returned, and callers may find no
            // directory there.
            if( !syncClientFolder.mkdirs() )
            {
                logger.error("Could not create \"SyncClient\" folder: {}", path.toString());
            }
        }
        
        return path;
    }
}
