/*
 * Sums piece counts per value over a list of counts and formats a text report. The report gives
 * the date range, the currency, the number of counts, a value-pieces-total table and a final total
 * line. The currency and its list of values come from the first count.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.util.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

public class ValueReportTask extends Task<String> {

    private final List<Count> ITEMS;


    public ValueReportTask(final List<Count> items) {
        ITEMS = items;
    }

    @Override
    protected String call() throws Exception {
        // An empty list throws here.
        TypeCUR currencyType = ITEMS.get(0).getCUR();
        Map<Integer, Integer> totals = new HashMap<>();

        for (int valueTarget : currencyType.getValues()) {
            // Every currency value starts at zero, so the table also lists values with no pieces.
            // A value in any count that is missing from this list makes totals.get return null,
            // and the unboxing then throws.
            totals.put(valueTarget, 0);
        }

        //getting pieces for same value
        ITEMS.stream()
                .map(Count::getValuePieces)
                .forEachOrdered(moneyPieces -> {
                    for (int i = 1; i < moneyPieces.length; i += 2) {
                        // Two counts holding 3 and 5 pieces of value 20 leave 8 under 20, which is
                        // printed later with a total of 160.
                        totals.put(moneyPieces[i - 1], totals.get(moneyPieces[i - 1]) + moneyPieces[i]);
                    }
                });

        StringBuilder sb = new StringBuilder();
        // Sorts the caller's list in place by Count's natural order; the first and last entries
        // then give the start and end dates.
        Collections.sort(ITEMS);

        sb.append("******** Value-Pieces Report")
                .append("\nStart Date: ").append(Strings.formatFULL(ITEMS.get(0).getDate()))
                .append("\n  End Date: ").append(Strings.formatFULL(ITEMS.get(ITEMS.size() - 1).getDate()))
                .append("\n       CUR: ").append(currencyType.name())
                .append("\n    Counts: ").append(ITEMS.size())
                .append("\n\nValue     Pieces    Total");

        int pieces = 0;
        int total = 0;
        int tmpPieces;
        int tmpTotal;
        for (int value : currencyType.getValues()) {
            tmpPieces = totals.get(value);
            tmpTotal = value * totals.get(value);
            pieces += tmpPieces;
            total += tmpTotal;
            //9 columns for the value, 10 for the pieces
            sb.append(String.format("\n%s%,-9d%,-10d%s%,d", currencyType.getSymbol(), value, tmpPieces, currencyType.getSymbol(), tmpTotal));
        }

        sb.append(String.format("\nTOTAL     %,-10d%s%,d", pieces, currencyType.getSymbol(), total));

        return sb.toString();
    }
}
