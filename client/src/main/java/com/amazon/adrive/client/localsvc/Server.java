package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.exception.AWingFatalException;

/** A server interface */
public interface Server {

    /**
     * Start server.
     * 
     * @throws AWingFatalException
     */
    public void start() throws AWingFatalException;

    /**
     * Block until the thread stops.
     */
    public void join() throws InterruptedException;

    /**
     * Stop the server
     */
    public void stop();

    /**
     * get the port number which server is running on
     * 
     * @return port number; if port number <= 0, server has not been started
     */
    public int getPort();

}
