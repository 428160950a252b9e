/*
 * Reads one serial port on an executor thread for ConnManager. run opens the port at the
 * configured baud with 8 data bits, one stop bit and no parity, then loops over reads of up to 256
 * bytes. Each chunk is forwarded as raw data and appended to the inherited buffer. Once the buffer
 * looks like a complete report, the count is processed and the buffer is cleared. disconnect
 * clears the running flag and closes the port, and the read failure that follows is ignored.
 */
package com.valrinia.absuite.model;

import com.fazecast.jSerialComm.SerialPort;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeBaud;
import com.valrinia.absuite.contract.TypeConn;
import com.valrinia.absuite.util.AppLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public class SerialConn extends TypeConn {
    static final int DATA_BITS = 8;
    static final int STOP_BIT = SerialPort.ONE_STOP_BIT;
    static final int PARITY = SerialPort.NO_PARITY;
    final int BAUD;
    private final ConnManager mConnManager;
    /**
     * Cleared by disconnect from another thread to end the read loop.
     */
    private boolean mRunning;
    SerialPort mPort;

    public SerialConn(String name, String user1, String user2) {
        super(name, user1, user2);
        mPort = SerialPort.getCommPort(name);
        mConnManager = ConnManager.getInstance();
        mRunning = true;
        // The property must name a TypeBaud constant, defaulting to DEFAULT; an unknown name makes
        // valueOf throw in the constructor, which runs on connect's calling thread.
        BAUD = TypeBaud.valueOf(System.getProperty(Constants.PROP_BAUD, "DEFAULT")).getBaud();
    }

    @Override
    public void run() {
        mPort.setComPortParameters(BAUD, DATA_BITS, STOP_BIT, PARITY);
        mPort.openPort();
        // Semi-blocking with a zero timeout: each read waits until at least one byte arrives.
        mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // The open result is checked through isOpen; on failure, disconnect with a message alerts
        // the user and removes this connection.
        if (! mPort.isOpen()) {
            mConnManager.disconnect(this, "Port " + this.getmName() + " is being\nused by another App"); return;
        }
        try {
            int num;
            while (mRunning) {
                byte[] buffer = new byte[256];
                num = mPort.readBytes(buffer, buffer.length);
                if (num < 0) { throw new IOException("Connection closed " + this.getmName()); }
                String data = new String(buffer, 0, num, StandardCharsets.UTF_8);
                mConnManager.onNewData(data);
                StringBuilder sb = super.getmData();
                sb.append(data);
                // A report is complete when the chunk ends in a newline, the buffer exceeds 140
                // characters, and its last 32 characters contain "TOTAL PIECES:". The buffer is
                // cleared only after onNewCount returns, so the count is processed first.
                if (data.endsWith("\n") && sb.length() > 140 && sb.substring(sb.length() - 32).contains("TOTAL PIECES:")) {
                    mConnManager.onNewCount(this.getmName());
                    sb.delete(0, sb.length());
                }
            }
        } catch (IOException ex) {
            // Once disconnect has cleared the flag, the failure caused by closing the port is
            // expected and not reported.
            if(! mRunning) { return; }
            AppLogger.getInstance().log(ex.getMessage(), getClass().getName(), Level.SEVERE);
            mConnManager.disconnect(this, ex.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // The flag is cleared before the port closes, so the loop and catch already see the
        // shutdown.
        mRunning = false;
        if (mPort != null && mPort.isOpen()) {
            mPort.closePort();
        }
    }
}
