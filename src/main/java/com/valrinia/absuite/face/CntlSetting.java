/*
 * Backs the settings view. It keeps the ABS id, the paper size and the CSV export flags in system
 * properties, shows and edits the blacklist, and exports or imports the database. Each control is
 * loaded from its property in initialize and writes back on change; the CSV columns are stored as
 * one integer bitmask that checkBoxPressed and initCSVBoxes share. Database export and import run
 * as tasks on the shared executor, with the link disabled and runningUp in effect until the task
 * finishes.
 */
package com.valrinia.absuite.face;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.MainCntl;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeCheckbox;
import com.valrinia.absuite.contract.TypePaper;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.FileIO;
import com.valrinia.absuite.util.AlertManager;
import com.valrinia.absuite.util.task.BlacklistImportTask;
import com.valrinia.absuite.util.task.ExportDBTask;
import com.valrinia.absuite.util.task.ImportDBTask;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

public class CntlSetting implements Initializable {

    @FXML
    private Label vLableBl;
    @FXML
    private TextArea vAreaBL;
    @FXML
    private TextField vFieldABSId;
    @FXML
    private ComboBox<TypePaper> vBoxPaper;

    @FXML
    private Hyperlink vLinkExport, vLinkImport;
    @FXML
    private CheckBox vCBCountId, vCBABSId, vCBHWId, vCBTeller, vCBNote, vCBSN, vCBVP;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vFieldABSId.setText(System.getProperty(Constants.PROP_ABS_ID, ""));
        // Only the first 32 characters go into the property, though the field may show more. For
        // example, a 40-character entry stores characters 0 to 31.
        vFieldABSId.textProperty().addListener(change -> System.setProperty(Constants.PROP_ABS_ID,
                vFieldABSId.getLength() > 32 ? vFieldABSId.getText().substring(0, 32) : vFieldABSId.getText()));

        //init papersize
        vBoxPaper.getItems().addAll(TypePaper.values());
        // The stored paper name must match a TypePaper constant, or valueOf throws; LETTER is used
        // when the property is absent.
        vBoxPaper.getSelectionModel().select(TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")));
        vBoxPaper.getSelectionModel().selectedItemProperty()
                .addListener(change -> System.setProperty(Constants.PROP_PAPER, vBoxPaper.getSelectionModel().getSelectedItem().name()));

        initBlacklist();

        initCSVBoxes();
    }

    @FXML
    private void itemPressed(MouseEvent ev) {
        ev.consume();

        Node node = (Node) ev.getSource();

        switch (node.getId()) {

            case "link_export" ->
                exportDB();
            case "link_import" ->
                importDB();
        }
    }

    @FXML
    private void checkBoxPressed(ActionEvent ev) {
        ev.consume();

        CheckBox box = (CheckBox) ev.getSource();
        // Each checkbox id must be the exact name of a TypeCheckbox constant, such as cb_countid,
        // because valueOf finds the bit from it.
        TypeCheckbox type = TypeCheckbox.valueOf(box.getId());

        // The property holds a decimal integer; with no property set, every flag starts at 0.
        int flags = Integer.parseInt(System.getProperty(Constants.PROP_CSV_EXPORT, "0"));

        // Selecting ORs the mask in and clearing ANDs with its complement, leaving the other bits
        // alone. With flags 5 and mask 2, selecting gives 7; with flags 5 and mask 4, clearing
        // gives 1.
        System.setProperty(Constants.PROP_CSV_EXPORT, "" + (box.isSelected() ? (flags | type.getMask()) : (flags & ~type.getMask())));
    }

    /**
     * Refreshes the text and count from the model, both at start and after a successful import.
     */
    private void reloadBlacklist() {
        vAreaBL.setText(MainModel.getInstance().getBlacklistString());
        vLableBl.setText("Blacklist: " + MainModel.getInstance().getBlacklistSize());
    }

    private void initBlacklist() {
        reloadBlacklist();

        MenuItem del = new MenuItem("delete"), export = new MenuItem("export list csv");
        del.setOnAction(ev -> deleteBLItems());

        export.setOnAction(ev -> exportCSVPressed());
        vAreaBL.setContextMenu(new ContextMenu(del, export));

        // The Delete key and the context menu item both go through the same confirmed delete.
        vAreaBL.setOnKeyReleased(ev -> {
            if (ev.getCode() == KeyCode.DELETE) {
                ev.consume();

                deleteBLItems();
            }
        });

        vAreaBL.setOnDragOver(ev -> {
            // Only file drags that come from outside the area are accepted, and only as a copy.
            if (ev.getGestureSource() != vAreaBL && ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY);
            }
            ev.consume();
        });

        vAreaBL.setOnDragDropped(ev -> {
            ev.consume();

            Dragboard dragboard = ev.getDragboard();
            if (dragboard.hasFiles()) {
                // Only the first dropped file is imported; any others are ignored.
                BlacklistImportTask task = new BlacklistImportTask(dragboard.getFiles().get(0));

                task.setOnSucceeded(workerStateEvent -> {
                    reloadBlacklist();
                    AlertManager.showAlert("Sucess", "IMPORT SUCCESSFUL", Alert.AlertType.INFORMATION);
                });

                task.setOnFailed(workerStateEvent -> {
                    AlertManager.showAlert("Error", task.getMess(), Alert.AlertType.ERROR);
                });

                Main.EXECUTOR_SERVICE.execute(task);
                // The drop is marked complete as soon as the import is submitted, before it
                // finishes; the task handlers report success or failure later.
                ev.setDropCompleted(true);
            }
        });
    }

    private void initCSVBoxes() {
        // A box is checked when its bit is set in the stored mask: a stored 5 and a mask of 4 give
        // 4, which is above 0.
        int prop = Integer.parseInt(System.getProperty(Constants.PROP_CSV_EXPORT, "0"));

        vCBCountId.setSelected((prop & TypeCheckbox.cb_countid.getMask()) > 0);
        vCBABSId.setSelected((prop & TypeCheckbox.cb_absid.getMask()) > 0);
        vCBHWId.setSelected((prop & TypeCheckbox.cb_hwid.getMask()) > 0);
        vCBTeller.setSelected((prop & TypeCheckbox.cb_teller.getMask()) > 0);

        vCBNote.setSelected((prop & TypeCheckbox.cb_note.getMask()) > 0);
        vCBSN.setSelected((prop & TypeCheckbox.cb_sn.getMask()) > 0);
        vCBVP.setSelected((prop & TypeCheckbox.cb_vp.getMask()) > 0);
    }

    private void deleteBLItems() {
        // The whole blacklist is cleared, not just a selection, and only when the area has text
        // and the user confirms. The empty set is written to file before the model is reloaded
        // with it.
        if (vAreaBL.getLength() > 0 && AlertManager.showConfAlert("Clear Blacklist", "Delete Blacklist ??")) {
            Set<String> emptyBl = new HashSet<>();
            FileIO.storeBlacklist(emptyBl);
            MainModel.getInstance().reloadBlacklist(emptyBl);
            vAreaBL.clear();
            vLableBl.setText("Blacklist: 0 items");
        }
    }

    private void exportCSVPressed() {
        // An empty area returns before any save dialog opens; a cancelled dialog gives null, and
        // nothing is written.
        if (vAreaBL.getLength() < 1) {
            return;
        }
        File file = AlertManager.saveFileDialog("CSV file", ".csv");
        if (file != null) {
            FileIO.writeTextFile(vAreaBL.getText(), file);
        }
    }

    private void exportDB() {
        File file = AlertManager.saveFileDialog("Export SQLite", ".db");
        if (file != null) {
            ExportDBTask exportDBTask = new ExportDBTask(file);
            exportDBTask.setOnSucceeded(ev -> {
                vLinkExport.disableProperty().unbind();
                MainCntl.runningDown();
                AlertManager.showAlert("Success", "Database successfuly exported", Alert.AlertType.INFORMATION);
            });
            exportDBTask.setOnFailed(ev -> {
                vLinkExport.disableProperty().unbind();
                MainCntl.runningDown();
                AlertManager.showAlert("Error", exportDBTask.getException().getMessage(), Alert.AlertType.ERROR);
            });
            // Both handlers are attached before submission, so on success or failure the link
            // re-enables and runningDown is called.
            vLinkExport.disableProperty().bind(exportDBTask.runningProperty());
            MainCntl.runningUp();
            Main.EXECUTOR_SERVICE.submit(exportDBTask);
        }
    }

    private void importDB() {
        File file = AlertManager.selectFileDialog("Import SQLite", ".db");
        if (file != null) {
            ImportDBTask importTask = new ImportDBTask(file);
            importTask.setOnSucceeded(workerStateEvent -> {
                vLinkImport.disableProperty().unbind();
                MainCntl.runningDown();
                AlertManager.showAlert("Success", "Database successfuly imported", Alert.AlertType.INFORMATION);
            });
            importTask.setOnFailed(workerStateEvent -> {
                vLinkImport.disableProperty().unbind();
                MainCntl.runningDown();
                AlertManager.showAlert("Error", importTask.getException().getMessage(), Alert.AlertType.ERROR);
            });
            Main.EXECUTOR_SERVICE.submit(importTask);
            vLinkImport.disableProperty().bind(importTask.runningProperty());
            MainCntl.runningUp();
        }
    }
}
