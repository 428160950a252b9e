/*
 * Starts the JavaFX desktop app and ties its lifecycle to shared resources. main points temp files
 * into the app folder, prepares directories and the database, and exits early on failure or when
 * another instance is running. launch then drives init, start and stop in that order: init loads
 * saved properties, start builds the window from Main.fxml and keeps its title in step with the
 * license, and stop saves properties, closes the connection manager and shuts down the shared
 * pool.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.ConnManager;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.repo.FileIO;
import com.valrinia.absuite.util.AppLogger;
import com.valrinia.absuite.util.Tools;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

public class Main extends Application {

    /**
     * Shared cached pool for background work such as the update check in MainCntl; idle threads
     * are reused, and stop shuts it down.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    private static BorderPane APP_ROOT;
    public static Stage STAGE;
    public static HostServices HOST_SERVICES;

    @Override
    public void init() throws Exception {
        super.init();
        HOST_SERVICES = getHostServices();
        // JavaFX calls init before start, so saved settings are in place before the first view is
        // created.
        FileIO.loadProperties();
    }

    @Override
    public void start(Stage s) throws IOException {
        STAGE = s;
        // STAGE must be set before refreshTitle, which writes to it; the listener then rebuilds
        // the title each time the license changes.
        refreshTitle();
        ObjectProperty<TypeLic> licProperty = MainModel.getInstance().getLicProperty();
        licProperty.addListener(observable -> refreshTitle());

        APP_ROOT = FXMLLoader.load(getClass().getResource("/fxml/Main.fxml"));
        Scene scene = new Scene(APP_ROOT);
        scene.getStylesheets().add(getClass().getResource("/style/style.css").toExternalForm());
        s.setScene(scene);
        s.setMinWidth(1100);
        s.setMinHeight(700);
        s.getIcons().addAll(
                new Image(Main.class.getResourceAsStream("/img/ab256.png")),
                new Image(Main.class.getResourceAsStream("/img/ab48.png")),
                new Image(Main.class.getResourceAsStream("/img/ab32.png")),
                new Image(Main.class.getResourceAsStream("/img/ab16.png"))
        );
        s.show();
    }

    @Override
    public void stop() throws Exception {
        // Properties are saved before the connection closes and the pool shuts down; shutdown lets
        // running tasks finish but accepts no new ones.
        FileIO.storeProperties();
        ConnManager.getInstance().close();
        EXECUTOR_SERVICE.shutdown();
        super.stop();
    }

    private void refreshTitle() {
        // The title is ABSuite, the license TAG and the version; without the jpackage version
        // property, as when run outside a packaged build, it shows 0.0.0.
        STAGE.setTitle(
                "ABSuite " + MainModel.getInstance().getLicProperty().get().getTAG() + " "
                        + System.getProperty(Constants.PROP_VERSION, "0.0.0")
        );
    }

    public static void main(String[] args) {
        // Both temp locations are set before any file or database work, so Java and SQLite temp
        // files go under the app folder.
        System.setProperty("java.io.tmpdir", Constants.DIR_TMP);
        System.setProperty("org.sqlite.tmpdir", Constants.DIR_TMP);

        try {
            FileIO.touchDirs();
            DataIO.touchDB();
        } catch (IOException | SQLException ex) {
            JOptionPane.showMessageDialog(null, "Unable to initilize App files",
                    "App Initialization Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // Checked only after the directories exist; a second instance logs a warning and exits
        // with status 0, not an error code.
        if (Tools.isAlreadyRunning()) {
            AppLogger.getInstance().log("application already running", Main.class.getName(), Level.WARNING);
            System.exit(0);
        }

        launch();
    }
}
