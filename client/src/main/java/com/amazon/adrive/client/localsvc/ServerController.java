package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.exception.AWingFatalException;

/**
 * ServerController knows how to inform the port number to syncclient project.
 */
public interface ServerController {

    /** Start the server and write port number into the pipe*/
    public void launchServer() throws AWingFatalException;
    
}
