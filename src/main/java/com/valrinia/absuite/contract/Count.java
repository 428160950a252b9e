/*
 * Represents one finished count from a counting device, either parsed from raw device output or
 * rebuilt from stored fields, and renders it as text. Denominations and piece counts sit in one
 * flat array of alternating value and piece pairs, and the serial numbers follow in the same
 * denomination order, so the renderers walk both with a shared index. compareTo orders counts by
 * date.
 */
package com.valrinia.absuite.contract;

import com.valrinia.absuite.model.CountParser;
import com.valrinia.absuite.model.CountParserAll;
import com.valrinia.absuite.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Count implements Comparable<Count> {

    private final String mId, mAbsId, mHwId, mTeller;
    private final Long mDate;
    private int mFlags;
    private final String[] mSn;
    private final Integer[] mValuePieces;
    private final int mTotal, mPieces;
    private TypeCUR mCUR;
    private String mNote = "";

    /**
     * Parses raw connection data: only the text from the last ccu token on is used, so earlier
     * output in the buffer is ignored, and any parse error message is raised as an exception.
     */
    public Count(TypeConn typeConn) throws Exception {
        final String raw = typeConn.getmData().toString();
        final int idx = raw.lastIndexOf("ccu");
        if (idx < 0) {
            throw new Exception("Invalid data: missing start token 'ccu'");
        }
        final String data = raw.substring(idx);

        // The teller is user 2 when MODE:U2 appears in the first 128 characters, otherwise user 1;
        // fewer than 128 characters after the token makes substring throw.
        mTeller = data.substring(0, 128).contains("MODE:U2") ? typeConn.getmUser2() : typeConn.getmUser1();
        // Random UUID without dashes, 32 hex characters.
        mId = UUID.randomUUID().toString().replaceAll("-", "");
        mDate = System.currentTimeMillis();

        CountParser cp = new CountParserAll();
        cp.parse(data);
        if (cp.getErrorMessage() != null) {
            throw new Exception(cp.getErrorMessage());
        }

        mCUR = cp.getCUR();
        mHwId = cp.getHwId();
        mValuePieces = cp.getValuePieces();
        mSn = cp.getSN();

        int pieces = 0, total = 0;
        // Sums the value and piece pairs; e.g. {50, 2, 20, 3} gives 5 pieces and a total of 50*2 +
        // 20*3 = 160. An unpaired last element is skipped.
        for (int i = 1; i < mValuePieces.length; i += 2) {
            pieces += mValuePieces[i];
            total += mValuePieces[i - 1] * mValuePieces[i];
        }
        mPieces = pieces;
        mTotal = total;

        // Serial numbers that failed to parse still leave a usable count, marked with flag 1 and a
        // note giving how many failed.
        if (cp.getErrorCount() > 0) {
            mFlags = 1;
            mNote = "error_sn: " + cp.getErrorCount();
        }

        // Empty when the abs id property is not set.
        mAbsId = System.getProperty(Constants.PROP_ABS_ID, "");
    }

    /**
     * Restores a stored count; mPieces and mTotal are unboxed, so neither may be null.
     */
    public Count(String mId, long mDate, String mAbsId, String mHwId, int mFlags, String mTeller, String mNote, TypeCUR mCUR, Integer mPieces, Integer mTotal, String[] mSn, Integer[] mValuePieces) {
        this.mId = mId;
        this.mDate = mDate;
        this.mAbsId = mAbsId;
        this.mHwId = mHwId;
        this.mFlags = mFlags;
        this.mTeller = mTeller;
        this.mNote = mNote;
        this.mCUR = mCUR;
        this.mPieces = mPieces;
        this.mTotal = mTotal;
        this.mSn = mSn;
        this.mValuePieces = mValuePieces;
    }

    public String getId() {
        return mId;
    }

    public Long getDate() {
        return mDate;
    }

    public String getAbsId() {
        return mAbsId;
    }

    public String getHwId() {
        return mHwId;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int mFlags) {
        this.mFlags = mFlags;
    }

    public String getTeller() {
        return mTeller;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public TypeCUR getCUR() {
        return mCUR;
    }

    public int getPieces() {
        return mPieces;
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Flat form of the pairs, e.g. 50 2 20 3.
     */
    public String getValuePiecesString() {
        StringBuilder sb = new StringBuilder();
        for (Integer value : mValuePieces) {
            sb.append(value).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * One symbol, value and pieces item per pair, e.g. €50-2 €20-3 for EUR.
     */
    public String getReadableValuePieces() {
        StringBuilder sb = new StringBuilder();
        String sym = getCUR().getSymbol();
        for (int i = 1; i < mValuePieces.length; i += 2) {
            sb.append(sym).append(mValuePieces[i - 1]).append("-").append(mValuePieces[i]).append(" ");
        }
        return sb.toString().trim();
    }

    public String getSnString() {
        StringBuilder sb = new StringBuilder();
        for (String sn : mSn) {
            sb.append(sn).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Builds multi-line text with the header fields, an aligned table of value, pieces and line
     * total, the grand total, then the serials grouped under each denomination.
     */
    public String getDetails() {
        final StringBuilder sb = new StringBuilder();
        final String sym = mCUR.getSymbol();

        sb.append("    Id: ").append(mId)
                .append("\n  Date: ").append(Strings.formatFULL(mDate))
                .append("\nABS Id: ").append(mAbsId)
                .append("\n HW Id: ").append(mHwId)
                .append("\nTeller: ").append(mTeller)
                .append("\n   CUR: ").append(mCUR.name())
                .append("\n Notes: ").append(mNote)
                .append("\n\nValue     Pieces    Total");

        for (int i = 1; i < mValuePieces.length; i += 2) {
            // Value left-aligned in 9 columns and pieces in 10, both with grouping separators,
            // then the line total; e.g. EUR 20 and 3 give €20, 3 and €60 after padding.
            sb.append(String.format("\n%s%,-9d%,-10d%s%,d", sym, mValuePieces[i - 1], mValuePieces[i], sym, mValuePieces[i - 1] * mValuePieces[i]));
        }
        sb.append(String.format("\nTOTAL     %,-10d%s%,d", getPieces(), sym, getTotal()));
        sb.append("\n\n");

        // Serials are shown only when the first one is not blank; each group takes as many serials
        // as its piece count, joined by commas.
        if (mSn.length > 0 && !mSn[0].isBlank()) {
            int snIndex = 0;
            for (int i = 1; i < mValuePieces.length; i += 2) {
                sb.append(sym).append(mValuePieces[i - 1]).append("\n");
                sb.append(mSn[snIndex++]);
                for (int z = 1; z < mValuePieces[i]; z++) {
                    sb.append(", ").append(mSn[snIndex++]);
                }
                // The last pair ends with two spaces instead of a newline.
                sb.append(mValuePieces.length - i == 1 ? "  " : "\n");
            }
        } else {
            sb.append("# empty");
        }

        return sb.toString();
    }

    /**
     * Lines for printing: a denomination header, then its serials at most five per line, each
     * padded to 14 characters.
     */
    public List<String> getPrintableBankNotes() {
        List<String> bank = new ArrayList<>();
        final String sym = mCUR.getSymbol();

        if (mSn.length > 0 && !mSn[0].isBlank()) {
            int snIndex = 0;
            for (int i = 1; i < mValuePieces.length; i += 2) {
                bank.add(sym + mValuePieces[i - 1]);
                // up to five serial numbers per line
                for (int z = 0; z < mValuePieces[i]; z++) {
                    // Picks the line width from the serials left in this group; e.g. 7 pieces give
                    // a line of five, z moves to 5, then a line of two. The z += steps plus the
                    // loop increment skip the serials already written.
                    switch (mValuePieces[i] - z) {
                        case 1 -> {
                            bank.add(String.format("%-14s", mSn[snIndex++]));
                        }
                        case 2 -> {
                            bank.add(String.format("%-14s%-14s", mSn[snIndex++], mSn[snIndex++]));
                            z += 1;
                        }
                        case 3 -> {
                            bank.add(String.format("%-14s%-14s%-14s", mSn[snIndex++], mSn[snIndex++], mSn[snIndex++]));
                            z += 2;
                        }
                        case 4 -> {
                            bank.add(String.format("%-14s%-14s%-14s%-14s", mSn[snIndex++], mSn[snIndex++], mSn[snIndex++], mSn[snIndex++]));
                            z += 3;
                        }
                        default -> {
                            bank.add(String.format("%-14s%-14s%-14s%-14s%-14s", mSn[snIndex++], mSn[snIndex++], mSn[snIndex++], mSn[snIndex++], mSn[snIndex++]));
                            z += 4;
                        }
                    }

                }
            }
        } else {
            bank.add("# empty bank notes");
        }

        return bank;
    }

    /**
     * Returns the array held by this count, not a copy, so changes to it show here too.
     */
    public Integer[] getValuePieces() {
        return mValuePieces;
    }

    /**
     * Orders by date, earliest first.
     */
    @Override
    public int compareTo(Count o) {
        return getDate().compareTo(o.getDate());
    }

    public String[] getSn() {
        return mSn;
    }
}
