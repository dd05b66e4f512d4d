/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Finds a destination by name in the file {@code <name>.jcoDestination} of the folder named by the
 * system property {@code jco.destinations.dir} (default: the working folder). The file holds
 * {@code jco.client.ashost}, {@code jco.client.sysnr}, {@code jco.client.user} and
 * {@code jco.client.passwd}.
 */
public final class JCoDestinationManager {

    public static final String DESTINATIONS_DIR_PROPERTY = "jco.destinations.dir";

    private JCoDestinationManager() {
    }

    public static JCoDestination getDestination(String name) throws JCoException {
        if (name == null || name.isBlank()) {
            throw new JCoException("No destination name given");
        }
        Path file = Path.of(System.getProperty(DESTINATIONS_DIR_PROPERTY, "."), name + ".jcoDestination");
        if (!Files.isRegularFile(file)) {
            throw new JCoException("Destination " + name + " does not exist (" + file.toAbsolutePath() + ")");
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException ex) {
            throw new JCoException("Destination " + name + " can't be read", ex);
        }
        return new JCoDestination(name, properties);
    }
}
