/*
 * Imports the database from the chosen file through DataIO as a background task that yields no
 * value.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.repo.DataIO;

import java.io.File;

import javafx.concurrent.Task;

public class ImportDBTask extends Task<Void> {

    private final File TARGET;

    public ImportDBTask(File target) {
        TARGET = target;
    }

    @Override
    protected Void call() throws Exception {
        DataIO.importDB(TARGET);
        return null;
    }
}
