/*
 * Builds a plain-text report comparing the serial numbers of two counts: serials found only in the
 * first, only in the second, and in both. Each section is added only when it is non-empty, and the
 * fixed header length shows afterwards whether any section was added.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.concurrent.Task;

public class CompareCountTask extends Task<String> {

    private final Count count1;
    private final Count count2;

    public CompareCountTask(Count item1, Count item2) {
        count1 = item1;
        count2 = item2;
    }

    @Override
    protected String call() throws Exception {
        final String header = "!! Compare-Counts Report:\n(count-1 comes before on the list)\n\n";
        StringBuilder sb = new StringBuilder(header);

        Set<String> unique1 = new HashSet<>();
        Set<String> unique2 = new HashSet<>();
        List<String> common = new ArrayList<>();

        unique1.addAll(Arrays.asList(count1.getSn()));
        unique2.addAll(Arrays.asList(count2.getSn()));
        // common is a list, so duplicates from count-1 survive retainAll: with count-1 [A,B,B,C]
        // and count-2 [B,C,D], common is [B,B,C], unique1 is {A} and unique2 is {D}.
        common.addAll(Arrays.asList(count1.getSn()));

        //Determining in common bank notes
        common.retainAll(unique2);

        //count1 unique bank notes
        unique1.removeAll(common);

        //count2 unique bank notes
        unique2.removeAll(common);

        if (unique1.size() > 0) {
            sb.append("Unique in count-1 [").append(unique1.size()).append("]:\n");
            // HashSet iteration order is unspecified, so serials within a unique section do not
            // follow count order.
            unique1.forEach(sn -> sb.append(sn).append(" "));
            sb.append("\n\n");
        }

        if (unique2.size() > 0) {
            sb.append("Unique in count-2 [").append(unique2.size()).append("]:\n");
            unique2.forEach(sn -> sb.append(sn).append(" "));
            sb.append("\n\n");
        }

        if (common.size() > 0) {
            sb.append("Common in both [").append(common.size()).append("]:\n");
            common.forEach(note -> sb.append(note).append(" "));
        }

        // True only when all three sections were skipped, which happens only when both counts have
        // no serials.
        if (sb.length() == header.length()) {
            sb.append("counts are equal");
        }

        return sb.toString();
    }
}
