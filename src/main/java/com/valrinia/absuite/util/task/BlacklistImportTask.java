/*
 * Reads a small text file of serials separated by commas or newlines and turns them into a
 * duplicate-free uppercase set. It saves the set through FileIO and then hands the same set to the
 * shared MainModel. On a missing or oversized file it records a short reason in mess before
 * failing.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.FileIO;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javafx.concurrent.Task;

public class BlacklistImportTask extends Task<Boolean> {

    private final File file;
    /**
     * Reason text for a failed run; it stays at the default when the failure comes from reading or
     * storing rather than from the two checks below.
     */
    private String mess = "ERROR";

    public BlacklistImportTask(File file) {
        this.file = file;
    }

    @Override
    protected Boolean call() throws Exception {
        if (file == null || !file.exists()) {
            setMess("NOT SUCH FILE");
            throw new Exception();
        }

        if (file.length() > 5000) {
            setMess("FILE TOO BIG");
            throw new Exception();
        }

        // Example: "ab, cd\r\nAB" becomes AB, CD and AB; the per-item trim below strips the spaces
        // and carriage returns, and the set keeps one AB.
        String[] list = Files.readString(file.toPath()).trim().toUpperCase().split("[,\n]");

        //use hashset to avoid duplicates
        Set<String> newBlacklist = new HashSet<>();
        for (String lot : list) {
            lot = lot.trim();
            if (!lot.isEmpty())
                newBlacklist.add(lot);
        }

        FileIO.storeBlacklist(newBlacklist);
        MainModel.getInstance().reloadBlacklist(newBlacklist);
        return true;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }
}
