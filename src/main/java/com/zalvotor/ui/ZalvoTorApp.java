/*
 * Runs the JavaFX desktop application, building shared services in a fixed order and then swapping
 * screens as observed state changes. Startup loads the icons, starts the actor system, creates and
 * initializes the ApplicationContext with it, and installs the global resource bundle before any
 * view is loaded. The stored auth state decides whether the home view or a separate auth window
 * appears first. Two listeners then react to auth changes and to the selected organization,
 * replacing the root of one shared Scene. Views are loaded lazily and kept for reuse, and
 * authVisible records whether the auth window is the one showing.
 */
package com.zalvotor.ui;

import com.zalvotor.actor.ActorSystem;
import com.zalvotor.actor.runtime.ActorRuntime;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.ui.view.HomeVM;
import com.zalvotor.ui.view.HomeView;
import com.zalvotor.ui.view.MainVM;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.auth.AuthVM;
import com.zalvotor.ui.view.auth.AuthView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ZalvoTorApp extends Application {

    /**
     * Static so other code can reach it through context(); it stays null until start() assigns it.
     */
    private static ApplicationContext context;
    private ActorSystem actorSystem;
    private ViewTuple<HomeView, HomeVM> homeView;
    private ViewTuple<MainView, MainVM> mainView;
    private Scene scene;
    private Stage authStage;
    private Image icon32, icon64, icon128, icon256;
    /**
     * Lets the auth listener tell a finished login from a later logout, so each transition runs
     * only from the matching screen.
     */
    private final AtomicBoolean authVisible = new AtomicBoolean(false);

    public static ApplicationContext context() {
        return context;
    }

    @Override
    public void start(Stage stage) throws Exception {

        /* User Interface */

        icon32 = new Image(Objects.requireNonNull(ZalvoTorApp.class.getResourceAsStream("img/icon32.png")));
        icon64 = new Image(Objects.requireNonNull(ZalvoTorApp.class.getResourceAsStream("img/icon64.png")));
        icon128 = new Image(Objects.requireNonNull(ZalvoTorApp.class.getResourceAsStream("img/icon128.png")));
        icon256 = new Image(Objects.requireNonNull(ZalvoTorApp.class.getResourceAsStream("img/icon256.png")));

        stage.setTitle("ZalvoTor");
        stage.getIcons().addAll(icon32, icon64, icon128, icon256);

        /* Set up the actor system for the whole application */
        actorSystem = ActorRuntime.create();
        actorSystem.start();

        /* Initialize ApplicationContext */
        context = new ApplicationContext(actorSystem);
        // Must run before the auth module is queried below.
        context.initialize();

        /* Load Locale */
        ResourceBundle resourceBundle = ResourceBundle.getBundle("LangBundle", Locale.of("uz"));
        // Set before the first FluentViewLoader call so loaded views can resolve their i18n keys;
        // the locale is fixed to "uz".
        MvvmFX.setGlobalResourceBundle(resourceBundle);

        // Read once at startup: a REGISTERED user goes straight to the home view and any other
        // state opens the auth window.
        if (context().getAuthModule().authInfoProperty().get().getAuthState() == AuthDataEntity.State.REGISTERED) {
            homeView = FluentViewLoader.fxmlView(HomeView.class).load();
            show(stage, homeView.getView());
            homeView.getCodeBehind().reloadData();
        } else {
            showAuthStage();
        }

        // Login (REGISTERED while the auth window is showing) hides it and shows the home view,
        // loading it on first use; logout (NO_AUTH while it is hidden) hides the main stage and
        // opens a new auth window, and every other change is ignored.
        context().getAuthModule().authInfoProperty().addListener((observable, oldValue, newValue) -> {
            if (authVisible.get() && newValue != null && newValue.getAuthState() == AuthDataEntity.State.REGISTERED) {
                authStage.hide();
                authVisible.set(false);
                if (homeView == null) {
                    homeView = FluentViewLoader.fxmlView(HomeView.class).load();
                }
                show(stage, homeView.getView());
                homeView.getCodeBehind().reloadData();
            } else if (!authVisible.get() && newValue != null && newValue.getAuthState() == AuthDataEntity.State.NO_AUTH) {
                stage.hide();
                showAuthStage();
            }
        });

        // Selecting an organization loads the main view once and shows it, and clearing the
        // selection switches back to the home view; each switch calls reloadData so the shown view
        // refreshes.
        context().getOrgModule().selectedOrganizationProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                if (mainView == null) mainView = FluentViewLoader.fxmlView(MainView.class).load();
                show(stage, mainView.getView());
                mainView.getCodeBehind().reloadData();
            } else {
                show(stage, homeView.getView());
                homeView.getCodeBehind().reloadData();
            }
        });

    }

    private void showAuthStage() {
        // Each call loads a fresh AuthView and opens a new Stage, and the new Stage replaces the
        // one stored in authStage.
        ViewTuple<AuthView, AuthVM> authTuple = FluentViewLoader.fxmlView(AuthView.class).load();
        authStage = new Stage();
        authStage.setTitle("Auth");
        authStage.getIcons().addAll(icon32, icon64, icon128, icon256);
        authStage.setScene(new Scene(authTuple.getView()));
        authStage.show();
        authVisible.set(true);
    }

    private void show(Stage stage, Parent root) {
        // Only the first call creates a Scene and gives it to the stage and the context, and later
        // calls replace its root, so the context keeps holding the same Scene.
        if (scene == null) {
            scene = new Scene(root);
            stage.setScene(scene);
            context.setScene(scene);
        } else {
            scene.setRoot(root);
        }
        stage.show();
    }

    @Override
    public void stop() throws Exception {
        // The context is shut down before the actor system it was built on.
        context().shutdown();
        actorSystem.shutdownWithActors(true);
        super.stop();
    }
}
