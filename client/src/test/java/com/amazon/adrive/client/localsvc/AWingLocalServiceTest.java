/*
 * Checks argument parsing directly and also runs the service as a separate JVM. One test creates a
 * FIFO, reads the announced port from it, sends JSON-RPC ping and shutdown requests over loopback
 * HTTP, and expects a clean exit. Another expects a nonzero exit when the data path is missing.
 */
package com.amazon.adrive.client.localsvc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        // "pipName" is not an ArgKey name, so valueOf throws on the first element before the blank
        // second one is checked.
        String[] args = {
                new StringBuilder("--pipName=").append(pipeName).toString(), " " };
        AWingLocalService.getArgs(args);
    }

    /**
     * Starts the service as the desktop client does: a FIFO to read the port from, a data folder.
     */
    private static Process startService(String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child process loads the same
        // AWingLocalService classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = AWingLocalService.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).inheritIO().start();
    }

    private static String post(int port, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serviceWritesItsPortAnswersAndShutsDown() throws Exception {
        File dir = Files.createTempDirectory("service").toFile();
        File pipe = new File(dir, "pipe");
        // mkfifo needs a Unix-like system; the test stops here if it exits nonzero.
        Assert.assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Process service = startService("--pipeName=" + pipe, "--dataPath=" + new File(dir, "data"));
        int port;
        // Opening the FIFO for reading waits until the service opens it; the first line is the
        // port the service bound, followed by its newline.
        try (BufferedReader reader = new BufferedReader(new FileReader(pipe))) {
            port = Integer.parseInt(reader.readLine());
        }
        Assert.assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"pong\"}",
                post(port, "{\"jsonrpc\":\"2.0\",\"method\":\"ping\",\"id\":1}"));
        try {
            post(port, "{\"jsonrpc\":\"2.0\",\"method\":\"shutdown\",\"id\":2}");
        } catch (IOException e) {
            // the process exits before it answers
        }
        // A zero exit code shows that the shutdown request stopped the service cleanly.
        Assert.assertEquals(0, service.waitFor());
    }

    @Test
    public void serviceWithoutDataPathStops() throws Exception {
        // The dataPath check comes before the pipe is opened, so the "none" path is never touched.
        Assert.assertNotEquals(0, startService("--pipeName=none").waitFor());
    }
}
