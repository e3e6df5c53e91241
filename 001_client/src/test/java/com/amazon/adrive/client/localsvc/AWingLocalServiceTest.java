package com.amazon.adrive.client.localsvc;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class AWingLocalServiceTest {

    @Test
    public void testGetArgsMatch() {
        String pipeName = "\\.\\pipe\\HellPipe";
        String dataPath = "/Library/Application Support/Amazon Cloud Drive/SyncClient";
        String[] args = {
                new StringBuilder("--pipeName=").append(pipeName).toString(),
                new StringBuilder("--dataPath=").append(dataPath).toString() };
        Map<AWingLocalService.ArgKey, String> mapArgs = AWingLocalService.getArgs(args);
        Assert.assertNotNull(mapArgs);
        Assert.assertTrue(mapArgs.get(AWingLocalService.ArgKey.pipeName).equals(pipeName));
        Assert.assertTrue(mapArgs.get(AWingLocalService.ArgKey.dataPath).equals(
                dataPath));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testGetArgsNotFind() {
        String pipeName = "\\.\\pipe\\HellPipe";
        String[] args = {
                new StringBuilder("--pipName=").append(pipeName).toString(), " " };
        AWingLocalService.getArgs(args);
    }

}
