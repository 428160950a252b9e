/*
 * Handles startup folders, the settings file and the blacklist file, all at paths taken from
 * Constants. loadProperties merges the settings file into the JVM system properties, where other
 * code reads and changes them, and storeProperties writes the abs-prefixed ones back. Errors are
 * logged rather than thrown, except in touchDirs.
 */
package com.valrinia.absuite.repo;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.util.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class FileIO {
    
    /**
     * createDirectories also makes missing parent folders and does nothing for folders that
     * already exist.
     */
    public static void touchDirs() throws IOException {
        Files.createDirectories(Paths.get(Constants.DIR_LOG));
        Files.createDirectories(Paths.get(Constants.DIR_TMP));
    }

    public static void loadProperties() {
        Properties p = new Properties();
        // A missing file leaves the Properties empty, so the putAll below adds nothing.
        if (new File(Constants.FILE_PROP).exists()) {
            try (FileInputStream fi = new FileInputStream(Constants.FILE_PROP)) {
                p.load(fi);
            } catch (IOException ex) {
                AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.WARNING);
            }
        }
        System.getProperties().putAll(p);
    }

    public static void storeProperties() {
        // Only system properties whose key starts with abs are written, so other JVM settings are
        // not saved.
        try (FileOutputStream fo = new FileOutputStream(Constants.FILE_PROP)) {
            Properties p = new Properties();
            System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("abs")).forEachOrdered(k -> {
                p.setProperty(k, System.getProperty(k));
            });
            p.store(fo, "");
        } catch (Exception ex) {
            AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.WARNING);
        }
    }

    /**
     * Returns the whole file text, or an empty string when the file is absent or cannot be read.
     */
    public static String loadBlackList() {
        File blackListFile = new File(Constants.FILE_BL);
        if (blackListFile.exists()) {
            try {
                return Files.readString(blackListFile.toPath());
            } catch (IOException ex) {
                AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.WARNING);
            }
        }
        return "";
    }

    public static boolean storeBlacklist(Set<String> blacklist) {
        StringBuilder text = new StringBuilder();
        blacklist.forEach(str -> text.append(str).append("\n"));
        try {
            // Entries are joined one per line in the set's iteration order and trim drops the
            // final newline; an empty set writes an empty file, replacing any earlier content.
            Files.writeString(new File(Constants.FILE_BL).toPath(), text.toString().trim(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException ex) {
            AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.SEVERE);
            return false;
        }
    }

    /**
     * Replaces target's content with text, returning false after logging if the write fails.
     */
    public static boolean writeTextFile(String text, File target) {
        try {
            Files.writeString(target.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException ex) {
            AppLogger.getInstance().log(ex.getMessage(), FileIO.class.getName(), Level.SEVERE);
            return false;
        }
    }

}
