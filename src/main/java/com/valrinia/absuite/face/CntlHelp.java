/*
 * Handles the help view. Links open external pages through the host services, and the activate
 * button checks a license key and then runs a LicenseGetTask on the shared executor. A key is
 * refused before any request in three cases: a developer license is active, the key isn't five
 * hyphen-separated groups of five word characters, or a Pro license is active and the key doesn't
 * end in ABDEV.
 */
package com.valrinia.absuite.face;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.MainCntl;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.util.AlertManager;
import com.valrinia.absuite.util.task.LicenseGetTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class CntlHelp implements Initializable {
    
    @FXML
    private TextField vFieldLic;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @FXML
    private void itemPressed(MouseEvent ev) {
        ev.consume();
        
        Node node = (Node) ev.getSource();
        
        switch (node.getId()) {
            
            case "bt_activate" ->
                getLicense(node);
            case "link_guide" ->
                Main.HOST_SERVICES.showDocument("https://guide.example/uguide/");
            case "link_support" ->
                Main.HOST_SERVICES.showDocument("https://support.example/pages/customer-service");
        }
    }
    
    private void getLicense(Node node) {
        String key = vFieldLic.getText().trim();
        
        TypeLic license = MainModel.getInstance().getLicProperty().get();
        
        if (license.equals(TypeLic.DEV)) {
            AlertManager.showAlert("License", "A Developer license is already active", Alert.AlertType.INFORMATION);
            vFieldLic.clear();
            return;
        }
        
        // For example, ABCDE-12345-FGHIJ-67890-KLMNO matches; underscores also count as word
        // characters.
        if (!key.matches("(\\w{5}-){4}\\w{5}")) {
            AlertManager.showAlert("Error", "Enter a valid license key", Alert.AlertType.ERROR);
            return;
        }
        
        // While Pro is active, only a key ending in ABDEV gets past this check.
        if (license.equals(TypeLic.PRO) && !key.endsWith("ABDEV")) {
            AlertManager.showAlert("License", "A Pro license is already active", Alert.AlertType.INFORMATION);
            vFieldLic.clear();
            return;
        }
        
        Task task = new LicenseGetTask(false, key);
        
        // The button re-enables by itself once the task stops running; both handlers then unbind
        // so the button no longer follows a finished task.
        node.disableProperty().bind(task.runningProperty());
        
        task.setOnFailed(ev -> {
            ev.consume();
            MainCntl.searchFeedback("");
            MainCntl.runningDown();
            
            AlertManager.showAlert("Error", task.getException().getMessage(), Alert.AlertType.ERROR);
            
            node.disableProperty().unbind();
        });
        task.setOnSucceeded(ev -> {
            ev.consume();
            MainCntl.searchFeedback("");
            MainCntl.runningDown();
            
            vFieldLic.clear();
            node.disableProperty().unbind();
        });
        // runningUp is matched by runningDown in the success and failure handlers, which are
        // attached before the task is submitted.
        MainCntl.searchFeedback("request sent");
        MainCntl.runningUp();
        Main.EXECUTOR_SERVICE.execute(task);
    }
}
