/*
 * Checks the JkManager operations against a real JkManagerServiceImpl, using a fresh temporary
 * workers file for each test. setUp gives a reload command that creates a trace file, so the
 * file's presence shows the command ran. Each test makes changes through the manager, calls
 * reload, and then reads back the written Properties to compare keys and values. The last test
 * points init into a directory that does not exist, so the failure to write becomes an
 * UncheckedIOException.
 */
package org.ow2.jasmine.agent.server.jkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jasmine.agent.common.jk.JkManagerServiceImpl;

/**
 * The jobs of JkManager, run through JkManagerServiceImpl on a temporary workers file.
 */
public class JkManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File workersFile;

    private File trace;

    /**
     * Rebuilt in setUp, so no worker state carries from one test to the next.
     */
    private JkManager manager;

    @Before
    public void setUp() throws IOException {
        workersFile = new File(tmp.getRoot(), "workers.properties");
        trace = new File(tmp.getRoot(), "reloaded");
        manager = new JkManager();
        manager.setRemoteJkService(new JkManagerServiceImpl());
        // touch runs without a shell, so its single argument is the trace path; after a reload,
        // trace exists only if the command started and finished.
        manager.init(workersFile.getPath(), "touch " + trace.getPath());
    }

    private Properties written() throws IOException {
        Properties p = new Properties();
        // Throws if the file was never written, so reading assumes an earlier reload succeeded.
        try (InputStream in = new FileInputStream(workersFile)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void startAddsTheDefaultWorkerAndReloads() throws IOException {
        // start is expected to add one worker and reload, so the file must list worker1 with the
        // values asserted below.
        manager.start();
        Properties p = written();
        assertEquals("worker1", p.getProperty("worker.list"));
        assertEquals("192.168.100.100", p.getProperty("worker.worker1.host"));
        assertEquals("7777", p.getProperty("worker.worker1.port"));
        assertEquals("ajp13", p.getProperty("worker.worker1.type"));
        assertTrue(trace.exists());
    }

    @Test
    public void initKeepsTheWorkersAlreadyInTheFile() throws IOException {
        Properties old = new Properties();
        old.setProperty("worker.list", "worker1");
        old.setProperty("worker.worker1.host", "old");
        try (OutputStream out = new FileOutputStream(workersFile)) {
            old.store(out, null);
        }
        // Calling init again reads the file written just above, and the null command makes reload
        // write the file without running anything.
        manager.init(workersFile.getPath(), null);
        assertTrue(manager.isConfigured("worker1"));
        // worker1 is already listed, so freeName skips it and the new worker becomes worker2.
        manager.addWorker("new", "8009", "ajp13");
        manager.reload();
        Properties p = written();
        assertEquals("worker1,worker2", p.getProperty("worker.list"));
        assertEquals("old", p.getProperty("worker.worker1.host"));
        assertEquals("new", p.getProperty("worker.worker2.host"));
        // The command was cleared by the second init, so the trace from setUp's command never
        // appears.
        assertFalse(trace.exists());
    }

    @Test
    public void addWorkerTakesTheNextFreeName() throws IOException {
        manager.addWorker("a", "8009", "ajp13");
        manager.addWorker("b", "8010", "ajp13", "2");
        manager.reload();
        Properties p = written();
        assertEquals("worker1,worker2", p.getProperty("worker.list"));
        assertEquals("a", p.getProperty("worker.worker1.host"));
        // The three-argument overload sets no lbfactor key at all.
        assertNull(p.getProperty("worker.worker1.lbfactor"));
        assertEquals("8010", p.getProperty("worker.worker2.port"));
        assertEquals("2", p.getProperty("worker.worker2.lbfactor"));
    }

    @Test
    public void addNamedWorkerListsTheNameOnce() throws IOException {
        manager.addNamedWorker("node", "a", "8009", "ajp13");
        // The second call overwrites host, port and type and adds lbfactor, but worker.list keeps
        // node only once.
        manager.addNamedWorker("node", "b", "8010", "lb", "3");
        manager.reload();
        Properties p = written();
        assertEquals("node", p.getProperty("worker.list"));
        assertEquals("b", p.getProperty("worker.node.host"));
        assertEquals("8010", p.getProperty("worker.node.port"));
        assertEquals("lb", p.getProperty("worker.node.type"));
        assertEquals("3", p.getProperty("worker.node.lbfactor"));
    }

    @Test
    public void removeNamedWorkerLeavesNoPropertyBehind() throws IOException {
        manager.addNamedWorker("gone", "a", "8009", "ajp13", "1");
        manager.addNamedWorker("kept", "b", "8009", "ajp13");
        // Disabling first adds an activation key, which removal must also drop for the loop below
        // to pass.
        manager.disableNamedWorker("gone");
        manager.removeNamedWorker("gone");
        manager.reload();
        Properties p = written();
        assertEquals("kept", p.getProperty("worker.list"));
        // Every key under the worker.gone. prefix must be gone, not just the entry in worker.list.
        for (String key : p.stringPropertyNames()) {
            assertFalse(key, key.startsWith("worker.gone."));
        }
        assertFalse(manager.isConfigured("gone"));
    }

    @Test
    public void enableDisableAndStopSetTheActivation() throws IOException {
        manager.addNamedWorker("node", "a", "8009", "ajp13");
        // No activation key exists yet, and the implementation treats that as Active.
        assertTrue(manager.isEnabled("node"));
        manager.disableNamedWorker("node");
        assertFalse(manager.isEnabled("node"));
        manager.enableNamedWorker("node");
        assertTrue(manager.isEnabled("node"));
        manager.stopNamedWorker("node");
        assertFalse(manager.isEnabled("node"));
        manager.reload();
        assertEquals("Stopped", written().getProperty("worker.node.activation"));
    }

    @Test
    public void reloadWritesTheFileThenRunsTheCommand() throws IOException {
        manager.addNamedWorker("node", "a", "8009", "ajp13");
        // Adding only changes memory; the file does not exist until reload.
        assertFalse(workersFile.exists());
        manager.reload();
        assertEquals("node", written().getProperty("worker.list"));
        assertTrue(trace.exists());
    }

    @Test
    public void anUnknownNameIsNeitherConfiguredNorEnabled() {
        manager.addNamedWorker("node", "a", "8009", "ajp13");
        assertTrue(manager.isConfigured("node"));
        assertFalse(manager.isConfigured("other"));
        // isEnabled also requires the name to be listed, so a default of Active is not enough for
        // an unknown name.
        assertFalse(manager.isEnabled("other"));
    }

    @Test(expected = UncheckedIOException.class)
    public void aFileThatCannotBeWrittenFailsTheReload() {
        // The parent directory missing is never created, so init finds no file and reload fails to
        // open it for writing.
        manager.init(new File(tmp.getRoot(), "missing/workers.properties").getPath(), null);
        manager.reload();
    }
}
