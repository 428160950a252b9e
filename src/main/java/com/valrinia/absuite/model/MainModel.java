/*
 * Holds application-wide state as a singleton: the license type in a JavaFX property, the user
 * list, the serial-number blacklist and the last staged count. The constructor derives the license
 * from a system property, loads users through DataIO and loads a newline-separated blacklist
 * through FileIO. Reader threads call isBlacklisted and stageCount, so the blacklist is a
 * concurrent map and stageCount is synchronized.
 */
package com.valrinia.absuite.model;

import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.repo.FileIO;
import com.valrinia.absuite.util.AppLogger;
import com.valrinia.absuite.util.Strings;
import com.valrinia.absuite.util.Tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MainModel {
    private static final MainModel sInstance = new MainModel();
    private final ObjectProperty<TypeLic> mLicProperty;
    private final ObservableList<String> mUsers;
    /**
     * Used as a set: only the keys matter, and each value is an empty string.
     */
    private final ConcurrentHashMap<String, String> mBlacklist = new ConcurrentHashMap<>();
    private Count mStagedCount;

    public static MainModel getInstance() {
        return sInstance;
    }

    private MainModel() {
        mLicProperty = new SimpleObjectProperty<>(loadLic());
        mUsers = FXCollections.observableArrayList();
        mUsers.addAll(DataIO.getUsers());
        // Blacklist
        String blacklist = FileIO.loadBlackList();
        // An empty blacklist text adds nothing; otherwise each newline-separated line becomes one
        // entry.
        if(blacklist.length() > 0) { for (String sn : blacklist.split("\n")) { mBlacklist.put(sn, ""); } }
    }

    /**
     * Works out the license on the calling thread but sets the property on the FX thread, where
     * its listeners run.
     */
    public void reloadLicense() { final TypeLic l = loadLic(); Platform.runLater(() -> mLicProperty.set(l)); }

    /**
     * For successive counts A, A, B this returns false, true, false; on a match the staged count
     * is kept, and otherwise it is replaced.
     */
    public synchronized boolean stageCount(Count count) {
        if(mStagedCount == null) { mStagedCount = count; return false; }
        if(mStagedCount.getSnString().equals(count.getSnString())) { return true; }
        mStagedCount = count; return false;
    }

    /**
     * Returns FREE_TRIAL if the property is missing, the decrypted text does not have exactly four
     * lines, the fourth line is not one of this machine's MACs, the third line matches no known
     * form, or anything throws.
     */
    private TypeLic loadLic() {
        String lic = System.getProperty("abs.lic");
        if(lic == null) { return TypeLic.FREE_TRIAL; }
        TypeLic type = TypeLic.FREE_TRIAL;
        String[] split;
        try {
            lic = Tools.decryptText(lic);
            split = lic.split("\n");
            if(split == null || split.length != 4) { return type; }
            if(Tools.getMacs().contains(split[3])) {
                if(split[2].equals("TRIAL-15")) {
                    // 1,296,000,000 ms is 15 days, so the license stays TRIAL while its first-line
                    // date, compared as a formatted string, is no earlier than the date 15 days
                    // ago; after that it becomes FREE.
                    if(Strings.formatYMD(System.currentTimeMillis() - 1296_000_000L).compareTo(split[0]) <= 0) {
                        type = TypeLic.TRIAL;
                    } else {
                        type = TypeLic.FREE;
                    }
                } else if (split[2].matches("(\\w{5}-){4}\\w{5}")){
                    if(split[2].endsWith("ABDEV")){
                        type = TypeLic.DEV;
                    } else {
                        type = TypeLic.PRO;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().log(e.getMessage(), MainModel.class.getName(), Level.SEVERE);
        }
        return type;
    }

    public boolean isLicDev() {
        return mLicProperty.get().equals(TypeLic.DEV);
    }

    public ObjectProperty<TypeLic> getLicProperty() {
        return mLicProperty;
    }

    public String getBlacklistString() { StringBuilder sb = new StringBuilder();
        // Joins the keys with newlines in map iteration order; trim drops the trailing newline.
        mBlacklist.keys().asIterator().forEachRemaining(it -> sb.append(it).append("\n"));
        return sb.toString().trim();
    }

    public boolean isBlacklisted(String sn) { return mBlacklist.containsKey(sn); }

    /**
     * Clears the map and then refills it from the set, replacing the whole blacklist.
     */
    public void reloadBlacklist(Set<String> set) { mBlacklist.clear(); set.forEach(sn -> mBlacklist.put(sn, "")); }

    public int getBlacklistSize() { return mBlacklist.size(); }
    public ObservableList<String> getUsers() { return mUsers; }


}
