/*
 * Supported currencies, each with its symbol, its banknote values from largest to smallest, and a
 * regular expression for a valid serial number. Count uses the symbol when rendering totals.
 */
package com.valrinia.absuite.contract;

public enum TypeCUR {

    EUR("€", new Integer[]{500, 200, 100, 50, 20, 10, 5}, "[A-Z][A-Z0-9]\\d{10}"),
    GBP("£", new Integer[]{50, 20, 10, 5}, "[A-Z]{2}\\d{8}"),
    USD("$", new Integer[]{100, 50, 20, 10, 5, 2, 1}, "[A-Z]{0,1}[A-L]\\d{8}[A-NP-Y*]");

    private final String mSymbol;
    private final Integer[] mValues;
    private final String mRegex;

    public String getSymbol() {
        return mSymbol;
    }

    public Integer[] getValues() {
        return mValues;
    }

    public String getRegex() {
        return mRegex;
    }

    private TypeCUR(String symbol, Integer[] values, String regex) {
        this.mSymbol = symbol;
        this.mValues = values;
        this.mRegex = regex;
    }

}
