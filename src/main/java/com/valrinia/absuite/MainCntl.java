/*
 * Controls the main window: it picks the center view from the license state, handles the icon bar,
 * bell toggle and update link, and starts a background update check. Loaded views are cached per
 * FXML name, so switching back reuses the same node. The running counter and feedback text are
 * static properties, so any code can call runningUp, runningDown or searchFeedback without a
 * controller reference, and the bound progress bar and label follow them.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.util.AppLogger;
import com.valrinia.absuite.util.SoundBox;
import com.valrinia.absuite.util.task.UpdateCheckTask;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.SVGPath;

import static com.valrinia.absuite.contract.Constants.BELL;
import static com.valrinia.absuite.contract.Constants.BELL_OFF;
import static com.valrinia.absuite.contract.Constants.PROP_BELL;
import static com.valrinia.absuite.contract.Constants.URL_ABSUITE;
import static com.valrinia.absuite.contract.Constants.VIEW_COUNT;
import static com.valrinia.absuite.contract.Constants.VIEW_HELP;
import static com.valrinia.absuite.contract.Constants.VIEW_LIC;
import static com.valrinia.absuite.contract.Constants.VIEW_SETTING;

public class MainCntl implements Initializable {

    @FXML
    private BorderPane APP_ROOT;

    @FXML
    private Label vLabelCount, vLabelSetting, vLabelHelp, vLabelSound, vLabelUpdates, vLabelFeedback;

    @FXML
    private SVGPath vPathBell;

    @FXML
    private ProgressBar vBarProgress;

    /**
     * Number of jobs in progress; the progress bar shows while it is above zero. Each runningUp
     * needs a matching runningDown, e.g. two started and one finished leave 1, so the bar stays
     * visible.
     */
    private static final IntegerProperty PROP_RUNNING = new SimpleIntegerProperty(0);
    private static final StringProperty PROP_SEARCH_FEEDBACK = new SimpleStringProperty("");

    /**
     * Loaded views keyed by FXML file name; each view is loaded once and keeps its state when
     * shown again.
     */
    private final Map<String, Parent> VIEWS = new HashMap<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // With no bell property set, the bell counts as on.
        vPathBell.setContent(System.getProperty(PROP_BELL, "on").equals("on") ? BELL : BELL_OFF);
        vBarProgress.visibleProperty().bind(PROP_RUNNING.greaterThan(0));
        vLabelFeedback.textProperty().bind(PROP_SEARCH_FEEDBACK);

        ObjectProperty<TypeLic> licProperty = MainModel.getInstance().getLicProperty();
        // Only TRIAL, PRO and DEV open the counting view; every other license value disables the
        // icon bar and shows the license view.
        switch (licProperty.get()) {
            case TRIAL, PRO, DEV -> {
                setView(VIEW_COUNT);
            }
            default -> {
                blockIconBar(true);
                setView(VIEW_LIC);
            }
        }

        // Repeats the same choice on each license change, and also re-enables the icon bar, which
        // the initial check may have disabled.
        licProperty.addListener(observable -> {
            switch (licProperty.get()) {
                case TRIAL, PRO, DEV -> {
                    blockIconBar(false);
                    setView(VIEW_COUNT);
                }
                default -> {
                    blockIconBar(true);
                    setView(VIEW_LIC);
                }
            }
        });

        // The check runs on the shared pool, off the FX thread; the success handler runs on the FX
        // thread, where get returns at once, and the update label is enabled only when the task
        // reports true.
        Task<Boolean> task = new UpdateCheckTask();
        task.setOnSucceeded(event -> {
            try {
                if (task.get()) {
                    vLabelUpdates.setDisable(false);
                }
            } catch (InterruptedException | ExecutionException ex) {
                AppLogger.getInstance().log(ex.getMessage(), MainCntl.class.getName(), Level.SEVERE);
            }
        });
        Main.EXECUTOR_SERVICE.execute(task);
    }

    @FXML
    private void itemPressed(MouseEvent event) {
        // Dispatches on the fx:id of the clicked node; ids not listed do nothing.
        event.consume();
        switch (((Node) event.getSource()).getId()) {
            case "m_count" -> {
                setView(VIEW_COUNT);
            }
            case "m_setting" -> {
                setView(VIEW_SETTING);
                vPathBell.requestFocus();
            }
            case "m_help" -> {
                setView(VIEW_HELP);
                vPathBell.requestFocus();
            }
            case "m_bell" -> {
                // The bell state lives in a system property; the sound plays only when switching
                // it back on.
                if (System.getProperty(PROP_BELL, "on").equals("on")) {
                    System.setProperty(PROP_BELL, "off");
                    vPathBell.setContent(BELL_OFF);
                } else {
                    System.setProperty(PROP_BELL, "on");
                    vPathBell.setContent(BELL);
                    SoundBox.playSound(SoundBox.Sound.MONEY_BELL);
                }
            }
            case "m_update" -> {
                Main.HOST_SERVICES.showDocument(URL_ABSUITE);
            }
        }
    }

    /**
     * Loads on a cache miss. A missing FXML resource gives a null URL, caught here as a
     * NullPointerException; the fallback label is not cached, so the next call tries loading
     * again.
     */
    private void setView(String fxml) {
        Parent view = VIEWS.get(fxml);
        if (view == null) {
            try {
                view = FXMLLoader.load(MainCntl.class.getResource("/fxml/" + fxml));
                VIEWS.put(fxml, view);
            } catch (IOException | NullPointerException ex) {
                AppLogger.getInstance().log(ex.getMessage(), Main.class.getName(), Level.SEVERE);
                view = new Label("Unable to load view: " + fxml);
            }
        }
        APP_ROOT.setCenter(view);
    }

    /**
     * Covers only the four navigation labels; the update and feedback labels are left as they are.
     */
    private void blockIconBar(boolean block) {
        vLabelCount.setDisable(block);
        vLabelSetting.setDisable(block);
        vLabelHelp.setDisable(block);
        vLabelSound.setDisable(block);
    }

    public static void runningUp() {
        PROP_RUNNING.setValue(PROP_RUNNING.get() + 1);
    }

    public static void runningDown() {
        PROP_RUNNING.setValue(PROP_RUNNING.get() - 1);
    }

    /**
     * Callable from any thread: off the FX thread the update is queued with runLater, since the
     * property is bound to a label.
     */
    public static void searchFeedback(String text) {
        if (Platform.isFxApplicationThread()) {
            PROP_SEARCH_FEEDBACK.setValue(text);
        } else {
            Platform.runLater(() -> {
                PROP_SEARCH_FEEDBACK.setValue(text);
            });
        }
    }
}
