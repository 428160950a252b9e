/*
 * Controls the note editor dialog. The character label follows the text length, text past 512
 * characters is cut back, and Apply stays disabled while the text equals the note given to
 * setNote.
 */
package com.valrinia.absuite.face;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

public class CntlDialogEdit implements Initializable {

    @FXML
    private DialogPane vCountPane;
    @FXML
    private Label vLabelId, vLabelChars;
    @FXML
    private TextArea vAreaNote;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vLabelChars.textProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format("Note [%03d/512]", vAreaNote.getLength()), vAreaNote.lengthProperty()
                )
        );
        vAreaNote.lengthProperty().addListener(change -> {
            // Truncating inside the length listener fires it once more, but that pass sees exactly
            // 512 and stops.
            if (vAreaNote.getLength() > 512) {
                vAreaNote.setText(vAreaNote.getText().substring(0, 512));
            }
        });
    }

    public void setId(String id) {
        vLabelId.setText("Id: " + id);
    }

    /**
     * The dialog pane must already have an Apply button, since lookupButton's result is cast and
     * bound at once.
     */
    public void setNote(String note) {
        ((Button) vCountPane.lookupButton(ButtonType.APPLY)).disableProperty().bind(Bindings.equal(vAreaNote.textProperty(), note));
        vAreaNote.setText(note);
    }

    /**
     * Runs of whitespace, newlines included, collapse to one space, so two lines "a" and " b" come
     * back as "a b".
     */
    public String getNote() {
        return vAreaNote.getText().replaceAll("\\s+", " ");
    }
}
