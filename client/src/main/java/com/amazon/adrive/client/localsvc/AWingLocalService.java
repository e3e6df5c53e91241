/*
 * Starts the local sync service from the command line. It parses --key=value arguments, stores the
 * data path, picks the configuration stage, and builds the sync engine and servlet worker. It then
 * serves them over HTTP through a controller that reports the chosen port on a named pipe. main
 * blocks inside launchServer until the server stops.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.Constants;
import com.amazon.adrive.client.exception.AWingFatalException;
import com.amazon.adrive.client.platform.OS;
import com.amazon.adrive.client.sync.Authorization;
import com.amazon.adrive.client.sync.SyncEngine;
import com.amazon.adrive.client.sync.SyncEngineFactory;
import com.amazon.adrive.client.sync.impl.SyncEngineFactoryImpl;
import com.amazon.adrive.client.utility.Require;
import com.amazon.adrive.client.worker.AWingSyncStateModel;
import com.amazon.adrive.client.worker.CloudDriveServletWorker;
import com.amazon.adrive.client.worker.ServletWorker;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AWingLocalService {
    protected static enum ArgKey {
        pipeName, dataPath
    };

    private static final Logger logger = LoggerFactory.getLogger(AWingLocalService.class);

    public static void main(String[] args) {
        Map<ArgKey, String> mapArgs = getArgs(args);
        // Both keys are checked before anything else starts; the test without --dataPath expects
        // the process to end with a nonzero exit code.
        Require.isNotNull(mapArgs.get(ArgKey.pipeName), "pipeName is missing");
        Require.isNotNull(mapArgs.get(ArgKey.dataPath), "dataPath is missing");
        OS.setDataPath(mapArgs.get(ArgKey.dataPath));
        logger.info("AWing Starting Point");
        PropertyConfiguration.initialize();
        Configuration config = Configuration.getInstance();

        Properties props = new Properties();
        // "prod" is the default stage; a productStage entry in the bundled properties file
        // overrides it, and a missing or unreadable file only logs a warning.
        config.setMode("prod");
        try (InputStream propStream = AWingLocalService.class
                    .getResourceAsStream(Constants.AWING_PROPERTIES)) {
            if (propStream == null) {
                logger.warn("Property file is missing");
            } else {
                props.load(propStream);
            }
        } catch (IOException e) {
            logger.warn("Property file is missing", e);
        }
        String prodStage = props.getProperty("productStage");
        if (prodStage != null) {
            config.setMode(prodStage);
        }
        logger.info("System is set to stage: {}", config.getMode());
        AWingSyncStateModel syncStateModel = new AWingSyncStateModel();
        Authorization auth = AuthorizationManager.getInstance();
        SyncEngineFactory syncEngineFactory = new SyncEngineFactoryImpl(auth);
        SyncEngine syncEngine = syncEngineFactory.getSyncEngine();
        // The same state model is the engine's callback and is also handed to the worker, so the
        // engine and the worker share one state object.
        syncEngine.setSyncEngineCallback(syncStateModel);
        ServletWorker worker = new CloudDriveServletWorker(syncEngine,
                syncStateModel, config);
        ServiceDispatcher dispatcher = new ServiceDispatcher(worker);
        Server server = new JettyServer(dispatcher);

        ServerController serverController = new NamedPipeServerController(
                mapArgs.get(ArgKey.pipeName), server, worker);
        try {
            serverController.launchServer();
        } catch (AWingFatalException e) {
            logger.error("Exception is found when launch the server", e);
            // A failed launch, such as no free port or a pipe that cannot be opened, ends the
            // process with exit code 1.
            System.exit(1);
        }
    }

    /**
     * Get command arguments in the form --key=value
     * 
     * @param args
     *            arguments, each following the delimiter "--"
     * @return the parsed arguments by key
     */
    protected static Map<ArgKey, String> getArgs(String[] args) {
        Map<ArgKey, String> mapArgs = new EnumMap<ArgKey, String>(ArgKey.class);
        assert (args != null);
        // The key group takes word characters only, so the first '=' splits the text:
        // "--dataPath=/a=b" gives key dataPath and value "/a=b". The value may be empty.
        Pattern argPattern = Pattern.compile("--([\\w]+)=(.*$)");

        for (String arg : args) {
            Matcher matcher = argPattern.matcher(arg);
            if (matcher.matches()) {
                // valueOf throws IllegalArgumentException for a key that is not an ArgKey name,
                // the same type thrown for unmatched text; a repeated key keeps its last value.
                mapArgs.put(ArgKey.valueOf(matcher.group(1)), matcher.group(2));
            } else {
                throw new IllegalArgumentException(new StringBuilder("args contain unformatted argument :").append(arg).toString());
            }
        }
        return mapArgs;
    }

}
