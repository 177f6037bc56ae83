/*
 * Builds and holds the application's shared services: an actor system passed in, a single-threaded
 * scheduler made at construction, the loaded configuration, the JavaFX scene and seven modules.
 * initialize loads the configuration, then creates and initializes each module in a fixed order,
 * handing every module this context. Modules reach each other and the configuration through its
 * getters. shutdown stops the network module, the storage module and the scheduler. The user id
 * and token are read from the auth module's current auth info.
 */
package com.zalvotor.core;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.configuration.PropertiesLoader;
import com.zalvotor.core.module.auth.AuthModule;
import com.zalvotor.core.module.network.NetworkModule;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.module.user.UserModule;
import com.zalvotor.network.AppContext;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.scene.Scene;

public class ApplicationContext implements AppContext {

    private final ActorSystem actorSystem;
    /**
     * Single-threaded, so tasks scheduled on it run one at a time; it exists from construction,
     * before initialize is called.
     */
    private final ScheduledExecutorService executor;
    /**
     * Null until setScene is called; nothing in this class sets it.
     */
    private Scene scene;
    private Properties configuration;

    private StorageModule storageModule;
    private NetworkModule networkModule;
    private AuthModule authModule;
    private ParameterModule parameterModule;
    private OrgModule orgModule;
    private UserModule userModule;
    private UIModule uiModule;

    /**
     * Set only after every module has initialized, so once a call has fully succeeded, later
     * initialize calls do nothing.
     */
    private boolean initialized;

    public ApplicationContext(final ActorSystem theActorSystem) {
        this.actorSystem = theActorSystem;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void initialize() {
        // If a module threw during an earlier call, this flag is still false, and the next call
        // reloads the configuration and recreates every module.
        if (initialized) {
            return;
        }

        // Loaded first because each module created below gets this context and can read
        // getConfiguration.
        configuration = PropertiesLoader.load();

        // Modules are built in this order: storage, auth, network, parameter, org, user, UI. A
        // module that reads another through this context's getters during its own initialize finds
        // it only if that module comes earlier; later ones are still null.
        storageModule = new StorageModule(this);
        storageModule.initialize();

        authModule = new AuthModule(this);
        authModule.initialize();

        networkModule = new NetworkModule(this);
        networkModule.initialize();

        parameterModule = new ParameterModule(this);
        parameterModule.initialize();

        orgModule = new OrgModule(this);
        orgModule.initialize();

        userModule = new UserModule(this);
        userModule.initialize();

        uiModule = new UIModule(this);
        uiModule.initialize();

        initialized = true;
    }

    /**
     * Stops the network and closes the local store, then the scheduler. Tasks already queued on
     * the scheduler still run.
     */
    public void shutdown() {
        // Each step has its own try, so a failure in one still lets the later steps run. The
        // network goes down before storage, and the null checks cover a shutdown that happens
        // before initialize.
        try {
            if (networkModule != null) {
                networkModule.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (storageModule != null) {
                storageModule.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ActorSystem getActorSystem() {
        return actorSystem;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(final Scene theScene) {
        this.scene = theScene;
    }

    public StorageModule getStorageModule() {
        return storageModule;
    }

    public NetworkModule getNetworkModule() {
        return networkModule;
    }

    public AuthModule getAuthModule() {
        return authModule;
    }

    public ParameterModule getParameterModule() {
        return parameterModule;
    }

    public OrgModule getOrgModule() {
        return orgModule;
    }

    public UserModule getUserModule() {
        return userModule;
    }

    public UIModule getUiModule() {
        return uiModule;
    }

    /**
     * Throws if the auth module is not yet created or holds no auth info.
     */
    @Override
    public long getUserId() {
        return getAuthModule().authInfoProperty().get().getUserId();
    }

    @Override
    public String getToken() {
        // Fails in the same cases as getUserId.
        return getAuthModule().authInfoProperty().get().getToken();
    }

    @Override
    public Properties getConfiguration() {
        return configuration;
    }
}
