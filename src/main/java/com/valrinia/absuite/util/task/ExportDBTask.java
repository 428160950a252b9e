/*
 * Writes a database backup to the chosen file through DataIO as a background task that yields no
 * value.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.repo.DataIO;

import java.io.File;

import javafx.concurrent.Task;

public class ExportDBTask extends Task<Void> {

    private final File TARGET;

    public ExportDBTask(File target) {
        TARGET = target;
    }

    @Override
    protected Void call() throws Exception {
        DataIO.backupDB(TARGET);
        return null;
    }
}
