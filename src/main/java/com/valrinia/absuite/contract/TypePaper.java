/*
 * Supported paper sizes, each mapping to a JavaFX Paper for printing and to a label with its
 * dimensions for display.
 */
package com.valrinia.absuite.contract;

import javafx.print.Paper;

public enum TypePaper {
    A4, LETTER;

    public Paper getPaper(){
        Paper paper;
        switch(this){
            case A4:
                paper = Paper.A4;
                break;
            case LETTER:
                paper = Paper.NA_LETTER;
                break;
            default:
                paper = Paper.NA_LETTER;
                break;
        }
        return paper;
    }

    /**
     * Overridden so that lists and combo boxes show the size label rather than the constant name;
     * any constant other than A4 gets the LETTER label.
     */
    @Override
    public String toString() {
        String text;
        switch (this) {
            case A4:
                text = "A4 (210 x 297 mm)";
                break;
            default:
                text = "LETTER (216 x 279 mm)";
        }
        return text;
    }
}
