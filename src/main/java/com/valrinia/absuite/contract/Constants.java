/*
 * Holds the fixed paths, addresses, property keys, view names and icon data shared across the app.
 * Every file path is built under DIR_ROOT, the OS-specific root joined with a fixed folder name.
 * Static fields initialise in the order written, so TYPE_OS must stay above DIR_ROOT and
 * URL_UPDATE_FILE, which call it; moved below them, it would still be null and throw.
 */
package com.valrinia.absuite.contract;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class Constants {

    private static final String NAME_DIR = "/ABSuite_nbfkk1qjcwx9g";
    public static final String LIC_VERSION = "1";

    public static final TypeOS TYPE_OS = getTypeOS();
    /**
     * Captured once when the class loads, so it holds the zone offset of that moment and is not
     * updated later.
     */
    public static ZoneOffset OFFSET = ZoneId.systemDefault().getRules().getOffset(Instant.now());
    public static final String DIR_ROOT = TYPE_OS.getDirRoot() + NAME_DIR;
    public static final String DIR_LOG = DIR_ROOT + "/logs";
    public static final String DIR_TMP = DIR_ROOT + "/tmp";
    public static final String FILE_PROP = DIR_ROOT + "/abs.properties";
    public static final String FILE_BL = DIR_ROOT + "/blacklist.txt";
    public static final String FILE_INSTANCE_RUNNING = DIR_TMP + "/ABSuite-running.lck";

    /**
     * SQLite database file inside DIR_ROOT.
     */
    public static final String URL_COUNTS = "jdbc:sqlite:" + DIR_ROOT + "/counts.db";
    public static final String URL_LIC = "https://vendor.example/license";
    /**
     * Windows gets its own update properties file; macOS and unknown systems share the other.
     */
    public static final String URL_UPDATE_FILE = TYPE_OS.equals(TypeOS.Windows)
            ? "https://vendor.example/absuite/absuite-win.properties"
            : "https://vendor.example/absuite/absuite.properties";
    public static final String URL_ABSUITE = "https://vendor.example/absuite";

    // Property keys
    public static final String PROP_VERSION = "jpackage.app-version";
    public static final String PROP_LOGGER = "app.logger";
    public static final String PROP_ABS_ID = "abs.abs_id";
    public static final String PROP_BELL = "abs.bell";
    public static final String PROP_BAUD = "abs.baud";
    public static final String PROP_CHOOSER = "abs.chooser";
    public static final String PROP_PAPER = "abs.paper";
    public static final String PROP_LIC = "abs.lic";
    public static final String PROP_CSV_EXPORT = "abs.csv";

    // FXML views
    public static final String VIEW_COUNT = "Count.fxml";
    /**
     * These file names are resolved under /fxml/ by MainCntl.setView, which also uses them as
     * cache keys.
     */
    public static final String VIEW_LIC = "License.fxml";
    public static final String VIEW_HELP = "Help.fxml";
    public static final String VIEW_SETTING = "Setting.fxml";

    // Bell icon SVG paths
    public static final String BELL = "M21,19V20H3V19L5,17V11C5,7.9 7.03,5.17 10,4.29C10,4.19 10,4.1 10,4A2,2 0 0,1 12,2A2,2 0 0,1 14,4C14,4.1 14,4.19 14,4.29C16.97,5.17 19,7.9 19,11V17L21,19M14,21A2,2 0 0,1 12,23A2,2 0 0,1 10,21";
    /**
     * BELL_OFF and the BELL path above are SVG path data for the bell icon's off and on states,
     * swapped on vPathBell by MainCntl.
     */
    public static final String BELL_OFF = "M20.84,22.73L18.11,20H3V19L5,17V11C5,9.86 5.29,8.73 5.83,7.72L1.11,3L2.39,1.73L22.11,21.46L20.84,22.73M19,15.8V11C19,7.9 16.97,5.17 14,4.29C14,4.19 14,4.1 14,4A2,2 0 0,0 12,2A2,2 0 0,0 10,4C10,4.1 10,4.19 10,4.29C9.39,4.47 8.8,4.74 8.26,5.09L19,15.8M12,23A2,2 0 0,0 14,21H10A2,2 0 0,0 12,23Z";

    /**
     * Prefix match on the lowercased os.name; Linux or any other system, and a missing property,
     * give Unknown.
     */
    private static TypeOS getTypeOS() {
        String OS = System.getProperty("os.name", "").toLowerCase();

        if (OS.startsWith("win")) {
            return TypeOS.Windows;
        } else if (OS.startsWith("mac") || OS.startsWith("os x")) {
            return TypeOS.MacOS;
        } else {
            return TypeOS.Unknown;
        }
    }
}
