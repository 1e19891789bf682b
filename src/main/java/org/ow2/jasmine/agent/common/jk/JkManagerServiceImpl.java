/*
 * Keeps mod_jk worker settings in a Properties map and writes them to a workers file. A shared
 * worker.list key holds the comma-joined names, and every other key has the form
 * worker.<name>.<attribute>. init loads any existing file and replaces earlier state. The add,
 * remove and activation methods only change memory. reload then stores the whole map over the file
 * and runs the reload command, so nothing reaches disk until it is called.
 */
package org.ow2.jasmine.agent.common.jk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Provides;

/**
 * iPOJO component keeping an Apache mod_jk workers file and the command that makes httpd reread it.
 * Changes are kept in memory until reload() writes the file and runs the command.
 */
@Component
@Provides
@Instantiate
public class JkManagerServiceImpl implements JkManagerService {

    /**
     * Used if reload runs before init: a file named workers.properties, relative to the working
     * directory, with no command run.
     */
    private File workersFile = new File("workers.properties");

    /**
     * When null, reload writes the file but skips running a command.
     */
    private String reloadCmd;

    private Properties workers = new Properties();

    public void init(String workersConfigurationFile, String reloadCmd) {
        this.workersFile = new File(workersConfigurationFile);
        this.reloadCmd = reloadCmd;
        // A fresh map means a second init drops all earlier changes; a missing file leaves the map
        // empty rather than failing.
        this.workers = new Properties();
        if (workersFile.exists()) {
            try (InputStream in = new FileInputStream(workersFile)) {
                workers.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void addNamedWorker(String name, String host, String port, String type) {
        // workerList returns a new list parsed from the property, so any change must be joined and
        // written back.
        List<String> list = workerList();
        if (!list.contains(name)) {
            list.add(name);
            // worker.list is rewritten only for a new name, so a repeated name is listed once,
            // while host, port and type are always overwritten.
            workers.setProperty("worker.list", String.join(",", list));
        }
        workers.setProperty("worker." + name + ".host", host);
        workers.setProperty("worker." + name + ".port", port);
        workers.setProperty("worker." + name + ".type", type);
    }

    public void addNamedWorker(String name, String host, String port, String type, String lbfactor) {
        addNamedWorker(name, host, port, type);
        // An lbfactor set earlier stays when the four-argument form is used later, because that
        // form never removes it.
        workers.setProperty("worker." + name + ".lbfactor", lbfactor);
    }

    public void addWorker(String host, String port, String type) {
        // freeName picks the lowest unused workerN, so the name depends on what is already listed.
        addNamedWorker(freeName(), host, port, type);
    }

    public void addWorker(String host, String port, String type, String lbfactor) {
        addNamedWorker(freeName(), host, port, type, lbfactor);
    }

    public void removeNamedWorker(String name) {
        List<String> list = workerList();
        list.remove(name);
        // An unknown name leaves the list unchanged, but it is still rewritten, possibly as an
        // empty string.
        workers.setProperty("worker.list", String.join(",", list));
        Iterator<Object> keys = workers.keySet().iterator();
        while (keys.hasNext()) {
            // The trailing dot keeps removing node from touching worker.node2.host, and removing
            // through the iterator avoids a ConcurrentModificationException.
            if (keys.next().toString().startsWith("worker." + name + ".")) {
                keys.remove();
            }
        }
    }

    public void enableNamedWorker(String name) {
        // Activation is set whether or not the name is listed, and it reaches the file only on
        // reload.
        workers.setProperty("worker." + name + ".activation", "Active");
    }

    public void disableNamedWorker(String name) {
        workers.setProperty("worker." + name + ".activation", "Disabled");
    }

    public void stopNamedWorker(String name) {
        workers.setProperty("worker." + name + ".activation", "Stopped");
    }

    public void reload() {
        try (OutputStream out = new FileOutputStream(workersFile)) {
            workers.store(out, "mod_jk workers");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (reloadCmd == null) {
            return;
        }
        try {
            // The command is split on whitespace and started without a shell, and waitFor blocks
            // until the process exits.
            new ProcessBuilder(reloadCmd.trim().split("\\s+")).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public boolean isConfigured(String target) {
        return workerList().contains(target);
    }

    public boolean isEnabled(String target) {
        // A worker with no activation key counts as Active, so a newly added worker is enabled.
        String activation = workers.getProperty("worker." + target + ".activation", "Active");
        return isConfigured(target) && !activation.equals("Disabled") && !activation.equals("Stopped");
    }

    private List<String> workerList() {
        List<String> list = new ArrayList<String>();
        // An absent list yields a single empty string that is skipped, and "a, b" becomes [a, b].
        for (String name : workers.getProperty("worker.list", "").split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(name.trim());
            }
        }
        return list;
    }

    private String freeName() {
        int i = 1;
        // With worker1 and worker3 listed, the loop stops at i = 2 and returns worker2.
        while (isConfigured("worker" + i)) {
            i++;
        }
        return "worker" + i;
    }
}
