/*
 * Abstract result holder for parsing one banknote report text. A subclass's parse fills the
 * currency, hardware id, value/piece pairs, serial numbers and error state through the setters,
 * and callers read the getters afterwards. A non-null error message means parsing stopped early.
 */
package com.valrinia.absuite.model;

import com.valrinia.absuite.contract.TypeCUR;

import java.util.List;

public abstract class CountParser {
    private TypeCUR mCUR;
    private String mHwId;
    /**
     * Flat pairs of value then piece count, in the layout CountParserAll builds.
     */
    private Integer[] mValuePieces;
    private String[] mSN;
    private String mErrorMessage;
    private int mErrorCount;

    public abstract void parse(String text);

    public TypeCUR getCUR() {
        return mCUR;
    }

    public void setCUR(TypeCUR CUR) {
        mCUR = CUR;
    }

    public Integer[] getValuePieces() {
        return mValuePieces;
    }

    public void setValuePieces(Integer[] valuePieces) {
        mValuePieces = valuePieces;
    }

    public String[] getSN() {
        return mSN;
    }

    /**
     * Copies the list into a new array of exactly its size, keeping the list's order.
     */
    public void setSN(List<String> sn) {
        mSN = new String[sn.size()];
        sn.toArray(mSN);
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) { mErrorMessage = errorMessage; }

    public int getErrorCount() {
        return mErrorCount;
    }

    /**
     * Counts one more bad serial; it does not touch the error message.
     */
    public void setError() {
        mErrorCount++;
    }

    public String getHwId() {
        // Returns an empty string rather than null when no hardware id was set.
        return mHwId == null ? "" : mHwId;
    }

    public void setHwId(String hwId) {
        mHwId = hwId;
    }
}
