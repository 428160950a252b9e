/*
 * Backs the connection dialog. It lists serial ports that pass a filter for the operating system,
 * lets the user pick a port, a baud rate and two users, and sends connect and disconnect requests
 * to the shared ConnManager. The connection list is ConnManager's own observable list, so it
 * updates without a refresh here. The baud choice lives in a system property: it is read once at
 * start and rewritten on every change.
 */
package com.valrinia.absuite.face;

import com.fazecast.jSerialComm.SerialPort;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeBaud;
import com.valrinia.absuite.contract.TypeConn;
import com.valrinia.absuite.contract.TypeOS;
import com.valrinia.absuite.model.ConnManager;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.util.Strings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

public class CntlDialogConn implements Initializable {

    @FXML
    private Label vLabelRefresh;
    @FXML
    private SVGPath vPathRefresh;
    @FXML
    private ComboBox<String> vBoxPort;
    @FXML
    private ComboBox<TypeBaud> vBoxBaud;
    @FXML
    private ComboBox<String> mUser1, mUser2;

    @FXML
    private ListView<TypeConn> vListConn;
    @FXML
    private Button vBtConn, vBtDisConn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initPortBox();

        vListConn.setItems(ConnManager.getInstance().getmConnList());

        // Connect is enabled only once a port is selected, and disconnect only while a list entry
        // is selected, so the click handler below can use those values directly.
        vBtConn.disableProperty().bind(vBoxPort.valueProperty().isNull());
        vBtDisConn.disableProperty().bind(vListConn.getSelectionModel().selectedItemProperty().isNull());

        //init baudrate
        vBoxBaud.getItems().addAll(TypeBaud.values());
        // The stored property must be the exact name of a TypeBaud constant, because valueOf
        // throws on any other string; the listener writes back the selected constant's name.
        vBoxBaud.getSelectionModel().select(TypeBaud.valueOf(System.getProperty(Constants.PROP_BAUD, "DEFAULT")));
        vBoxBaud.getSelectionModel().selectedItemProperty()
                .addListener(change -> System.setProperty(Constants.PROP_BAUD, vBoxBaud.getSelectionModel().getSelectedItem().name()));

        // Both user boxes share one model list, so a user added there appears in each.
        mUser1.setItems(MainModel.getInstance().getUsers());
        mUser2.setItems(MainModel.getInstance().getUsers());
    }

    @FXML
    private void itemPressed(MouseEvent ev) {
        ev.consume();

        Node node = (Node) ev.getSource();

        switch (node.getId()) {

            case "lab_refresh" -> {
                animateRefreshIcon();
                // Clearing first keeps ports from being listed twice, because initPortBox only
                // appends.
                vBoxPort.getItems().clear();
                initPortBox();
            }
            case "bt_conn" ->
                ConnManager.getInstance().connect(vBoxPort.getValue(),
                        Strings.capitalizeFully(mUser1.getValue(), 32),
                        Strings.capitalizeFully(mUser2.getValue(), 32));
            case "bt_disconn" -> {
                TypeConn conn = vListConn.getSelectionModel().getSelectedItem();
                if (conn != null) {
                    ConnManager.getInstance().disconnect(conn, null);
                }
            }
        }
    }

    private void initPortBox() {
        // On Windows only ports whose descriptive name contains CH340 are offered; elsewhere the
        // name must contain both Serial and Dial. The system port name is the value later passed
        // to connect.
        if (Constants.TYPE_OS.equals(TypeOS.Windows)) {
            for (SerialPort port : SerialPort.getCommPorts()) {
                if (port.getDescriptivePortName().contains("CH340")) {
                    vBoxPort.getItems().add(port.getSystemPortName());
                }
            }
        } else {
            for (SerialPort port : SerialPort.getCommPorts()) {
                if (port.getDescriptivePortName().contains("Serial") && port.getDescriptivePortName().contains("Dial")) {
                    vBoxPort.getItems().add(port.getSystemPortName());
                }
            }
        }

        // The first match is preselected, which also enables connect; with no match the box stays
        // empty and connect stays disabled.
        if (!vBoxPort.getItems().isEmpty()) {
            vBoxPort.getSelectionModel().select(0);
        }
    }

    private void animateRefreshIcon() {
        vLabelRefresh.requestFocus();
        // The port box stays disabled until the 128 ms spin ends. The finish handler resets the
        // rotation to 0 so the next refresh again turns the icon from 0 to 360.
        vBoxPort.setDisable(true);

        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);

        KeyValue keyValue = new KeyValue(vPathRefresh.rotateProperty(), 360);
        KeyFrame keyFrame = new KeyFrame(Duration.millis(128), keyValue);

        timeline.getKeyFrames().add(keyFrame);

        timeline.play();
        timeline.setOnFinished(ev -> {
            vPathRefresh.setRotate(0);
            vBoxPort.setDisable(false);
        });
    }

}
