/*
 * Handles the license view. The trial link and the activate button both run a LicenseGetTask on
 * the shared executor, and the support link opens an external page. A trial request sends an empty
 * key, while activation first needs a key of five hyphen-separated groups of five word characters.
 * The clicked control is disabled while the task runs, and each outcome handler clears the
 * feedback, calls runningDown and unbinds.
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class CntlLicense implements Initializable {

    @FXML
    private Hyperlink vLinkTrial;
    @FXML
    private TextField vFieldLic;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // The license is read once at load, so a later license change doesn't update the link.
        vLinkTrial.setDisable(MainModel.getInstance().getLicProperty().get().equals(TypeLic.FREE));
    }

    @FXML
    private void itemPressed(MouseEvent ev) {
        ev.consume();

        Node node = (Node) ev.getSource();

        switch (node.getId()) {
            case "l_trial" ->
                getLicense(true, node);
            case "b_act" ->
                getLicense(false, node);
            case "l_support" ->
                Main.HOST_SERVICES.showDocument("https://support.example/pages/customer-service");
        }

    }

    private void getLicense(boolean trial, Node node) {
        Task task;

        if (trial) {
            task = new LicenseGetTask(trial, "");
        } else {
            String key = vFieldLic.getText().trim();
            if (key.matches("(\\w{5}-){4}\\w{5}")) {
                task = new LicenseGetTask(trial, key);
            } else {
                AlertManager.showAlert("Error", "Enter a valid license key", Alert.AlertType.ERROR);
                return;
            }
        }

        node.disableProperty().bind(task.runningProperty());

        // Failure shows the task exception's message. Success leaves the key field as typed, while
        // the help view clears it.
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

            node.disableProperty().unbind();
        });
        // Feedback and runningUp are set only after validation has passed, so an invalid key
        // returns without changing the status.
        MainCntl.searchFeedback("request sent");
        MainCntl.runningUp();
        Main.EXECUTOR_SERVICE.execute(task);
    }
}
