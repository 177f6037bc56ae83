package com.zalvotor.ui;

import com.zalvotor.TestServices;
import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.LinkItem;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the program as Main starts it (ZalvoTorApp on the JavaFX toolkit, under Xvfb) against the
 * in-process stand-ins, with its local store in a temporary folder, and works its windows as a
 * user would: typing into fields, pressing buttons, choosing menu entries.
 */
public final class Program {

    /**
     * Every sign-up and sign-in uses this contact, and the code to enter is fetched from the
     * identity service under it.
     */
    public static final String CONTACT = "ada@example.org";

    /**
     * Null until the first start; ensureStarted and startFresh use it to tell whether the program
     * runs.
     */
    private static ZalvoTorApp app;
    private static Path storage;

    private Program() {
    }

    /** Starts the program once, on a fresh local store. */
    public static synchronized void ensureStarted() throws Exception {
        if (app == null) {
            storage = Files.createTempDirectory("zalvotor");
            start();
        }
    }

    /**
     * Waits until the code panel is visible, so the service has been asked for a code before
     * enterCode is called.
     */
    public static void requestCode(boolean signIn) throws Exception {
        waitUntil("auth window", () -> showing("Auth"));
        fx(() -> {
            Parent auth = window("Auth");
            press(auth.lookup("#toggleBox"), signIn ? "Sign in" : "Register");
            if (!signIn) {
                type(auth, "firstName", "Ada");
                type(auth, "lastName", "Lovelace");
            }
            type(auth, "contactInfo", CONTACT);
            press(auth.lookup("#registerBox"), MvvmFX.i18n("AuthView.sendCode"));
            return null;
        });
        waitUntil("code panel", () -> window("Auth").lookup("#verifyBox").isVisible());
    }

    /**
     * Returns once the Verify press is queued; callers wait for the outcome themselves.
     */
    public static void enterCode(String code) throws Exception {
        fx(() -> {
            Parent auth = window("Auth");
            type(auth, "tmpCode", code);
            press(auth.lookup("#verifyBox"), MvvmFX.i18n("AuthView.verify"));
            return null;
        });
    }

    /** Starts the program if needed and signs up, or in, unless a user is signed in. */
    public static void ensureSignedIn() throws Exception {
        ensureStarted();
        if (fx(() -> context().getAuthModule().authInfoProperty().get().getAuthState()) != AuthDataEntity.State.REGISTERED) {
            requestCode(false);
            // The code the identity service holds for CONTACT, so sign-up goes through as a real
            // user would.
            enterCode(TestServices.start().identity().pendingCode(CONTACT));
            // The home window counts as shown once the Auth window is gone and the main window has
            // its tree menu.
            waitUntil("home window", () -> !showing("Auth") && node("treeMenu") != null);
        }
    }

    /** Starts the program on an empty local store, closing it first if it runs. */
    public static synchronized void startFresh() throws Exception {
        if (app == null) {
            ensureStarted();
        } else {
            restartFresh();
        }
    }

    /** Closes the program's window and starts it again, on the same local store. */
    public static void restart() throws Exception {
        stop();
        start();
    }

    /** Closes the program and starts it on an empty local store, as on a new computer. */
    public static void restartFresh() throws Exception {
        stop();
        storage = Files.createTempDirectory("zalvotor");
        start();
    }

    private static void start() throws Exception {
        // Set before the program is built, so a folder made by restartFresh takes effect on the
        // next start.
        System.setProperty("storage.path", storage.resolve("store").toString());
        TestServices.start();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // the toolkit runs from an earlier start
        }
        // Without this, hiding the last window in stop() would end the FX toolkit, and a restart
        // could run nothing on it.
        Platform.setImplicitExit(false);
        fx(() -> {
            // The program and its Stage are made on the FX thread, as JavaFX requires.
            app = new ZalvoTorApp();
            app.start(new Stage());
            return null;
        });
    }

    private static void stop() throws Exception {
        fx(() -> {
            app.stop();
            // Copied first, because hiding a window removes it from Window.getWindows() during the
            // loop.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                window.hide();
            }
            return null;
        });
    }

    public static ApplicationContext context() {
        return ZalvoTorApp.context();
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Waits up to 30 s for the condition, checked on the FX thread. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms. Each check may itself take up to 30 s, so a slow check can stretch
        // the wait past 30 s.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // An exception thrown by the condition ends the wait at once, without a retry.
            // Conditions that may run before their nodes exist must check for null themselves.
            if (Boolean.TRUE.equals(fx(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for: " + what);
    }

    /** The root of the showing window with this title ("Auth" or "ZalvoTor"). */
    public static Parent window(String title) {
        // Only showing Stages match, so dialogs and hidden windows are skipped; null when none has
        // the title.
        return Window.getWindows().stream()
                .filter(window -> window instanceof Stage stage && title.equals(stage.getTitle()) && window.isShowing())
                .map(window -> window.getScene().getRoot()).findFirst().orElse(null);
    }

    public static boolean showing(String title) {
        return window(title) != null;
    }

    /** The node with this fx:id in the main window, or null while it is not shown. */
    @SuppressWarnings("unchecked")
    public static <N extends Node> N node(String id) {
        Parent root = window("ZalvoTor");
        return root != null ? (N) root.lookup("#" + id) : null;
    }

    /**
     * setText fires no key events. A missing id gives NullPointerException, and a node that is not
     * a text control gives ClassCastException.
     */
    public static void type(Parent root, String id, String text) {
        ((TextInputControl) root.lookup("#" + id)).setText(text);
    }

    /** Presses the enabled button with this text (or tooltip) inside the node. */
    public static void press(Node within, String text) {
        // Must run on the FX thread, because fire() runs the button's handler at once.
        ButtonBase button = button(within, text);
        if (button == null || button.isDisabled()) {
            throw new AssertionError("No enabled button " + text);
        }
        button.fire();
    }

    private static ButtonBase button(Node within, String text) {
        // lookupAll includes within itself. isVisible checks only the button's own flag, not its
        // parents'. Text is matched exactly, so callers pass the localized label.
        return within == null ? null : within.lookupAll("*").stream()
                .filter(node -> node instanceof ButtonBase button && button.isVisible() && (text.equals(button.getText())
                        || button.getTooltip() != null && text.equals(button.getTooltip().getText())))
                .map(node -> (ButtonBase) node).findFirst().orElse(null);
    }

    /** Waits until the button is there and enabled, then presses it. */
    public static void pressWhenReady(String within, String text) throws Exception {
        // The button is looked up again for the press, in a separate FX call from the check.
        waitUntil("button " + text, () -> button(node(within), text) != null && !button(node(within), text).isDisabled());
        fx(() -> {
            press(node(within), text);
            return null;
        });
    }

    /** Chooses the menu entry of this type in the main window's menu. */
    public static void choose(DTOType type) throws Exception {
        // Waits for idle first, so the entry is not chosen while a request is still being handled.
        idle();
        waitUntil("menu entry " + type, () -> find(node("treeMenu"), type) != null);
        fx(() -> {
            TreeView<LinkItem> menu = node("treeMenu");
            menu.getSelectionModel().select(find(menu, type));
            return null;
        });
        // A screen counts as shown once the scroll pane's content is attached to a scene.
        waitUntil("screen of " + type, () -> {
            ScrollPane content = node("mainScrollPane");
            return content.getContent() != null && content.getContent().getScene() != null;
        });
    }

    /** Whether the main window's menu has an entry of this type; runs on the FX thread. */
    public static boolean inMenu(DTOType type) {
        return find(node("treeMenu"), type) != null;
    }

    private static TreeItem<LinkItem> find(TreeView<LinkItem> menu, DTOType type) {
        return menu == null ? null : find(menu.getRoot(), type);
    }

    /**
     * Searches depth-first, the item itself before its children, and gives the first match. Every
     * item, root included, must carry a value.
     */
    private static TreeItem<LinkItem> find(TreeItem<LinkItem> item, DTOType type) {
        if (item == null) {
            return null;
        }
        if (item.getValue().getType() == type) {
            return item;
        }
        for (TreeItem<LinkItem> child : item.getChildren()) {
            TreeItem<LinkItem> found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until no request keeps the program busy. */
    public static void idle() throws Exception {
        waitUntil("idle", () -> !context().getUiModule().processingProperty().get());
    }

    /** Presses a tool bar button that asks for confirmation, and confirms. */
    public static void pressAndConfirm(String within, String text) throws Exception {
        // Queued without waiting, so this thread can go on to answer the confirmation while the
        // press is still in progress.
        waitUntil("button " + text, () -> button(node(within), text) != null && !button(node(within), text).isDisabled());
        Platform.runLater(() -> press(node(within), text));
        // A confirmation is recognized by a showing window whose root is a DialogPane.
        waitUntil("confirmation", () -> Window.getWindows().stream()
                .anyMatch(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane));
        fx(() -> {
            Window.getWindows().stream().filter(window -> window.getScene().getRoot() instanceof DialogPane)
                    .map(window -> (DialogPane) window.getScene().getRoot()).findFirst()
                    .ifPresent(pane -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
            return null;
        });
    }

    /** Presses a tool bar button of the screen shown and waits for its reply. */
    public static void act(String button) throws Exception {
        // Waits for idle after the press, so the reply has been handled before the next step.
        pressWhenReady("toolBar", button);
        idle();
    }

    /** Waits until find, run on the FX thread, gives something, and gives it. */
    public static <T> T waitFor(String what, Callable<T> find) throws Exception {
        // find is run once more for the result, so it must give the same answer on a second call.
        waitUntil(what, () -> find.call() != null);
        return fx(find);
    }

    /** Types into the field with this fx:id in the main window. */
    public static void form(String id, String text) throws Exception {
        // The main window must be showing. If it is not, type throws and fx fails with
        // ExecutionException.
        fx(() -> {
            type(window("ZalvoTor"), id, text);
            return null;
        });
    }

    /** Selects the first row of the table that matches. */
    public static <T> void select(String table, Predicate<T> row) throws Exception {
        // The select is retried on every check until a row matches. A table that is not shown
        // makes node give null, and that ends the wait with an exception.
        waitUntil("row in " + table, () -> {
            TableView<T> view = node(table);
            T item = view.getItems().stream().filter(row).findFirst().orElse(null);
            view.getSelectionModel().select(item);
            return item != null;
        });
    }

    /** Selects the first row of the tree table that matches, opening its parents. */
    public static <T> void selectTree(String table, Predicate<T> row) throws Exception {
        waitUntil("row in " + table, () -> {
            TreeTableView<T> view = node(table);
            TreeItem<T> root = view.getRoot();
            // The root is tested only while it is shown; a hidden root is skipped and only its
            // descendants are searched.
            TreeItem<T> item = root == null ? null
                    : view.isShowRoot() && root.getValue() != null && row.test(root.getValue()) ? root : find(root, row);
            if (item != null) {
                // Every ancestor is expanded, so the selected row is shown in the table.
                for (TreeItem<T> parent = item.getParent(); parent != null; parent = parent.getParent()) {
                    parent.setExpanded(true);
                }
                view.getSelectionModel().select(item);
            }
            return item != null;
        });
    }

    /**
     * An item without a value is not tested itself, but its children are still searched.
     */
    private static <T> TreeItem<T> find(TreeItem<T> item, Predicate<T> row) {
        for (TreeItem<T> child : item.getChildren()) {
            TreeItem<T> found = child.getValue() != null && row.test(child.getValue()) ? child : find(child, row);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hides the dialogs that are open. */
    public static void closeDialogs() throws Exception {
        fx(() -> {
            // Copied first for the same reason as in stop(). Windows without a scene are skipped.
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    window.hide();
                }
            }
            return null;
        });
    }

    /**
     * Creates the DTO through the program's network module, with the callback aimed at this org
     * service, and gives the stored one from the reply.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractDTO> T stored(T dto, SignalingType.Tag tag, String orgService) throws Exception {
        // Success and error both go into this queue, the error as its message text. Only the first
        // reply is read.
        BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
        Callback<T> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                replies.add(message);
            }

            @Override
            public void onError(String message) {
                replies.add(message);
            }
        };
        // Sends the request to this organization's service rather than to the default one.
        callback.setOrgService(orgService);
        context().getNetworkModule().create(dto, tag, callback);
        // After 20 s without a reply, poll gives null and the assertion below fails with the
        // message "null".
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        assertInstanceOf(PeerMessage.class, reply, String.valueOf(reply));
        // Gives the DTO of the same type from the reply's map; the cast is unchecked.
        return (T) ((PeerMessage) reply).dtoMap().get(dto.getType());
    }

    /**
     * Creates an organization on the home window's organization screen and opens it in the main
     * window, as a user would on the board.
     */
    public static Organization openNewOrganization(String name) throws Exception {
        ensureSignedIn();
        fx(() -> {
            // Clearing the selection brings back the home window, even if an organization was
            // open.
            context().getOrgModule().selectedOrganizationProperty().set(null);
            return null;
        });
        // A menu choice made while the home window loads is pushed back to the first entry.
        for (int i = 0; i < 5 && fx(() -> node("organizationName")) == null; i++) {
            choose(DTOType.ORGANIZATION);
        }
        // The organization created last stays selected, which turns Create off until a reset.
        pressWhenReady("toolBar", "Reset");
        form("organizationName", name);
        pressWhenReady("toolBar", "Create");
        // An organization counts as created only once its settings are there as well.
        waitUntil("organization " + name, () -> context().getOrgModule().getOrganizationList().stream()
                .anyMatch(org -> name.equals(org.getName()) && org.getSettings() != null));
        // With several organizations of this name, the first one listed is taken; callers pass
        // unique names.
        Organization organization = fx(() -> context().getOrgModule().getOrganizationList().stream()
                .filter(org -> name.equals(org.getName())).findFirst().orElseThrow());
        fx(() -> {
            context().getOrgModule().selectedOrganizationProperty().set(organization);
            return null;
        });
        // The main window is ready when its first top menu entry shows the name and the user's
        // member role is known.
        waitUntil("main window of " + name, () -> node("treeMenu") instanceof TreeView<?> menu && menu.getRoot() != null
                && !menu.getRoot().getChildren().isEmpty()
                && name.equals(menu.getRoot().getChildren().getFirst().getValue().toString())
                && context().getOrgModule().getMemberRoleForUser() != null);
        return organization;
    }
}
