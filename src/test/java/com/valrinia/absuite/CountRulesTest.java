/*
 * Tests the count rules that run without a screen: the report parser, building a Count from a
 * connection's received text, the query builder run against the store, the compare report, and the
 * printed page layout. Fx.init runs first so that Fx's static setup gives a fresh data folder and
 * a running JavaFX toolkit. Each task is run on the test thread through Fx.result, so its result
 * can be checked directly. The query test empties the store before it saves its one count, so the
 * search results depend only on that count.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.contract.TypeConn;
import com.valrinia.absuite.model.CountParser;
import com.valrinia.absuite.model.CountParserAll;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.util.QueryCountBuilder;
import com.valrinia.absuite.util.task.CompareCountTask;
import com.valrinia.absuite.util.task.PageableCountTask;
import com.valrinia.absuite.util.task.PageableTextTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.print.Paper;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CountRulesTest {

    @BeforeAll
    static void setUp() {
        // The call does nothing itself, but it loads Fx, whose static block resets the data folder
        // and starts JavaFX, once per JVM.
        Fx.init();
    }

    /**
     * Parses the whole text with the all-modes parser and returns it. Failures are read afterwards
     * through getErrorMessage instead of being thrown.
     */
    private static CountParser parse(String text) {
        CountParser parser = new CountParserAll();
        parser.parse(text);
        return parser;
    }

    @Test
    void theParserReadsCurrencyMachineAndBanknotesSortedByValueAndSerial() {
        // Rows 1, 2, 3 and 5 count, giving value-pieces 5→1, 10→1 and 20→2. The noise line and the
        // "x5" row add nothing. The five-character serial is kept with a "?" appended.
        CountParser parser = parse("ccu\nCUR: GBP\nMID:M-9\nNo. Value Serial\n1 20 AB12345678\n2 5 ZZ00000001\n"
                + "3 20 AA12345678\nnoise line\n4 x5 AB00000000\n5 10 12345\nTOTAL PIECES: 4\n");
        assertNull(parser.getErrorMessage());
        assertEquals(TypeCUR.GBP, parser.getCUR());
        assertEquals("M-9", parser.getHwId());
        // Flattened value and piece-count pairs in ascending value order.
        assertArrayEquals(new Integer[]{5, 1, 10, 1, 20, 2}, parser.getValuePieces());
        // Sorted by banknote value first (5, 10, 20, 20), then by serial within a value, so AA…
        // comes before AB….
        assertArrayEquals(new String[]{"ZZ00000001", "12345?", "AA12345678", "AB12345678"}, parser.getSN());
        // Exactly one row is counted as an error for this report.
        assertEquals(1, parser.getErrorCount());
    }

    @Test
    void theParserRefusesAnUnknownCurrencyAndAReportWithoutBanknotes() {
        // The message carries the raw currency code. The second report has a currency but no
        // banknote rows between the header and the total.
        assertEquals("Error Parsing CUR: XYZ", parse("ccu\nCUR: XYZ\nNo.\n1 20 AB12345678\n").getErrorMessage());
        assertEquals("Unable to parse banknotes", parse("ccu\nCUR: EUR\nNo.\nTOTAL PIECES: 0\n").getErrorMessage());
    }

    @Test
    void aCountNeedsTheStartToken() {
        // The connection's port actions are no-ops, so no port is opened; only its text buffer is
        // used by the Count constructor.
        TypeConn conn = new TypeConn("port", "Ana", "Bob") {
            @Override
            public void disconnect() { }

            @Override
            public void run() { }
        };
        // The buffer has a currency, a table and a total, but lacks the "ccu" start token.
        conn.getmData().append("CUR: EUR\nNo.\n1 20 SA1234567890\nTOTAL PIECES: 1\n");
        Exception ex = assertThrows(Exception.class, () -> new Count(conn));
        assertEquals("Invalid data: missing start token 'ccu'", ex.getMessage());
    }

    @Test
    void theQueryBuilderCombinesItsFiltersAndKeepsQuotesInsideTheTerm() throws Exception {
        // With no filter set, build gives null; getCounts(null) is how every test reads the whole
        // store.
        assertNull(new QueryCountBuilder().build());
        DataIO.deleteCounts(DataIO.getCounts(null));
        // The note holds apostrophes, so the search term below must keep its quote inside the term
        // to match it.
        DataIO.saveCount(new Count("q1", 5_000, "", "HW-9", 0, "Ana", "o'brien's bag", TypeCUR.EUR, 1, 20,
                new String[]{"SA1234567890"}, new Integer[]{20, 1}));

        // The date bounds are inclusive: 5 000 to 5 000 finds the count dated 5 000, while 5 001
        // upward and up to 4 999 both miss it.
        assertEquals(1, DataIO.getCounts(query(5_000, 5_000, TypeCUR.EUR, "o'brien")).size());
        // The full hardware id finds the count, but its first two characters alone find nothing.
        assertEquals(1, DataIO.getCounts(query(0, Long.MAX_VALUE, null, "HW-9")).size());
        assertEquals(0, DataIO.getCounts(query(0, Long.MAX_VALUE, null, "HW")).size());
        assertEquals(0, DataIO.getCounts(query(5_001, Long.MAX_VALUE, null, "")).size());
        assertEquals(0, DataIO.getCounts(query(0, 4_999, null, "")).size());
        assertEquals(0, DataIO.getCounts(query(0, Long.MAX_VALUE, TypeCUR.USD, "")).size());
    }

    private static String query(long from, long to, TypeCUR cur, String text) {
        QueryCountBuilder builder = new QueryCountBuilder();
        builder.from(from);
        builder.to(to);
        builder.cur(cur);
        builder.search(text);
        return builder.build();
    }

    @Test
    void theCompareReportListsWhatIsUniqueToEachCount() throws Exception {
        // The two counts share S2; S1 is only in the first and S3 only in the second.
        Count a = new Count("a", 1, "", "", 0, "", "", TypeCUR.EUR, 2, 40, new String[]{"S1", "S2"}, new Integer[]{20, 2});
        Count b = new Count("b", 2, "", "", 0, "", "", TypeCUR.EUR, 2, 40, new String[]{"S2", "S3"}, new Integer[]{20, 2});
        String report = Fx.result(new CompareCountTask(a, b));
        // Each section heading gives its size in brackets, and each serial is followed by a space
        // and a newline. The last section, common serials, has no trailing newline.
        assertTrue(report.contains("Unique in count-1 [1]:\nS1 \n"), report);
        assertTrue(report.contains("Unique in count-2 [1]:\nS3 \n"), report);
        assertTrue(report.endsWith("Common in both [1]:\nS2 "), report);
    }

    @Test
    void aLongCountIsLaidOutOnSeveralPagesWithinThePaper() throws Exception {
        // PageableCountTask reads the paper size from this property.
        System.setProperty(Constants.PROP_PAPER, "LETTER");
        String[] sn = new String[400];
        for (int i = 0; i < sn.length; i++) {
            // Serials of twelve characters: SA followed by the index padded to ten digits.
            sn[i] = String.format("SA%010d", i);
        }
        Count count = new Count("p", 1, "", "", 0, "Ana", "", TypeCUR.EUR, 400, 8000, sn, new Integer[]{20, 400});
        List<Pane> pages = Fx.result(new PageableCountTask(count));
        assertTrue(pages.size() > 1);
        List<String> lines = new ArrayList<>();
        for (Pane page : pages) {
            for (var node : page.getChildren()) {
                Text text = (Text) node;
                // Every text line stays at or above the paper height minus 108 points, so long
                // counts spill onto further pages.
                assertTrue(text.getY() <= Paper.NA_LETTER.getHeight() - 108);
                lines.add(text.getText());
            }
        }
        // Serials are laid out five per line, each left-aligned in 14 columns, so the last line
        // holds serials 395 to 399.
        assertEquals(String.format("%-14s%-14s%-14s%-14s%-14s", sn[395], sn[396], sn[397], sn[398], sn[399]),
                lines.get(lines.size() - 1));
        // 400 serials at five per line give 80 lines that begin with a serial.
        assertEquals(80, lines.stream().filter(l -> l.startsWith("SA")).count());
    }

    @Test
    void aTextReportPrintsEveryLineAndTheLastInBold() throws Exception {
        // The empty line between the heading and the rows produces no text node.
        List<Pane> pages = Fx.result(new PageableTextTask("head\n\nrow 1\nrow 2\nTOTAL"));
        List<Text> texts = pages.get(0).getChildren().stream().map(n -> (Text) n).toList();
        assertEquals(List.of("head", "row 1", "row 2", "TOTAL"), texts.stream().map(Text::getText).toList());
        // The last line is set in the semi-bold face; the lines before it use the light face.
        assertTrue(texts.get(3).getFont().getName().contains("SmBld"), texts.get(3).getFont().getName());
        assertTrue(texts.get(2).getFont().getName().contains("Light"), texts.get(2).getFont().getName());
    }
}
