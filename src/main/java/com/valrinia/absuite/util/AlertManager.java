/*
 * Wraps JavaFX alerts, file choosers and FXML-loaded dialogs, each owned by Main.STAGE so they
 * open over the main window. Only showAlert moves itself onto the FX application thread; the
 * others block in showAndWait or a chooser and so must already run there. The two file dialogs
 * share a remembered folder kept in the system property named by Constants.PROP_CHOOSER.
 * showEditCount reports whether the user applied a new note, which it writes into the given Count.
 */
package com.valrinia.absuite.util;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.face.CntlDialogEdit;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.FileChooser;

public class AlertManager {
    
    public static void showAlert(String title, String message, Alert.AlertType type) {
        // Called from another thread, the request is queued with runLater and this method runs
        // again on the FX thread, so the caller does not wait for the dialog.
        if(Platform.isFxApplicationThread()) {
            Alert a =  new Alert(type);
            a.initOwner(Main.STAGE);
            a.setTitle(title);
            a.setHeaderText(message);
            a.setGraphic(null);
            a.showAndWait();
        } else {
            Platform.runLater(()-> showAlert(title, message, type));
        }
    }
    
    public static boolean showConfAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(content);
        alert.initOwner(Main.STAGE);
        Optional<ButtonType> result = alert.showAndWait();
        // Only the OK button counts as consent; closing the dialog gives an empty result and
        // returns false.
        return result.isPresent() && result.get() == ButtonType.OK;
    }
    
    public static File saveFileDialog(String title, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // Suggests the current time in milliseconds followed by the extension, such as a
        // millisecond count plus ".csv".
        chooser.setInitialFileName(System.currentTimeMillis() + extension);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title, "*" + extension));
        // Starts in the last folder used, falling back to user.home; a folder that no longer
        // exists is skipped so the chooser picks its own start.
        File chooserDir = new File(System.getProperty(Constants.PROP_CHOOSER, System.getProperty("user.home")));
        if (chooserDir.exists()) {
            chooser.setInitialDirectory(chooserDir);
        }
        File file = chooser.showSaveDialog(Main.STAGE);
        if (file != null) {
            // Remembers the chosen file's folder for the next dialog; a cancelled dialog returns
            // null and leaves the setting unchanged.
            System.setProperty(Constants.PROP_CHOOSER, file.getParentFile().getAbsolutePath());
        }
        return file;
    }
    
    public static File selectFileDialog(String title, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title, "*" + extension));
        File chooserDir = new File(System.getProperty(Constants.PROP_CHOOSER, System.getProperty("user.home")));
        if (chooserDir.exists()) {
            chooser.setInitialDirectory(chooserDir);
        }
        File file = chooser.showOpenDialog(Main.STAGE);
        if (file != null) {
            System.setProperty(Constants.PROP_CHOOSER, file.getParentFile().getAbsolutePath());
        }
        return file;
    }
    
    public static void showConnDialog() {
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initOwner(Main.STAGE);
        alert.setTitle("Connect");
        try {
            // An IOException while loading is only logged, and no dialog appears.
            DialogPane dp = FXMLLoader.load(AlertManager.class.getResource("/fxml/DialogConn.fxml"));
            alert.setDialogPane(dp);
            alert.showAndWait();
        } catch (IOException ex) {
              AppLogger.getInstance().log("loading dialog conn", AlertManager.class.getName(), Level.SEVERE);
        }
    }
    
    public static boolean showEditCount(Count c) {
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initOwner(Main.STAGE);
        alert.setTitle("Edit Comment");
        FXMLLoader fl = new FXMLLoader(AlertManager.class.getResource("/fxml/DialogEdit.fxml"));
        try {
            DialogPane dp = fl.load();
            alert.setDialogPane(dp);
            CntlDialogEdit controller = fl.getController();
            // The controller gets the count's id and current note before the dialog blocks.
            controller.setId(c.getId());
            controller.setNote(c.getNote());
            Optional<ButtonType> result = alert.showAndWait();
            // Only APPLY copies the edited note into c; the change stays in memory, and storing
            // it, for example with DataIO.updateCount, is up to the caller.
            if(result.isPresent() && result.get() == ButtonType.APPLY) {
                c.setNote(controller.getNote());
                return true;
            }
            return false;
        } catch (IOException ex) {
            AppLogger.getInstance().log("loading dialog edit", AlertManager.class.getName(), Level.SEVERE);
        }
        return false;
    }
    
}
