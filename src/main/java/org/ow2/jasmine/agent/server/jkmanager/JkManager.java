/*
 * Exposes worker management (adding, removing, enabling, disabling and stopping workers,
 * reloading, initialising, and querying a target's state) by forwarding each call to the
 * JkManagerService held in the @Requires field. Each public method checks its own boolean flag.
 * When the flag is false it calls its private do* delegate directly; when true it wraps that call
 * in the InstanceManager's onEntry, onExit and onError callbacks and rethrows any failure. Every
 * delegate reaches the service through getRemoteJkService, which either reads the field or asks
 * the manager, depending on another flag. All these flags are set only in _setInstanceManager,
 * from the manager's registered field and method names.
 */
package org.ow2.jasmine.agent.server.jkmanager;

import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;
import org.ow2.jasmine.agent.common.jk.JkManagerService;

/**
 * iPOJO component delegating worker management to the required JkManagerService.
 */

@Component(name = "JASMINe JkManager")
@Instantiate
public class JkManager implements Pojo {

    /**
     * ipojo code instrumentation
     */
    private InstanceManager __IM;

    /**
     * Every delegate reads this field through getRemoteJkService rather than directly, so that
     * when the field is registered with the manager, the manager can supply the value.
     */
    @Requires
    private JkManagerService remoteJkService;

    /**
     * Returns the raw field unless the field is registered; otherwise the value comes from
     * __IM.onGet under the key "remoteJkService", which must match the name checked in
     * _setInstanceManager.
     */
    JkManagerService getRemoteJkService() {
        if (!__FremoteJkService) {
            return remoteJkService;
        }
        return (JkManagerService)__IM.onGet(this, "remoteJkService");
    }

    /**
     * Mirrors the getter: it writes the field directly when the field is not registered, and
     * otherwise hands the value to __IM.onSet under the same key.
     */
    void setRemoteJkService(JkManagerService service) {
        if (!__FremoteJkService) {
            this.remoteJkService = service;
            return;
        }
        __IM.onSet(this, "remoteJkService", service);
    }

    /**
     * Passing null makes _setInstanceManager return at once, so __IM stays null and every flag
     * stays false. Every public method then calls its delegate directly, and getComponentInstance
     * returns null.
     */
    public JkManager() {
        this(null);
    }

    private JkManager(InstanceManager im) {
        _setInstanceManager(im);
    }

    /**
     * Lifecycle callback run when the component becomes valid. On the intercepted path onEntry
     * receives an empty argument array because start takes no parameters, and onExit receives null
     * because it returns nothing.
     */
    @Validate
    public void start() {
        if (!__Mstart) {
            startImpl();
            return;
        }
        try {
            __IM.onEntry(this, "start", new Object[0]);
            startImpl();
            __IM.onExit(this, "start", null);
        } catch (Throwable e) {
            // The failure is reported to the manager before being rethrown, so the caller still
            // receives the original throwable unchanged.
            __IM.onError(this, "start", e);
            throw e;
        }
    }

    /**
     * Registers one fixed worker and then calls reload, so the reload is issued only after the new
     * worker has been handed to the service. Both calls go through the public methods, so each is
     * intercepted on its own flag.
     */
    private void startImpl() {
        this.addWorker("192.168.100.100", "7777", "ajp13");
        this.reload();
    }

    public void addNamedWorker(String name, String host, String port, String type) {
        // The key is the method name followed by one "$java_lang_String" per parameter; for
        // example, four String parameters give four suffixes. This is what separates this overload
        // from the five-argument one, and the same string must be used in _setInstanceManager and
        // in all three callback calls.
        if (!__MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String) {
            doAddNamedWorker(name, host, port, type);
            return;
        }
        try {
            __IM.onEntry(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{name, host, port, type});
            doAddNamedWorker(name, host, port, type);
            __IM.onExit(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    null);
        } catch (Throwable e) {
            __IM.onError(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    private void doAddNamedWorker(String name, String host, String port, String type) {
        getRemoteJkService().addNamedWorker(name, host, port, type);
    }

    /**
     * Overload with an extra lbfactor argument. It has its own flag and key with five suffixes, so
     * the two addNamedWorker overloads are intercepted independently.
     */
    public void addNamedWorker(String name, String host, String port, String type, String lbfactor) {
        if (!__MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String) {
            doAddNamedWorker(name, host, port, type, lbfactor);
            return;
        }
        try {
            __IM.onEntry(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{name, host, port, type, lbfactor});
            doAddNamedWorker(name, host, port, type, lbfactor);
            __IM.onExit(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    null);
        } catch (Throwable e) {
            __IM.onError(this,
                    "addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    e);
            throw e;
        }
    }

    private void doAddNamedWorker(String name, String host, String port, String type, String lbfactor) {
        getRemoteJkService().addNamedWorker(name, host, port, type, lbfactor);
    }

    /**
     * Adds a worker without a name. Host, port and type are passed unchanged as Strings, so any
     * parsing or validation is left to the service.
     */
    public void addWorker(String host, String port, String type) {
        if (!__MaddWorker$java_lang_String$java_lang_String$java_lang_String) {
            doAddWorker(host, port, type);
            return;
        }
        try {
            __IM.onEntry(this, "addWorker$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{host, port, type});
            doAddWorker(host, port, type);
            __IM.onExit(this, "addWorker$java_lang_String$java_lang_String$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "addWorker$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    private void doAddWorker(String host, String port, String type) {
        getRemoteJkService().addWorker(host, port, type);
    }

    /**
     * Four-argument addWorker with lbfactor. Its key has four suffixes, which makes it distinct
     * from both the three-argument addWorker and the four-argument addNamedWorker.
     */
    public void addWorker(String host, String port, String type, String lbfactor) {
        if (!__MaddWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String) {
            doAddWorker(host, port, type, lbfactor);
            return;
        }
        try {
            __IM.onEntry(this,
                    "addWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{host, port, type, lbfactor});
            doAddWorker(host, port, type, lbfactor);
            __IM.onExit(this,
                    "addWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this,
                    "addWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    private void doAddWorker(String host, String port, String type, String lbfactor) {
        getRemoteJkService().addWorker(host, port, type, lbfactor);
    }

    /**
     * Removes the worker with the given name. The name is passed as given, so an unknown or null
     * name is handled by whatever the service does with it.
     */
    public void removeNamedWorker(String name) {
        if (!__MremoveNamedWorker$java_lang_String) {
            doRemoveNamedWorker(name);
            return;
        }
        try {
            __IM.onEntry(this, "removeNamedWorker$java_lang_String", new Object[]{name});
            doRemoveNamedWorker(name);
            __IM.onExit(this, "removeNamedWorker$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "removeNamedWorker$java_lang_String", e);
            throw e;
        }
    }

    private void doRemoveNamedWorker(String name) {
        getRemoteJkService().removeNamedWorker(name);
    }

    /**
     * Same interception pattern as removeNamedWorker. The argument array holds only the worker
     * name.
     */
    public void enableNamedWorker(String name) {
        if (!__MenableNamedWorker$java_lang_String) {
            doEnableNamedWorker(name);
            return;
        }
        try {
            __IM.onEntry(this, "enableNamedWorker$java_lang_String", new Object[]{name});
            doEnableNamedWorker(name);
            __IM.onExit(this, "enableNamedWorker$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "enableNamedWorker$java_lang_String", e);
            throw e;
        }
    }

    private void doEnableNamedWorker(String name) {
        getRemoteJkService().enableNamedWorker(name);
    }

    /**
     * Same pattern as enableNamedWorker, forwarding to the service's disableNamedWorker.
     */
    public void disableNamedWorker(String name) {
        if (!__MdisableNamedWorker$java_lang_String) {
            doDisableNamedWorker(name);
            return;
        }
        try {
            __IM.onEntry(this, "disableNamedWorker$java_lang_String", new Object[]{name});
            doDisableNamedWorker(name);
            __IM.onExit(this, "disableNamedWorker$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "disableNamedWorker$java_lang_String", e);
            throw e;
        }
    }

    private void doDisableNamedWorker(String name) {
        getRemoteJkService().disableNamedWorker(name);
    }

    /**
     * Same pattern, forwarding to the service's stopNamedWorker.
     */
    public void stopNamedWorker(String name) {
        if (!__MstopNamedWorker$java_lang_String) {
            doStopNamedWorker(name);
            return;
        }
        try {
            __IM.onEntry(this, "stopNamedWorker$java_lang_String", new Object[]{name});
            doStopNamedWorker(name);
            __IM.onExit(this, "stopNamedWorker$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "stopNamedWorker$java_lang_String", e);
            throw e;
        }
    }

    private void doStopNamedWorker(String name) {
        getRemoteJkService().stopNamedWorker(name);
    }

    /**
     * Takes no arguments, so its key is the bare method name "reload" with no type suffix, just as
     * for start.
     */
    public void reload() {
        if (!__Mreload) {
            doReload();
            return;
        }
        try {
            __IM.onEntry(this, "reload", new Object[0]);
            doReload();
            __IM.onExit(this, "reload", null);
        } catch (Throwable e) {
            __IM.onError(this, "reload", e);
            throw e;
        }
    }

    private void doReload() {
        getRemoteJkService().reload();
    }

    /**
     * The configuration file path and the reload command are passed straight through to the
     * service; this component keeps no copy of either.
     */
    public void init(String workersConfigurationFile, String reloadCmd) {
        if (!__Minit$java_lang_String$java_lang_String) {
            doInit(workersConfigurationFile, reloadCmd);
            return;
        }
        try {
            __IM.onEntry(this, "init$java_lang_String$java_lang_String",
                    new Object[]{workersConfigurationFile, reloadCmd});
            doInit(workersConfigurationFile, reloadCmd);
            __IM.onExit(this, "init$java_lang_String$java_lang_String", null);
        } catch (Throwable e) {
            __IM.onError(this, "init$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    private void doInit(String workersConfigurationFile, String reloadCmd) {
        getRemoteJkService().init(workersConfigurationFile, reloadCmd);
    }

    /**
     * On the intercepted path the boolean result is boxed and passed to onExit, so the manager
     * sees the return value. The primitive is then returned to the caller.
     */
    public boolean isConfigured(String target) {
        if (!__MisConfigured$java_lang_String) {
            return doIsConfigured(target);
        }
        try {
            __IM.onEntry(this, "isConfigured$java_lang_String", new Object[]{target});
            boolean result = doIsConfigured(target);
            // onExit is called only after the delegate succeeds. If the delegate throws, onError
            // runs instead and no result is reported.
            __IM.onExit(this, "isConfigured$java_lang_String", new Boolean(result));
            return result;
        } catch (Throwable e) {
            __IM.onError(this, "isConfigured$java_lang_String", e);
            throw e;
        }
    }

    private boolean doIsConfigured(String target) {
        return getRemoteJkService().isConfigured(target);
    }

    /**
     * Same result-reporting pattern as isConfigured, applied to the service's isEnabled.
     */
    public boolean isEnabled(String target) {
        if (!__MisEnabled$java_lang_String) {
            return doIsEnabled(target);
        }
        try {
            __IM.onEntry(this, "isEnabled$java_lang_String", new Object[]{target});
            boolean result = doIsEnabled(target);
            __IM.onExit(this, "isEnabled$java_lang_String", new Boolean(result));
            return result;
        } catch (Throwable e) {
            __IM.onError(this, "isEnabled$java_lang_String", e);
            throw e;
        }
    }

    private boolean doIsEnabled(String target) {
        return getRemoteJkService().isEnabled(target);
    }

    /**
     * ipojo code instrumentation
     */

    private boolean __FremoteJkService;
    /**
     * Each __M flag is true only when the manager lists the matching method key. A false flag
     * means calls to that method skip the onEntry, onExit and onError callbacks entirely.
     */
    private boolean __Mstart;
    private boolean __MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String;
    private boolean __MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String;
    private boolean __MaddWorker$java_lang_String$java_lang_String$java_lang_String;
    private boolean __MaddWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String;
    private boolean __MremoveNamedWorker$java_lang_String;
    private boolean __MenableNamedWorker$java_lang_String;
    private boolean __MdisableNamedWorker$java_lang_String;
    private boolean __MstopNamedWorker$java_lang_String;
    private boolean __Mreload;
    private boolean __Minit$java_lang_String$java_lang_String;
    private boolean __MisConfigured$java_lang_String;
    private boolean __MisEnabled$java_lang_String;

    /**
     * Returns early on a null manager and leaves every flag false. A null set from either registry
     * query also leaves its flags false, and any key missing from a set leaves that method or
     * field unintercepted.
     */
    private void _setInstanceManager(InstanceManager im) {
        if (im == null) {
            return;
        }

        __IM = im;
        // Only the field name "remoteJkService" is checked here. Its flag decides whether
        // getRemoteJkService and setRemoteJkService go through the manager.
        Set set = __IM.getRegistredFields();
        if (set != null) {
            if (set.contains("remoteJkService")) {
                __FremoteJkService = true;
            }
        }

        // The same variable is reused for the method registry. Each contains check below must use
        // exactly the key that the matching public method passes to the manager.
        set = __IM.getRegistredMethods();
        if (set != null) {
            if (set.contains("start")) {
                __Mstart = true;
            }
            if (set.contains("addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                __MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String = true;
            }
            if (set.contains("addNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                __MaddNamedWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String = true;
            }
            if (set.contains("addWorker$java_lang_String$java_lang_String$java_lang_String")) {
                __MaddWorker$java_lang_String$java_lang_String$java_lang_String = true;
            }
            if (set.contains("addWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                __MaddWorker$java_lang_String$java_lang_String$java_lang_String$java_lang_String = true;
            }
            if (set.contains("removeNamedWorker$java_lang_String")) {
                __MremoveNamedWorker$java_lang_String = true;
            }
            if (set.contains("enableNamedWorker$java_lang_String")) {
                __MenableNamedWorker$java_lang_String = true;
            }
            if (set.contains("disableNamedWorker$java_lang_String")) {
                __MdisableNamedWorker$java_lang_String = true;
            }
            if (set.contains("stopNamedWorker$java_lang_String")) {
                __MstopNamedWorker$java_lang_String = true;
            }
            if (set.contains("reload")) {
                __Mreload = true;
            }
            if (set.contains("init$java_lang_String$java_lang_String")) {
                __Minit$java_lang_String$java_lang_String = true;
            }
            if (set.contains("isConfigured$java_lang_String")) {
                __MisConfigured$java_lang_String = true;
            }
            if (set.contains("isEnabled$java_lang_String")) {
                __MisEnabled$java_lang_String = true;
            }
        }
    }

    /**
     * Returns the manager itself as the ComponentInstance. This is null when the object was built
     * through the public no-argument constructor.
     */
    public ComponentInstance getComponentInstance() {
        return __IM;
    }
}
