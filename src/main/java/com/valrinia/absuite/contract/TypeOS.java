/*
 * Operating system kinds, each mapping to a base directory for application data.
 */
package com.valrinia.absuite.contract;

public enum TypeOS {
    Windows,
    MacOS,
    Linux,
    Unknown;

    /**
     * Windows reads LOCALAPPDATA, MacOS appends Library/Application Support to HOME, and Linux and
     * Unknown both fall back to the current directory ".".
     */
    public String getDirRoot(){
        String dir;
        switch(this){
            case Windows:
                dir = System.getenv("LOCALAPPDATA");
                break;
            case MacOS:
                dir = System.getenv("HOME") + "/Library/Application Support";
                break;
            default:
                dir = ".";
                break;
        }
        return dir;
    }
}
