/*
 * Keeps at most four serial-port connections in one shared list and routes their events to the
 * registered UI controller. connect starts a SerialConn on the executor and adds it to the list.
 * Each reader thread then calls onNewData for every raw chunk and onNewCount once it has buffered
 * a full report. onNewCount builds a Count, rejects duplicate or blacklisted serials, and under a
 * DEV license rejects a repeat of the previous count; otherwise it saves the count and hands it to
 * the UI on the FX thread. registerUICntl must run before any connection delivers data.
 */
package com.valrinia.absuite.model;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeConn;
import com.valrinia.absuite.contract.TypeUI;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.util.AlertManager;
import com.valrinia.absuite.util.AppLogger;
import com.valrinia.absuite.util.SoundBox;

import java.io.Closeable;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

public class ConnManager implements Closeable {
    private static final ConnManager sInstance = new ConnManager();
    /**
     * The synchronized wrapper lets reader threads and the FX thread share the list, but manual
     * iteration must hold its lock, as getConn does.
     */
    private final ObservableList<TypeConn> mConnList = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    /**
     * Every callback uses this controller, so it has to be registered before the first connect.
     */
    private TypeUI mTypeUI;

    public static ConnManager getInstance() { return sInstance; }

    private ConnManager() { }

    /**
     * A port already in the list, or a fifth port while four are open, only raises an alert;
     * otherwise the reader starts on the executor and is added to the list.
     */
    public void connect(String port, String user1, String user2) {
        if(isConnected(port)) {
            AlertManager.showAlert("Connection Error", "Already connected to " + port, Alert.AlertType.INFORMATION);
        } else if(mConnList.size() == 4) {
            AlertManager.showAlert("Connection Error", "Four connections maximum", Alert.AlertType.INFORMATION);
        } else {
            SerialConn conn = new SerialConn(port, user1, user2);
            Main.EXECUTOR_SERVICE.execute(conn);
            mConnList.add(conn);
        }
    }

    public void disconnect(TypeConn conn, String msg) {
        // Stops the reader loop and closes the port before the entry leaves the list.
        conn.disconnect();
        // A message marks the error path, which is called from a reader thread, so the removal and
        // the UI error notice are deferred to the FX thread.
        if(msg != null) { // in case of error
            AlertManager.showAlert("Exception", msg, Alert.AlertType.ERROR);
            Platform.runLater(() -> { mConnList.remove(conn); mTypeUI.onCountError(); });
        } else {
            mConnList.remove(conn);
        }
    }

    public void registerUICntl(TypeUI mTypeUI) { this.mTypeUI = mTypeUI; }

    /**
     * Runs on the reader thread for each chunk with no runLater, so the controller handles its own
     * threading.
     */
    public void onNewData(String data) { mTypeUI.onNewData(data); }

    /**
     * Runs synchronously on the reader thread; a port whose connection is no longer listed is
     * ignored.
     */
    public void onNewCount(String port) {
        TypeConn conn = getConn(port);
        if(conn == null) { return; }
        try {
            Count count = new Count(conn);
            // Blacklist & Duplicate detection
            MainModel m = MainModel.getInstance();
            boolean flag = false;
            String msg = "", title = "";
            // Scans serials in order and stops at the first problem; for serials A, B, A with B
            // blacklisted, the blacklist alert for B fires before the duplicate A is reached.
            Set<String> serials = new HashSet<>();
            for(String s : count.getSn()) {
                if(! serials.add(s)) {
                    flag = true;
                    msg = "Duplicated Serial Number:\n" + s;
                    title = "Duplicate Detected";
                    break;
                }
                if(m.isBlacklisted(s)) {
                    flag = true;
                    msg = "Blacklisted Serial Number:\n" + s;
                    title = "Blacklist Detected";
                    break;
                }
            }
            // A rejected count is neither saved nor sent to onNewCount.
            if(flag) {
                AlertManager.showAlert(title, msg, Alert.AlertType.INFORMATION);
                mTypeUI.onCountError();
                SoundBox.playSound(SoundBox.Sound.BLACKLIST);
                return;
            }
            // DEV only
            if(MainModel.getInstance().isLicDev()){
                // stageCount returns true only when this count's serials match the previous one,
                // and then the count is reported as equal and not saved.
                if(MainModel.getInstance().stageCount(count)) {
                    AlertManager.showAlert("Assert Count", "COUNTS ARE EQUAL !!", Alert.AlertType.INFORMATION);
                    mTypeUI.onCountError();
                    SoundBox.playSound(SoundBox.Sound.CONFIRM);
                    return;
                }
            }
            //Save
            DataIO.saveCount(count);
            Platform.runLater(() -> mTypeUI.onNewCount(count));
            SoundBox.playSound(SoundBox.Sound.MONEY_BELL);
        } catch (Exception e) {
            SoundBox.playSound(SoundBox.Sound.BLACKLIST);
            AlertManager.showAlert("Error", e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    private boolean isConnected(String port) { return mConnList.stream().anyMatch(conn -> conn.getmName().equals(port)); }

    public ObservableList<TypeConn> getmConnList() { return mConnList; }

    /**
     * Holds the list lock while iterating; returns null when no connection has this name.
     */
    private TypeConn getConn(String port) throws ConcurrentModificationException {
        synchronized (mConnList) {
            for (var conn : mConnList) {
                if (conn.getmName().equals(port)) { return conn; }
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        AppLogger.getInstance().log("closing connections ...", this.getClass().getName(), Level.INFO);
        // Each connection is closed, but the entries stay in the list.
        mConnList.forEach(TypeConn::disconnect);
    }
}
