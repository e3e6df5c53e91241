package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.exception.AWingFatalException;
import com.amazon.adrive.client.platform.OS;
import com.amazon.adrive.client.worker.Method;
import com.amazon.adrive.client.worker.RequestObject;
import com.amazon.adrive.client.worker.ServletWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles inter process communication from syncclient to syncworker
 * through named pipe. It will start the given server, then write its port
 * to the named pipe identified by pipeName.
 */
public final class NamedPipeServerController implements ServerController {
    private static Logger logger = LoggerFactory
            .getLogger(NamedPipeServerController.class);

    private final Server server;
    private RandomAccessFile pipe;
    private final String pipeName;
    private final ServletWorker worker;

    public NamedPipeServerController(String pipeName, Server server,
            ServletWorker worker) {
        this.server = server;
        this.pipeName = pipeName;
        this.worker = worker;
    }

    @Override
    public void launchServer() throws AWingFatalException {
        try {
            pipe = new RandomAccessFile(pipeName, "rw");
        } catch (FileNotFoundException e) {
            logger.error("The pipe name is not found", e);
            throw new AWingFatalException(e);
        }
        try {
            server.start();
        } catch (AWingFatalException e) {
            stop();
            try {
                pipe.close();
            } catch (IOException closeFailure) {
                logger.error("Can not close the pipe", closeFailure);
            }
            throw e;
        }
        try {
            // only one \n needs to be attached
            pipe.write((server.getPort() + "\n").getBytes("UTF8"));
            if (!OS.isWindows()) {
                // A Mac or Linux FIFO: reopen the pipe in read-only mode for the watcher thread, so
                // that it does not read back the port written above
                pipe.close();
                pipe = new RandomAccessFile(pipeName, "r");
            }
            // Wait until the pipe is closed by the client, then shut down
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (pipe.read() != -1)
                            ;
                    } catch (IOException e) {
                        logger.error("Pipe closed unexpectedly", e);
                    }
                    RequestObject reqObj = new RequestObject();
                    reqObj.setMethod(Method.shutdown.name());
                    worker.process(reqObj);
                }
            }.start();
        } catch (UnsupportedEncodingException e) {
            logger.error("Can not convert to UTF8 byte array", e);
            throw new AWingFatalException(e);
        } catch (IOException e) {
            logger.error("Can not write port number into the pipe, quit", e);
            throw new AWingFatalException(e);
        }

        try {
            server.join();
        } catch (InterruptedException e) {
            logger.error("Server.join is interruptted", e);
            stop();
        }
    }

    private void stop() {
        server.stop();
    }

}
