/*
 * Collects optional filters on counts and joins them with AND into a full SELECT for
 * DataIO.getCounts; build returns null when no filter was added, which getCounts treats as its
 * default newest-first query.
 */
package com.valrinia.absuite.util;

import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.repo.DataIO;

import java.util.ArrayList;
import java.util.List;

public class QueryCountBuilder {

    private final List<String> mQueryParts = new ArrayList<>();

    /**
     * A value of zero or less adds no lower bound.
     */
    public void from(long value) {
        if (value > 0) {
            mQueryParts.add("count_date >= " + value);
        }
    }

    /**
     * Long.MAX_VALUE adds no upper bound.
     */
    public void to(long value) {
        if (value < Long.MAX_VALUE) {
            mQueryParts.add("count_date <= " + value);
        }
    }

    public void cur(TypeCUR value) {
        if (value != null) {
            mQueryParts.add("cur = '" + value.name() + "'");
        }
    }

    public void search(String value) {
        if (value.length() > 0) {
            // double single quotes so the term stays inside the SQL literal
            String safe = value.replace("'", "''");
            // note, sn and teller match as substrings, while hw_id and count_id must match
            // exactly; an empty term adds nothing.
            mQueryParts.add(
                    "(note like '%" + safe + "%' OR sn like '%" + safe + "%' OR teller like '%" + safe + "%' OR hw_id = '" + safe + "' OR count_id = '" + safe + "')"
            );
        }
    }

    public String build() {
        if (mQueryParts.isEmpty()) {
            return null;
        }
        // Example: from(100) then cur(X) builds SELECT * FROM counts WHERE count_date >= 100 AND
        // cur = 'X' ORDER BY count_date DESC LIMIT 1000;
        StringBuilder sb = new StringBuilder("SELECT * FROM counts WHERE ");
        sb.append(mQueryParts.get(0));
        for (int i = 1; i < mQueryParts.size(); i++) {
            sb.append(" AND ").append(mQueryParts.get(i));
        }
        sb.append(" ORDER BY count_date DESC LIMIT ").append(DataIO.QUERY_LIMIT).append(";");
        return sb.toString();
    }

}
