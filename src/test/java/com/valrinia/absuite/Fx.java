/*
 * Test harness used by every test class. Its static block wipes and recreates the data folder and
 * database, turns the bell off, and starts JavaFX so that it outlives closed windows. Its methods
 * run work on the FX thread and wait for it, load FXML into a scene, fire clicks and key releases,
 * poll for conditions and open dialogs, type into desktop file dialogs through xdotool, run tasks
 * inline, and open socat pty pairs. An action that opens a modal dialog must be queued with later,
 * then answered with answer or dialog from the test thread.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.repo.FileIO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helper: a fresh data folder, the JavaFX toolkit, and ways to drive views and dialogs. */
public final class Fx {

    static {
        // Removing the data root first means every test run starts from a fresh folder and
        // database.
        try {
            if (Files.exists(Path.of(Constants.DIR_ROOT))) {
                try (Stream<Path> files = Files.walk(Path.of(Constants.DIR_ROOT))) {
                    // Reverse path order deletes children before their folders, so each folder is
                    // empty when it is deleted.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            FileIO.touchDirs();
            DataIO.touchDB();
        } catch (Exception ex) {
            // Failing class initialisation makes every test that touches Fx error out, instead of
            // running against stale data.
            throw new ExceptionInInitializerError(ex);
        }
        System.setProperty(Constants.PROP_BELL, "off");
        // Platform.startup may run only once per JVM, which this static block guarantees.
        Platform.startup(() -> { });
        // Without this the toolkit would shut down when its last window, often a dialog, closes.
        Platform.setImplicitExit(false);
    }

    private Fx() { }

    /**
     * The call triggers the static block above.
     */
    public static void init() { }

    public static <T> T call(Callable<T> callable) {
        // Runs the callable on the FX thread and waits up to 20 seconds. Any exception or timeout
        // becomes an AssertionError. Calling it from the FX thread itself would wait out the full
        // timeout, because the task queues behind the caller.
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public static void run(Runnable runnable) {
        call(() -> { runnable.run(); return null; });
    }

    /** for actions that open a modal dialog: the FX thread waits in it until it is answered */
    public static void later(Runnable runnable) {
        // Returns at once without waiting, so the test thread stays free to answer a dialog the
        // action opens.
        Platform.runLater(runnable);
    }

    public static <T extends Parent> T load(String fxml) {
        return call(() -> {
            T root = FXMLLoader.load(Fx.class.getResource("/fxml/" + fxml));
            // The root needs a scene for applyCss to take effect, so styles and skins are in place
            // before tests inspect them.
            new Scene(root);
            root.applyCss();
            return root;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(Parent root, String id) {
        // The lookup gives the first match by CSS id, or null. The unchecked cast means a wrong
        // type only fails where the caller uses the result.
        return (T) root.lookup("#" + id);
    }

    public static void click(Node node) {
        // A single primary click with the button held, fired straight at the node; callers run it
        // on the FX thread.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    public static void releaseKey(Node node, KeyCode code) {
        // Fires a key release, for handlers that listen on key release.
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
    }

    public static void waitFor(BooleanSupplier condition) {
        // Checks the condition on the FX thread every 50 ms and fails after about 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(50);
        }
    }

    /** waits for a dialog that is showing, then hands it to the caller */
    public static DialogPane dialog() {
        // A one-element array lets the lambda hand out the pane it found.
        DialogPane[] pane = new DialogPane[1];
        // Takes the first showing Stage whose root is a DialogPane, alert or custom dialog alike.
        waitFor(() -> (pane[0] = Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null)) != null);
        return pane[0];
    }

    /** waits for an alert, presses its button and gives back its message */
    public static String answer(ButtonType type) {
        // Returns the header text, which is where the alerts in these tests carry their message,
        // and fires the button on the FX thread.
        DialogPane pane = dialog();
        return call(() -> {
            ((Button) pane.lookupButton(type)).fire();
            return pane.getHeaderText();
        });
    }

    /** answers the desktop's file dialog titled {@code title} with {@code file}, as a user types it */
    public static void chooseFile(String title, Path file) throws Exception {
        // Polls up to 200 × 100 ms for a visible window whose name matches the title exactly, as
        // the regex is anchored at both ends.
        String window = "";
        for (int i = 0; i < 200 && window.isEmpty(); i++) {
            sleep(100);
            window = xdotool("search", "--onlyvisible", "--name", "^" + title + "$").trim();
        }
        // typed too early, the name is lost: type it again while the dialog stays open
        for (int i = 0; i < 5 && !window.isEmpty(); i++) {
            // Tries at most five times and stops once the dialog is gone. If several windows
            // match, the first id is used.
            sleep(500);
            xdotool("windowfocus", window.split("\n")[0]);
            sleep(200);
            // Selecting all first replaces any name the dialog already holds.
            xdotool("key", "ctrl+a");
            xdotool("type", "--delay", "20", file.toAbsolutePath().toString());
            xdotool("key", "Return");
            sleep(1000);
            window = xdotool("search", "--onlyvisible", "--name", "^" + title + "$").trim();
        }
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Error output is merged into the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waiting, so the process cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** runs a task on the calling thread */
    public static <T> T result(Task<T> task) throws Exception {
        // Task is a FutureTask: run executes it here. get returns its value, or throws
        // ExecutionException if the task failed, which SettingTest relies on.
        task.run();
        return task.get();
    }

    public static void sleep(long millis) {
        try {
            // An interrupt becomes a test failure.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** a virtual serial pair (socat) standing in for the banknote counter */
    public static final class Pty implements AutoCloseable {
        /**
         * The app end is the port path given to the program under test; the test writes reports to
         * the counter end.
         */
        public final String app, counter;
        private final Process mSocat;

        public Pty(String name) throws IOException {
            // Both links are absolute paths in the working folder, named after the given name.
            app = Path.of(name + "-app").toAbsolutePath().toString();
            counter = Path.of(name + "-counter").toAbsolutePath().toString();
            // Raw mode with echo off passes report bytes through unchanged; socat's own output
            // goes to the test console.
            mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + counter)
                    .inheritIO().start();
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 seconds for both links to appear, then returns even if they have not.
            while (!(Files.exists(Path.of(app)) && Files.exists(Path.of(counter))) && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }

        public void send(String report) throws IOException {
            // Anything written to the counter end arrives on the app end.
            Files.writeString(Path.of(counter), report);
        }

        @Override
        public void close() {
            // Killing socat ends the pair.
            mSocat.destroy();
        }
    }
}
