/*
 * Hosts one servlet on every path of a Jetty server bound to the loopback address, probing ports
 * upward until one binds. start records the bound port for getPort, and join blocks until Jetty
 * stops. Failures in stop are only logged.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.exception.AWingFatalException;

import java.net.BindException;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Implements Server with Jetty technologies. It will try to find a
 * valid port to start the service
 * 
 */
public class JettyServer implements Server {

    private static final Logger logger = LoggerFactory
            .getLogger(JettyServer.class);

    private final org.eclipse.jetty.server.Server server;
    private SelectChannelConnector connector;
    /**
     * Stays 0 until start succeeds; volatile so a thread other than the starter sees the assigned
     * value.
     */
    private volatile int port = 0;

    /**
     * Constructor of JettyServer object
     * 
     * @param servlet
     *            : the handler to perform the real actions
     */
    protected JettyServer(HttpServlet servlet) {
        server = new org.eclipse.jetty.server.Server();
        ServletContextHandler context = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);
        context.addServlet(new ServletHolder(servlet), "/*");
    }

    private void updateConnector(int port) {
        // The old connector is removed first, so each retry leaves exactly one connector on the
        // server.
        if (connector != null) {
            server.removeConnector(connector);
        }
        connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setName("Amazon Cloud Drive");
        // Without address reuse, a port already held by another socket fails with BindException,
        // and the loop tries the next one.
        connector.setReuseAddress(false);
        connector.setPort(port);
        server.addConnector(connector);
    }

    @Override
    public void start() throws AWingFatalException {
        // Tries 26330 through 26442, 113 ports: if 26330 is taken, the BindException branch
        // continues with 26331. After 26442 fails, the throw below ends startup.
        for (int aPort = 26330; aPort < 26443; aPort++) {
            updateConnector(aPort);
            try {
                server.start();
                port = aPort;
                logger.debug("Using port {}", aPort);
                return;
            } catch (BindException e) {
                logger.error("The port {} has been used", aPort, e);
            } catch (Exception e) {
                // Any failure other than a taken port stops the search at once.
                logger.error("Can not start jetty server", e);
                throw new AWingFatalException(e);
            }
        }
    	throw new AWingFatalException("Can not bind the server to a port");
    }

    @Override
    public void join() throws InterruptedException{
        server.join();
    }

    @Override
    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            logger.error("Can not stop jetty server");
        }
    }

    @Override
    public int getPort() {
        return port;
    }

}
