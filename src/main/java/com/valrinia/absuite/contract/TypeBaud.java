/*
 * Named baud rates; getBaud gives the integer rate each constant was created with.
 */
package com.valrinia.absuite.contract;

public enum TypeBaud {

    DEFAULT(115_200),
    OLD_7100(256_000),
    OLD_6500(9600);

    private final int mBaud;

    public int getBaud() {
        return mBaud;
    }

    TypeBaud(int baud) {
        this.mBaud = baud;
    }

}
