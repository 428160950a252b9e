/*
 * Fetches the counts matching a query string through DataIO on a background thread and returns
 * them as the task value.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.repo.DataIO;

import java.util.List;

import javafx.concurrent.Task;

public class SearchTask extends Task<List<Count>> {

    private final String QUERY;

    public SearchTask(String query) {
        QUERY = query;
    }

    @Override
    protected List<Count> call() {
        return DataIO.getCounts(QUERY);
    }

}
