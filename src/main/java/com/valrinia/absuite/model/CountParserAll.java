/*
 * Parses a report in two passes over one Scanner. Header lines up to the line starting "No."
 * supply the currency and hardware id; the table rows after it are grouped by banknote value. The
 * values are then sorted ascending, with the serials sorted inside each value, to build the flat
 * value/pieces array and the serial list. A header or table failure sets an error message and
 * returns before anything is stored.
 */
package com.valrinia.absuite.model;

import com.valrinia.absuite.contract.TypeCUR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class CountParserAll extends CountParser {

    /**
     * Survives between parse calls, so one instance should parse only one report.
     */
    private final Map<Integer, List<String>> mValueSerials = new HashMap<>();

    @Override
    public void parse(String result){
        Scanner scanner = new Scanner(result);
        String[] fields;
        String line;
        // Header
        while (scanner.hasNext()) {
            line = scanner.nextLine().trim();
            // If no "No." line exists, the header loop drains the scanner and the table loop reads
            // nothing.
            if(line.startsWith("No.")) { break; }
            if(line.startsWith("CUR")){
                try {
                    // The last three characters name the TypeCUR constant, so a line ending in ABC
                    // yields TypeCUR.valueOf("ABC"); an unknown name sets the error message.
                    setCUR(TypeCUR.valueOf(line.substring(line.length() - 3, line.length())));
                } catch (Exception e) {
                    setErrorMessage("Error Parsing CUR: " + line.substring(line.length() - 3, line.length())); return;
                }
            } else if(line.startsWith("MID:")) {
                try {
                    setHwId(line.substring("MID:".length()));
                } catch (Exception e) {
                    setErrorMessage("Error Parsing MID: " + line); return;
                }
            }
        }
        if(this.getCUR() == null) { setErrorMessage("CUR not found"); return;}
        // Table
        while (scanner.hasNext()) {
            line = scanner.nextLine().trim();
            fields = line.split("\\s+");
            // Only rows of exactly three fields whose second field is a positive integer without a
            // leading zero count: "1 50 X1" is kept, "1 050 X1" is skipped.
            if(fields.length != 3){ continue; } 
            if(!fields[1].matches("[1-9]\\d*")) { continue; }
            int value = Integer.parseInt(fields[1]);
            if(mValueSerials.get(value) == null) { mValueSerials.put(value, new ArrayList<>()); }
            // A serial that fails the currency's pattern is kept with "?" appended and counted as
            // an error instead of rejecting the report.
            if(fields[2].matches(getCUR().getRegex())) {
                mValueSerials.get(value).add(fields[2]);
            } else {
                mValueSerials.get(value).add(fields[2] + "?");
                setError();
            }
        }
        if(mValueSerials.isEmpty()){ setErrorMessage("Unable to parse banknotes"); return; }
        // Finish
        Integer[] valuePieces = new Integer[mValueSerials.size()<<1];
        List<String> sn = new ArrayList<>();
        Integer[] values = new Integer[mValueSerials.size()];
        mValueSerials.keySet().toArray(values);
        Arrays.sort(values);
        for (int i = 0; i < values.length; i++) {
            valuePieces[i<<1] = values[i];
            valuePieces[(i<<1)+1] = mValueSerials.get(values[i]).size();
            Collections.sort(mValueSerials.get(values[i]));
            sn.addAll(mValueSerials.get(values[i]));
        }
        setValuePieces(valuePieces);
        setSN(sn);
    }
}
