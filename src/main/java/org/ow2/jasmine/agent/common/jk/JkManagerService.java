/*
 * Declares the operations for keeping mod_jk workers: init names the workers file and reload
 * command, the add, remove and activation methods change workers, reload applies the changes, and
 * two queries report a worker's state.
 */
package org.ow2.jasmine.agent.common.jk;

/**
 * Management of the Apache httpd mod_jk workers, as JkManager delegates it.
 */
public interface JkManagerService {

    void init(String workersConfigurationFile, String reloadCmd);

    void addNamedWorker(String name, String host, String port, String type);

    void addNamedWorker(String name, String host, String port, String type, String lbfactor);

    /**
     * The unnamed variants leave choosing the worker's name to the implementation.
     */
    void addWorker(String host, String port, String type);

    void addWorker(String host, String port, String type, String lbfactor);

    void removeNamedWorker(String name);

    void enableNamedWorker(String name);

    void disableNamedWorker(String name);

    void stopNamedWorker(String name);

    void reload();

    boolean isConfigured(String target);

    boolean isEnabled(String target);
}
