/*
 * Keeps one eagerly built instance that sends messages to a java.util.logging logger writing
 * rotating files in Constants.DIR_LOG.
 */
package com.valrinia.absuite.util;

import com.valrinia.absuite.contract.Constants;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AppLogger {

    private final static Logger LOGGER = Logger.getLogger(AppLogger.class.getName());

    private final static AppLogger LOGGER_INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return LOGGER_INSTANCE;
    }

    private AppLogger() {
        try {
            // This block configures the logger with handler and formatter
            FileHandler fileHandler = new FileHandler(Constants.DIR_LOG + "/err%g.log", 4 * 1024 * 1024, 8, true);
            fileHandler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(fileHandler);
            // With the LOGGER environment variable set, records also reach the console at the
            // default level; otherwise only WARNING and above are kept, so INFO messages such as
            // those from log(String) are dropped.
            if (System.getenv("LOGGER") != null) {
                System.out.println("@dev: logger set for development");
            } else {
                LOGGER.setUseParentHandlers(false);
                LOGGER.setLevel(Level.WARNING);
            }
        } catch (SecurityException | IOException e) {
            Logger.getLogger(AppLogger.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    public void log(String text) {
        LOGGER.log(Level.INFO, text);
    }

    public void logError(String text) {
        LOGGER.log(Level.SEVERE, text);
    }
    
    public void log(String text, String className, Level severity) {
        // Records className as the source class with an empty method name.
        LOGGER.logp(severity, className, "", text);
    }
}
