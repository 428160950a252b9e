/*
 * License levels, each with a display tag; FREE_TRIAL and FREE share the tag "Free", so a tag does
 * not identify one constant.
 */
package com.valrinia.absuite.contract;

public enum TypeLic {
    FREE_TRIAL("Free"),
    FREE("Free"),
    TRIAL("Trial-15"),
    PRO("Pro"),
    DEV("Developer");

    public static final int VERSION = 2;

    private final String TAG;

    private TypeLic(String tag){
        TAG = tag;
    }

    public String getTAG() {
        return TAG;
    }
}
