/*
 * Drives the Setting and Help screens and the blacklist import task. Setting controls write
 * straight into system properties, which FileIO stores and loads again. The tests also cover the
 * bits behind the CSV columns, blacklist import, export and clearing, database export and import,
 * and the licence messages on the Help screen. File dialogs are answered with Fx.chooseFile, and
 * alerts with Fx.answer.
 */
package com.valrinia.absuite;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.contract.TypePaper;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.repo.FileIO;
import com.valrinia.absuite.util.task.BlacklistImportTask;
import com.valrinia.absuite.util.task.PageableCountTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.print.Paper;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingTest {

    @BeforeAll
    static void setUp() {
        Fx.init();
    }

    @Test
    void theAbsIdIsCutTo32CharactersAndKeptAcrossARestart() {
        Parent view = Fx.load("Setting.fxml");
        // A 40-character id keeps its first 32 characters.
        Fx.run(() -> ((TextField) Fx.find(view, "vFieldABSId")).setText("Branch 0042 of the Valrinia Central Bank"));
        assertEquals("Branch 0042 of the Valrinia Cent", System.getProperty(Constants.PROP_ABS_ID));

        // Storing, clearing and then loading shows the value is persisted, not just held in
        // memory.
        FileIO.storeProperties();
        System.clearProperty(Constants.PROP_ABS_ID);
        FileIO.loadProperties();
        assertEquals("Branch 0042 of the Valrinia Cent", System.getProperty(Constants.PROP_ABS_ID));
    }

    @Test
    void thePaperChosenSetsThePrintedPageSize() throws Exception {
        Parent view = Fx.load("Setting.fxml");
        // The paper is stored under its enum name.
        Fx.run(() -> ((ComboBox<TypePaper>) Fx.find(view, "vBoxPaper")).setValue(TypePaper.A4));
        assertEquals("A4", System.getProperty(Constants.PROP_PAPER));
        Count count = new Count("p", 1, "", "", 0, "", "", TypeCUR.EUR, 1, 20, new String[]{"SA1234567890"}, new Integer[]{20, 1});
        // The page pane's preferred width is the A4 width minus 108 points.
        assertEquals(Paper.A4.getWidth() - 108, Fx.result(new PageableCountTask(count)).get(0).getPrefWidth());
    }

    @Test
    void eachCsvBoxSetsItsBitAndShowsItAgain() {
        // Starts with no column selected.
        System.setProperty(Constants.PROP_CSV_EXPORT, "0");
        Parent view = Fx.load("Setting.fxml");
        // The teller and serial boxes end up on; the count id box, fired twice, ends up off and
        // adds nothing.
        Fx.run(() -> {
            ((CheckBox) Fx.find(view, "cb_teller")).fire();
            ((CheckBox) Fx.find(view, "cb_sn")).fire();
            ((CheckBox) Fx.find(view, "cb_countid")).fire();
            ((CheckBox) Fx.find(view, "cb_countid")).fire();
        });
        // The two boxes left on give 80.
        assertEquals("80", System.getProperty(Constants.PROP_CSV_EXPORT));

        // A second load reads the property back into the boxes.
        Parent again = Fx.load("Setting.fxml");
        assertTrue(((CheckBox) Fx.find(again, "cb_teller")).isSelected());
        assertTrue(((CheckBox) Fx.find(again, "cb_sn")).isSelected());
        assertFalse(((CheckBox) Fx.find(again, "cb_countid")).isSelected());
    }

    @Test
    void aBlacklistFileIsImportedThenClearedAfterConfirmation() throws Exception {
        // The input mixes lower case, comma and line separators, a duplicate and blank lines.
        Path file = Files.writeString(Path.of("blacklist-in.txt"), "sa1234567890, ub0987654321\nSA1234567890\n\n");
        Fx.result(new BlacklistImportTask(file.toFile()));
        // An upper-case lookup finds a serial given in lower case, so entries are compared in
        // upper case.
        assertTrue(MainModel.getInstance().isBlacklisted("UB0987654321"));
        // The duplicate collapses, leaving two entries, and the file written holds one line for
        // each.
        assertEquals(2, MainModel.getInstance().getBlacklistSize());
        assertEquals(2, Files.readString(Path.of(Constants.FILE_BL)).split("\n").length);

        Parent view = Fx.load("Setting.fxml");
        TextArea area = Fx.find(view, "vAreaBL");
        assertEquals("Blacklist: 2", ((Label) Fx.find(view, "vLableBl")).getText());
        Path csv = Path.of("blacklist.csv");
        Files.deleteIfExists(csv);
        // The second context-menu item is the CSV export.
        Fx.later(() -> area.getContextMenu().getItems().get(1).fire());
        Fx.chooseFile("CSV file", csv);
        Fx.waitFor(() -> Files.exists(csv));
        // Compared as sets: only the content is checked, not the order.
        assertEquals(Set.of("SA1234567890", "UB0987654321"), Set.of(Files.readString(csv).split("\n")));
        // The delete key asks for confirmation. OK empties the area, the in-memory list and the
        // blacklist file.
        Fx.later(() -> Fx.releaseKey(area, KeyCode.DELETE));
        assertEquals("Delete Blacklist ??", Fx.answer(ButtonType.OK));
        assertEquals("", Fx.call(area::getText));
        assertEquals(0, MainModel.getInstance().getBlacklistSize());
        assertEquals("", Files.readString(Path.of(Constants.FILE_BL)));
    }

    @Test
    void aMissingOrTooBigBlacklistFileIsRefused() throws Exception {
        BlacklistImportTask missing = new BlacklistImportTask(new File("no-such-file.txt"));
        // The task fails with an ExecutionException from get and sets a message that getMess
        // reads.
        assertThrows(ExecutionException.class, () -> Fx.result(missing));
        assertEquals("NOT SUCH FILE", missing.getMess());

        // 400 copies of a 13-character entry make a 5 200-character file, which is refused as too
        // big.
        Path big = Files.writeString(Path.of("blacklist-big.txt"), "SA1234567890,".repeat(400));
        BlacklistImportTask tooBig = new BlacklistImportTask(big.toFile());
        assertThrows(ExecutionException.class, () -> Fx.result(tooBig));
        assertEquals("FILE TOO BIG", tooBig.getMess());
    }

    @Test
    void anExportedDatabaseIsImportedBackWithEachCountOnce() throws Exception {
        // Two counts with different ids but the same serial are saved to an empty store.
        DataIO.deleteCounts(DataIO.getCounts(null));
        for (String id : List.of("x1", "x2")) {
            DataIO.saveCount(new Count(id, 1, "", "", 0, "", "", TypeCUR.EUR, 1, 20, new String[]{"SA1234567890"}, new Integer[]{20, 1}));
        }
        Parent view = Fx.load("Setting.fxml");
        Path export = Path.of("export.db");
        Files.deleteIfExists(export);
        Fx.later(() -> Fx.click(Fx.find(view, "link_export")));
        Fx.chooseFile("Export SQLite", export);
        assertEquals("Database successfuly exported", Fx.answer(ButtonType.OK));
        // One count is removed so the import has something to bring back.
        DataIO.deleteCounts(DataIO.getCounts(null).subList(0, 1));

        Fx.later(() -> Fx.click(Fx.find(view, "link_import")));
        Fx.chooseFile("Import SQLite", export);
        assertEquals("Database successfuly imported", Fx.answer(ButtonType.OK));
        // After the import each id appears exactly once, so the count still in the store was not
        // duplicated.
        assertEquals(List.of("x1", "x2"), DataIO.getCounts(null).stream().map(Count::getId).sorted().toList());

        // A plain text file makes the import fail with a message that contains "not a database".
        Path notADatabase = Files.writeString(Path.of("not-a.db"), "plain text");
        Fx.later(() -> Fx.click(Fx.find(view, "link_import")));
        Fx.chooseFile("Import SQLite", notADatabase);
        assertTrue(Fx.answer(ButtonType.OK).contains("not a database"));
    }

    @Test
    void helpActivationKnowsTheActiveLicence() {
        Parent view = Fx.load("Help.fxml");
        TextField key = Fx.find(view, "vFieldLic");
        // The key field is still empty, yet the developer message shows, so under a developer
        // licence the licence check comes first.
        MainModel.getInstance().getLicProperty().set(TypeLic.DEV);
        Fx.later(() -> Fx.click(Fx.find(view, "bt_activate")));
        assertEquals("A Developer license is already active", Fx.answer(ButtonType.OK));

        MainModel.getInstance().getLicProperty().set(TypeLic.PRO);
        // Under the pro licence a key that is too short is refused before the licence check.
        Fx.run(() -> key.setText("AAAAA-BBBBB"));
        Fx.later(() -> Fx.click(Fx.find(view, "bt_activate")));
        assertEquals("Enter a valid license key", Fx.answer(ButtonType.OK));

        // A well-formed key then reaches the check of the active licence.
        Fx.run(() -> key.setText("AAAAA-BBBBB-CCCCC-DDDDD-EEEEE"));
        Fx.later(() -> Fx.click(Fx.find(view, "bt_activate")));
        assertEquals("A Pro license is already active", Fx.answer(ButtonType.OK));
        MainModel.getInstance().getLicProperty().set(TypeLic.FREE_TRIAL);
    }
}
