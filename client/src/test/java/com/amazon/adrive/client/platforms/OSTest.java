/*
 * Checks on the build host that isWindows and isMac never both hold; on hosts that are neither, no
 * assertion runs.
 */
package com.amazon.adrive.client.platforms;

import com.amazon.adrive.client.platform.OS;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class OSTest
{

    @Before
    public void setUp() throws Exception
    {
        
    }

    @After
    public void tearDown() throws Exception
    {
    }

    @Test
    public void testCurrentPlatform()
    {
        if(OS.isWindows())
        {
            Assert.assertFalse("Cann't be Mac", OS.isMac());
        }
        else if(OS.isMac())
        {
            Assert.assertFalse("Cann't be Windows", OS.isWindows());
        }
    }    
}
