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

    private final Map<Integer, List<String>> mValueSerials = new HashMap<>();

    @Override
    public void parse(String result){
        Scanner scanner = new Scanner(result);
        String[] line;
        String l;
        // Header
        while (scanner.hasNext()) {
            l = scanner.nextLine().trim();
            if(l.startsWith("No.")) { break; }
            if(l.startsWith("CUR")){
                try {
                    setCUR(TypeCUR.valueOf(l.substring(l.length() - 3, l.length())));
                } catch (Exception e) {
                    setErrorMessage("Error Parsing CUR: " + l.substring(l.length() - 3, l.length())); return;
                }
            } else if(l.startsWith("MID:")) {
                try {
                    setHwId(l.substring("MID:".length()));
                } catch (Exception e) {
                    setErrorMessage("Error Parsing MID: " + l); return;
                }
            }
        }
        if(this.getCUR() == null) { setErrorMessage("CUR not found"); return;}
        // Table
        while (scanner.hasNext()) {
            l = scanner.nextLine().trim();
            line = l.split("\\s+");
            if(line.length != 3){ continue; } 
            if(!line[1].matches("[1-9]\\d*")) { continue; }
            int value = Integer.parseInt(line[1]);
            if(mValueSerials.get(value) == null) { mValueSerials.put(value, new ArrayList<>()); }
            if(line[2].matches(getCUR().getRegex())) {
                mValueSerials.get(value).add(line[2]);
            } else {
                mValueSerials.get(value).add(line[2] + "?");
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
