/*
 * Checkbox options with distinct power-of-two masks, so choices combine into one int; e.g.
 * cb_countid and cb_teller give 17.
 */
package com.valrinia.absuite.contract;

public enum TypeCheckbox {
    cb_countid(1),
    cb_absid(2),
    cb_hwid(4),
    cb_flags(8),
    cb_teller(16),
    cb_note(32),
    cb_sn(64),
    cb_vp(128);

    private final int mask;

    public int getMask() {
        return mask;
    }

    TypeCheckbox(int mask) {
        this.mask = mask;
    }
}
