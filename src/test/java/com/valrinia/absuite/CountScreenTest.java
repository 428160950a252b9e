/*
 * Drives the Count screen from end to end: it loads the FXML, connects to socat pty pairs through
 * ConnManager, sends counter reports, and checks parsing, saving, refusals, searching, CSV export,
 * note editing, deletion, value reports, and developer compare and staging. Before each test the
 * store and the blacklist are emptied. After each test every connection is dropped, the ptys are
 * killed and the trial licence is restored. Any action that can open a modal dialog is queued with
 * Fx.later and then answered with Fx.answer, because the FX thread waits inside the dialog.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeBaud;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.model.ConnManager;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.DataIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CountScreenTest {

    /**
     * Ptys opened through pty(), killed in close() after each test.
     */
    private final List<Fx.Pty> mPtys = new ArrayList<>();
    /**
     * Set by load(); the table and details area below are looked up from it.
     */
    private Parent mView;
    private TableView<Count> mTable;
    private TextArea mDetails;

    /**
     * Builds counter text holding the "ccu" start token, a mode line, a currency line that may be
     * empty, a header and a MID line. Each row is numbered from 1 and followed by four spaces,
     * e.g. "1    20 SA1234567890". The report ends with a piece total equal to the row count.
     */
    static String report(String mode, String cur, String... rows) {
        StringBuilder sb = new StringBuilder("ABSuite counter report ccu\n" + mode + "\n" + cur
                + "\nDATE: 2026-12-10 10:00  BATCH: 0001  OPERATOR: 01\nMID:HW-1\nNo.  Value  Serial\n");
        for (int i = 0; i < rows.length; i++) {
            sb.append(i + 1).append("    ").append(rows[i]).append("\n");
        }
        return sb.append("TOTAL PIECES: ").append(rows.length).append("\n").toString();
    }

    /**
     * Saves a count straight to the store, without the screen. The hardware id is "HW-" plus the
     * id, and the serials are split on spaces. For valuePieces 20, 1, 50, 1 the count has 2 pieces
     * and a total of 70.
     */
    static Count saved(String id, long date, TypeCUR cur, String teller, String sn, Integer... valuePieces) throws Exception {
        int pieces = 0, total = 0;
        // Odd indexes hold piece counts and the value sits just before each one: pieces add up,
        // and value × pieces adds to the total.
        for (int i = 1; i < valuePieces.length; i += 2) {
            pieces += valuePieces[i];
            total += valuePieces[i - 1] * valuePieces[i];
        }
        Count count = new Count(id, date, "", "HW-" + id, 0, teller, "", cur, pieces, total, sn.split(" "), valuePieces);
        DataIO.saveCount(count);
        return count;
    }

    @BeforeEach
    void open() throws Exception {
        Fx.init();
        // Each test starts with no saved counts and no blacklisted serial, so earlier tests cannot
        // trigger duplicate or blacklist alerts.
        DataIO.deleteCounts(DataIO.getCounts(null));
        MainModel.getInstance().reloadBlacklist(Set.of());
    }

    @AfterEach
    void close() {
        // Runs on the FX thread over a copy of the connection list, so the manager's list can
        // shrink while each connection is disconnected.
        Fx.run(() -> List.copyOf(ConnManager.getInstance().getmConnList()).forEach(c -> ConnManager.getInstance().disconnect(c, null)));
        mPtys.forEach(Fx.Pty::close);
        // Some tests switch to the developer or pro licence; this puts the trial back for the next
        // one.
        MainModel.getInstance().getLicProperty().set(TypeLic.FREE_TRIAL);
    }

    private Fx.Pty pty(String name) throws Exception {
        Fx.Pty pty = new Fx.Pty(name);
        mPtys.add(pty);
        return pty;
    }

    /** the port opens in the background and drops what came before: wait until the data shows */
    private void waitOpen(Fx.Pty pty) throws Exception {
        // Sends "ready" every 100 ms until the live area shows it. After 10 seconds it returns
        // without failing, and later assertions report the problem instead.
        long end = System.currentTimeMillis() + 10_000;
        TextArea live = Fx.find(mView, "vAreaRealTime");
        while (!Fx.call(() -> live.getText().contains("ready")) && System.currentTimeMillis() < end) {
            pty.send("ready\n");
            Fx.sleep(100);
        }
    }

    private void load() {
        // Loads the screen fresh for each test, after that test has saved the counts it wants
        // listed.
        mView = Fx.load("Count.fxml");
        mTable = Fx.find(mView, "vTableCount");
        mDetails = Fx.find(mView, "vAreaDetails");
    }

    /** fires a menu item of the table later: it may open a dialog */
    private void menu(String text) {
        // If no item has exactly this text, nothing fires and the test then times out waiting for
        // its dialog.
        Fx.later(() -> mTable.getContextMenu().getItems().stream()
                .filter(item -> text.equals(item.getText())).findFirst().ifPresent(MenuItem::fire));
    }

    private String label(String id) {
        // Label text is read on the FX thread.
        return Fx.call(() -> ((Label) Fx.find(mView, id)).getText());
    }

    @Test
    void aCountFromTheCounterIsShownParsedAndSaved() throws Exception {
        // The ABS id set here is copied into each count received afterwards.
        System.setProperty(Constants.PROP_ABS_ID, "Office 7");
        load();
        Fx.Pty pty = pty("counter-a");
        // The connect dialog's controls drive ConnManager, whose connection count shows on the
        // Count screen's label.
        DialogPane conn = Fx.load("DialogConn.fxml");
        Fx.run(() -> {
            ((ComboBox<String>) Fx.find(conn, "vBoxPort")).setValue(pty.app);
            ((ComboBox<String>) Fx.find(conn, "mUser1")).setValue("ana lopez");
            ((ComboBox<String>) Fx.find(conn, "mUser2")).setValue(" bob");
            ((ComboBox<TypeBaud>) Fx.find(conn, "vBoxBaud")).setValue(TypeBaud.OLD_6500);
            // The click runs inside Fx.run, so every value above is set before connect reads them.
            Fx.click(Fx.find(conn, "bt_conn"));
        });
        // The chosen baud rate is written to the system property under its enum name.
        assertEquals("OLD_6500", System.getProperty(Constants.PROP_BAUD));
        assertEquals("Conn: 1", label("vLabelConnInfo"));
        assertTrue(((TextArea) Fx.find(mView, "vAreaRealTime")).getStyleClass().contains("real-time-area"));
        waitOpen(pty);

        // Three rows, one of which has a serial that does not follow the banknote format.
        pty.send(report("MODE:U2", "CUR: EUR", "20 SA1234567890", "50 UB0987654321", "10 BAD-SERIAL"));
        // Waits until the received count is listed and selected, which also fills the details
        // area.
        Fx.waitFor(() -> mTable.getItems().size() == 1 && mTable.getSelectionModel().getSelectedIndex() == 0);
        Count count = mTable.getItems().get(0);
        // The teller is the second user name, trimmed and capitalised: " bob" becomes "Bob".
        assertEquals("Bob", count.getTeller());
        assertEquals("Office 7", count.getAbsId());
        assertEquals("HW-1", count.getHwId());
        // 20 + 50 + 10 = 80: the row with the bad serial still counts toward the total.
        assertEquals(80, count.getTotal());
        // Flags and note record the one serial error.
        assertEquals(1, count.getFlags());
        assertEquals("error_sn: 1", count.getNote());
        // Serials are ordered by value (10, 20, 50), and the bad one carries a "?".
        assertEquals("BAD-SERIAL? SA1234567890 UB0987654321", count.getSnString());
        assertEquals(count.getDetails(), Fx.call(mDetails::getText));
        assertTrue(Fx.call(() -> ((TextArea) Fx.find(mView, "vAreaRealTime")).getText()).contains("TOTAL PIECES: 3"));
        // The same count was saved, with the same serials.
        assertEquals(count.getSnString(), DataIO.getCounts(null).get(0).getSnString());

        // Selecting the only entry of the connection list and pressing disconnect drops the count
        // back to zero.
        Fx.run(() -> {
            ((ListView<?>) Fx.find(conn, "vListConn")).getSelectionModel().select(0);
            Fx.click(Fx.find(conn, "bt_disconn"));
        });
        assertEquals("Conn: 0", label("vLabelConnInfo"));
    }

    @Test
    void connectionsAreOnePerPortAndFourAtMost() throws Exception {
        load();
        Fx.Pty[] ptys = new Fx.Pty[4];
        for (int i = 0; i < 4; i++) {
            ptys[i] = pty("counter-" + i);
            String port = ptys[i].app;
            // Each pty has its own port, so all four connections are accepted.
            Fx.run(() -> ConnManager.getInstance().connect(port, "A", "B"));
        }
        // All four slots are already taken, yet the duplicate-port message is the one shown, so
        // the port check comes before the limit check.
        Fx.later(() -> ConnManager.getInstance().connect(ptys[0].app, "A", "B"));
        assertEquals("Already connected to " + ptys[0].app, Fx.answer(ButtonType.OK));
        // A port not yet connected is refused by the limit of four.
        Fx.later(() -> ConnManager.getInstance().connect("/dev/null", "A", "B"));
        assertEquals("Four connections maximum", Fx.answer(ButtonType.OK));
        assertEquals("Conn: 4", label("vLabelConnInfo"));
    }

    @Test
    void duplicatedOrBlacklistedSerialsAndReportsWithoutCurrencyAreRefused() throws Exception {
        load();
        Fx.Pty pty = pty("counter-r");
        Fx.run(() -> ConnManager.getInstance().connect(pty.app, "A", "B"));
        waitOpen(pty);

        // The same serial twice in one report is refused with the serial named, and nothing is
        // saved.
        pty.send(report("MODE:U1", "CUR: EUR", "20 SA1234567890", "20 SA1234567890"));
        assertEquals("Duplicated Serial Number:\nSA1234567890", Fx.answer(ButtonType.OK));

        MainModel.getInstance().reloadBlacklist(Set.of("UB0987654321"));
        pty.send(report("MODE:U1", "CUR: EUR", "20 SA1234567890", "50 UB0987654321"));
        assertEquals("Blacklisted Serial Number:\nUB0987654321", Fx.answer(ButtonType.OK));

        // An empty currency line gives "CUR not found". After all three refusals the store and the
        // table stay empty.
        pty.send(report("MODE:U1", "", "20 SA1234567890", "50 SA1234567891"));
        assertEquals("CUR not found", Fx.answer(ButtonType.OK));
        assertTrue(DataIO.getCounts(null).isEmpty());
        assertTrue(Fx.call(() -> mTable.getItems().isEmpty()));
    }

    @Test
    void savedCountsOpenNewestFirstAndCanBeSearched() throws Exception {
        long today = System.currentTimeMillis();
        // The first count is five days old and in USD; the second is from today and in EUR.
        saved("old", today - 5 * 86_400_000L, TypeCUR.USD, "Ana", "A12345678B", 20, 1);
        saved("new", today, TypeCUR.EUR, "Bob", "SA1234567890 SA1234567891", 20, 2);
        load();
        // The table lists the newest count first.
        assertEquals(List.of("new", "old"), Fx.call(() -> mTable.getItems().stream().map(Count::getId).toList()));
        assertEquals("Items: 2", label("vLabelItems"));
        // The label sums both totals, 20 + 40, whatever their currencies.
        assertEquals("Total: $60", label("vLabelTotal"));

        Fx.run(() -> {
            ((DatePicker) Fx.find(mView, "vPickerFrom")).setValue(LocalDate.now().minusDays(1));
            Fx.click(Fx.find(mView, "bt_search"));
        });
        Fx.waitFor(() -> mTable.getItems().size() == 1 && "new".equals(mTable.getItems().get(0).getId()));

        Fx.run(() -> {
            // Clearing resets the date; the USD currency and the text "ana" together then leave
            // only the old count.
            Fx.click(Fx.find(mView, "bt_fclear"));
            ((ComboBox<TypeCUR>) Fx.find(mView, "vBoxCur")).setValue(TypeCUR.USD);
            ((TextField) Fx.find(mView, "vFieldSearch")).setText("ana");
            Fx.click(Fx.find(mView, "bt_search"));
        });
        Fx.waitFor(() -> mTable.getItems().size() == 1 && "old".equals(mTable.getItems().get(0).getId()));

        // Clear empties all three filter controls.
        Fx.run(() -> Fx.click(Fx.find(mView, "bt_fclear")));
        assertEquals(null, ((DatePicker) Fx.find(mView, "vPickerFrom")).getValue());
        assertEquals(null, ((ComboBox<?>) Fx.find(mView, "vBoxCur")).getValue());
        assertEquals("", ((TextField) Fx.find(mView, "vFieldSearch")).getText());
    }

    @Test
    void theTableIsExportedToCsvWithTheColumnsChosenInSettings() throws Exception {
        saved("c1", 1_000, TypeCUR.EUR, "Ana", "SA1234567890", 20, 1);
        // "80" is the value that the teller and serial boxes produce in SettingTest, and it gives
        // the six columns checked below.
        System.setProperty(Constants.PROP_CSV_EXPORT, "80");
        load();
        Path csv = Path.of("table.csv");
        Files.deleteIfExists(csv);
        menu("export table csv");
        // The export opens the desktop file dialog, which Fx answers by typing the path.
        Fx.chooseFile("CSV", csv);
        Fx.waitFor(() -> Files.exists(csv));
        // The date uses the "MMMMM dd, yyyy HH:mm" pattern; strings are quoted and numbers are
        // not.
        assertEquals("count_date,cur,pieces,total,teller,sn\n\"" + new SimpleDateFormat("MMMMM dd, yyyy HH:mm").format(1_000L)
                + "\",\"EUR\",1,20,\"Ana\",\"SA1234567890\"\n", Files.readString(csv));
    }

    @Test
    void aNoteIsEditedAndSavedButNotOnAReportOrWithoutASelection() throws Exception {
        saved("c1", 1_000, TypeCUR.EUR, "Ana", "SA1234567890", 20, 1);
        load();
        // With no row selected, edit only shows an alert.
        Fx.run(() -> mTable.getSelectionModel().clearSelection());
        Fx.later(() -> Fx.click(Fx.find(mView, "bt_edit")));
        assertEquals("No count selected", Fx.answer(ButtonType.OK));

        Fx.run(() -> mTable.getSelectionModel().select(0));
        // With a row selected, edit opens the note dialog instead.
        Fx.later(() -> Fx.click(Fx.find(mView, "bt_edit")));
        DialogPane edit = Fx.dialog();
        Fx.run(() -> {
            ((TextArea) Fx.find(edit, "vAreaNote")).setText("checked   twice");
            ((Button) edit.lookupButton(ButtonType.APPLY)).fire();
        });
        Fx.waitFor(() -> mDetails.getText().contains("Notes: checked twice"));
        assertEquals("checked twice", DataIO.getCounts(null).get(0).getNote());

        // Putting a report heading in the details area makes the screen treat it as a report, so
        // the note editor refuses to open.
        Fx.run(() -> mDetails.setText("******** Value-Pieces Report"));
        Fx.later(() -> Fx.click(Fx.find(mView, "bt_edit")));
        assertEquals("Notes not available for this report", Fx.answer(ButtonType.OK));
    }

    @Test
    void selectedCountsAreDeletedAfterConfirmation() throws Exception {
        saved("keep", 1_000, TypeCUR.EUR, "Ana", "SA1234567890", 20, 1);
        saved("drop", 2_000, TypeCUR.EUR, "Ana", "SA1234567891", 20, 1);
        load();
        // Newest first puts "drop" (date 2 000) at index 0.
        Fx.run(() -> mTable.getSelectionModel().clearAndSelect(0));
        Fx.later(() -> Fx.releaseKey(mTable, KeyCode.DELETE));
        // The confirmation shows the number of selected counts in brackets, and OK deletes it from
        // both the store and the table.
        assertEquals("Delete selected counts ? [1]", Fx.answer(ButtonType.OK));
        Fx.waitFor(() -> DataIO.getCounts(null).size() == 1);
        assertEquals("keep", DataIO.getCounts(null).get(0).getId());
        assertEquals(List.of("keep"), Fx.call(() -> mTable.getItems().stream().map(Count::getId).toList()));
    }

    @Test
    void aValueReportNeedsTwoCountsOfOneCurrency() throws Exception {
        // e1 holds 20×2 = 40, e2 holds 20 + 50 = 70, and u1 holds 5 in USD.
        saved("e1", 1_000, TypeCUR.EUR, "Ana", "SA1234567890 SA1234567891", 20, 2);
        saved("e2", 2_000, TypeCUR.EUR, "Ana", "SA1234567892 UB0987654321", 20, 1, 50, 1);
        saved("u1", 3_000, TypeCUR.USD, "Ana", "A12345678B", 5, 1);
        load();
        // Index 0 is u1, the newest; a single selected row is refused.
        Fx.run(() -> mTable.getSelectionModel().clearAndSelect(0));
        menu("report value");
        assertEquals("At least two items must be selected", Fx.answer(ButtonType.OK));

        // All three rows mix EUR and USD, so this selection is refused.
        Fx.run(() -> mTable.getSelectionModel().selectAll());
        menu("report value");
        assertEquals("Select a Single Currency", Fx.answer(ButtonType.OK));

        Fx.run(() -> {
            mTable.getSelectionModel().clearSelection();
            // The range end is exclusive: rows 1 and 2, e2 and e1, both in EUR.
            mTable.getSelectionModel().selectRange(1, 3);
        });
        menu("report value");
        Fx.waitFor(() -> mDetails.getText().startsWith("******** Value-Pieces Report"));
        String text = Fx.call(mDetails::getText);
        assertTrue(text.contains("Counts: 2"), text);
        // Two counts with 4 pieces total 40 + 70 = €110.
        assertTrue(text.endsWith("TOTAL     4         €110"), text);
    }

    @Test
    void aDeveloperComparesAndStagesCounts() throws Exception {
        // Compare and stage are used here under the developer licence.
        MainModel.getInstance().getLicProperty().set(TypeLic.DEV);
        saved("d1", 1_000, TypeCUR.EUR, "Ana", "SA1234567890 SA1234567891", 20, 2);
        saved("d2", 2_000, TypeCUR.EUR, "Ana", "SA1234567891 SA1234567892", 20, 2);
        load();
        Fx.run(() -> mTable.getSelectionModel().selectAll());
        menu("compare counts");
        Fx.waitFor(() -> mDetails.getText().startsWith("!! Compare-Counts Report"));
        // The two counts share serial SA1234567891.
        assertTrue(Fx.call(mDetails::getText).contains("Common in both [1]:\nSA1234567891"));
        Fx.later(() -> Fx.click(Fx.find(mView, "print_file")));
        // The compare report cannot be printed to PDF.
        assertEquals("PDF not implemented for\nthis type of report", Fx.answer(ButtonType.OK));

        Fx.Pty pty = pty("counter-d");
        Fx.run(() -> ConnManager.getInstance().connect(pty.app, "A", "B"));
        waitOpen(pty);
        Fx.run(() -> mTable.getSelectionModel().clearAndSelect(0));
        // Stages the newest count, d2, to be checked against the next report received.
        menu("stage count");
        Fx.run(() -> { }); // the menu has run: the count is staged
        // The report holds exactly d2's serials.
        pty.send(report("MODE:U1", "CUR: EUR", "20 SA1234567892", "20 SA1234567891"));
        // The alert reports a match with the staged count.
        assertEquals("COUNTS ARE EQUAL !!", Fx.answer(ButtonType.OK));
        // The store still holds only the two saved counts, and the table has no more than two
        // rows, so the received report was not added.
        assertEquals(2, DataIO.getCounts(null).size());
        assertFalse(Fx.call(() -> mTable.getItems().size() > 2));
    }
}
