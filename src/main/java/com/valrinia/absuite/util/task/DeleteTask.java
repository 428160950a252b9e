/*
 * Deletes the given counts through DataIO on a background task that yields null; failures surface
 * as the task's exception.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.repo.DataIO;

import java.util.List;

import javafx.concurrent.Task;

public class DeleteTask extends Task<Void> {

    private final List<Count> COUNTS;

    public DeleteTask(List<Count> items) {
        COUNTS = items;
    }

    @Override
    protected Void call() throws Exception {
        DataIO.deleteCounts(COUNTS);
        return null;
    }
}
