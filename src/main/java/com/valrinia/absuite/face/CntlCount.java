/*
 * JavaFX controller for the counts screen: it lists stored counts in a multi-select table, shows
 * the selected count's details, and registers with the connection manager to receive live text and
 * finished counts. Search, delete, print or PDF, value report, CSV export and compare each build a
 * Task and run it on the shared executor. The view is then updated in that task's success or
 * failure handler. Text in the details area starting with "****" or "!!" marks a report rather
 * than a single count, and this changes what edit and print do.
 */
package com.valrinia.absuite.face;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.MainCntl;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.contract.TypeCheckbox;
import com.valrinia.absuite.contract.TypeLic;
import com.valrinia.absuite.contract.TypeUI;
import com.valrinia.absuite.model.ConnManager;
import com.valrinia.absuite.model.MainModel;
import com.valrinia.absuite.repo.DataIO;
import com.valrinia.absuite.repo.FileIO;
import com.valrinia.absuite.util.AlertManager;
import com.valrinia.absuite.util.AppLogger;
import com.valrinia.absuite.util.QueryCountBuilder;
import com.valrinia.absuite.util.SoundBox;
import com.valrinia.absuite.util.Strings;
import com.valrinia.absuite.util.task.CompareCountTask;
import com.valrinia.absuite.util.task.DeleteTask;
import com.valrinia.absuite.util.task.PageableCountTask;
import com.valrinia.absuite.util.task.PageableTextTask;
import com.valrinia.absuite.util.task.PrintTask;
import com.valrinia.absuite.util.task.SearchTask;
import com.valrinia.absuite.util.task.ValueReportTask;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class CntlCount implements Initializable, TypeUI {

    @FXML
    private DatePicker vPickerFrom, vPickerTo;
    @FXML
    private ComboBox<TypeCUR> vBoxCur;
    @FXML
    private TextField vFieldSearch;
    @FXML
    private Label vBtSearch, vLabelItems, vLabelTotal;

    @FXML
    private TableView<Count> vTableCount;
    @FXML
    private TableColumn<Count, Long> vColDate;
    @FXML
    private TableColumn<Count, Integer> vColPieces, vColTotal;
    @FXML
    private TableColumn<Count, TypeCUR> vColCUR;

    @FXML
    private TextArea vAreaDetails, vAreaRealTime;
    @FXML
    private Label vLabelConnInfo;

    /**
     * Set after a finished count or a count error. The next data chunk starting with "A" then
     * clears the real-time area and resets the flag, so each new count's stream starts on an empty
     * area.
     */
    private boolean isNewCount;

    /**
     * Registers as the callback target first, then keeps the connection label in step with the
     * list size. The real-time-area style class is added once when at least one connection exists
     * (the contains check prevents duplicates) and removed when the count drops to zero.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ConnManager.getInstance().registerUICntl(this);

        ConnManager.getInstance().getmConnList().addListener((Observable observable) -> {
            int size = ConnManager.getInstance().getmConnList().size();
            vLabelConnInfo.setText("Conn: " + size);
            if (size > 0) {
                if (!vAreaRealTime.getStyleClass().contains("real-time-area")) {
                    vAreaRealTime.getStyleClass().add("real-time-area");
                }
            } else {
                vAreaRealTime.getStyleClass().remove("real-time-area");
            }
        });

        initSearchArea();
        initCountTable();
    }

    /**
     * One handler shared by several FXML nodes, dispatching on the node id; ids not listed are
     * ignored. Consuming the event keeps it from reaching parent handlers.
     */
    @FXML
    private void itemPressed(MouseEvent mouseEvent) {
        mouseEvent.consume();
        switch (((Node) mouseEvent.getSource()).getId()) {
            case "bt_conn":
                AlertManager.showConnDialog();
                break;
            case "bt_search":
                searchPressed();
                break;
            case "bt_fclear":
                // Clears every search filter without running a search; the next search then spans
                // all dates and currencies.
                vPickerFrom.setValue(null);
                vPickerTo.setValue(null);
                vBoxCur.getSelectionModel().clearSelection();
                vFieldSearch.clear();
                break;
            case "bt_edit":
                // Report text in the details area does not belong to one count, so editing notes
                // is refused.
                if (vAreaDetails.getText().startsWith("!!") || vAreaDetails.getText().startsWith("****")) {
                    AlertManager.showAlert("Info", "Notes not available for this report"
                            , Alert.AlertType.INFORMATION);
                    break;
                }
                Count count = vTableCount.getSelectionModel().getSelectedItem();
                if (count == null) {
                    AlertManager.showAlert("Info", "No count selected", Alert.AlertType.INFORMATION);
                    break;
                } else if (AlertManager.showEditCount(count)) {
                    showCount(count);
                    try {
                        DataIO.updateCount(count);
                    } catch (SQLException e) {
                        AlertManager.showAlert("Error", e.getMessage(), Alert.AlertType.ERROR);
                    }
                }
                break;
            case "print_file":
                printPressed(false);
                break;
            case "save_file":
                printPressed(true);
                break;
        }
    }

    @Override
    public void onNewData(String data) {
        // The text area is touched only on the FX thread via runLater, and chunks are appended in
        // arrival order.
        Platform.runLater(() -> {
            if (isNewCount && data.startsWith("A")) {
                vAreaRealTime.clear();
                isNewCount = false;
            }
            vAreaRealTime.appendText(data);
        });
    }

    @Override
    public void onCountError() {
        // Only arms the flag; the area is cleared later, when the next count's data starts.
        isNewCount = true;
    }

    @Override
    public void onNewCount(Count count) {
        // The new count goes to the top of the table and is selected, which through the selection
        // listener shows its details. The flag is armed so the next stream clears the live area.
        Platform.runLater(() -> {
            vTableCount.getItems().add(0, count);
            isNewCount = true;
            // select by default
            vTableCount.getSelectionModel().clearAndSelect(0);
        });
    }

    private void searchPressed() {
        // Converts the pickers to epoch milliseconds at Constants.OFFSET. From is the chosen day's
        // midnight and to is the next day's midnight, so the end day is included. Picking the same
        // day in both gives a window of 86,400,000 ms. An empty picker leaves that side open (0 or
        // Long.MAX_VALUE).
        long from = vPickerFrom.getValue() == null ? 0
                : vPickerFrom.getValue().atTime(0, 0).toEpochSecond(Constants.OFFSET) * 1000;
        long to = vPickerTo.getValue() == null ? Long.MAX_VALUE
                : vPickerTo.getValue().atTime(0, 0).plusDays(1).toEpochSecond(Constants.OFFSET) * 1000;
        QueryCountBuilder builder = new QueryCountBuilder();
        builder.from(from);
        builder.to(to);
        builder.cur(vBoxCur.getValue());
        builder.search(vFieldSearch.getText().trim());

        final Task<List<Count>> t = new SearchTask(builder.build());

        // The search label stays disabled while the task runs. runningUp here is balanced by
        // runningDown in both the success and failure handlers.
        vBtSearch.disableProperty().bind(t.runningProperty());
        MainCntl.runningUp();
        t.setOnSucceeded(event -> {
            // Results replace the table contents; selecting the first row shows its details
            // through the selection listener.
            vTableCount.getItems().clear();
            vBtSearch.disableProperty().unbind();
            MainCntl.runningDown();
            try {
                vTableCount.getItems().addAll(t.get());
                if (!vTableCount.getItems().isEmpty()) {
                    // select by default
                    vTableCount.getSelectionModel().clearAndSelect(0);
                }
            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), MainCntl.class.getName(), Level.SEVERE);
            }
        });
        t.setOnFailed(event -> {
            vBtSearch.disableProperty().unbind();
            MainCntl.runningDown();
            AlertManager.showAlert("Error", t.getException().getMessage(), Alert.AlertType.ERROR);
        });

        Main.EXECUTOR_SERVICE.submit(t);
    }

    private void deleteCountPressed() {
        // The selection is copied because removing rows changes the live selected list. After
        // confirmation the rows leave the table before the delete task runs, so a failed delete
        // shows an error and the rows are not put back.
        if (!vTableCount.getItems().isEmpty()) {
            List<Count> list = new ArrayList<>(vTableCount.getSelectionModel().getSelectedItems());
            if (AlertManager.showConfAlert("", "Delete selected counts ? [" + list.size() + "]")) {
                vTableCount.getItems().removeAll(list);
                DeleteTask task = new DeleteTask(list);
                task.setOnSucceeded(event -> {
                    SoundBox.playSound(SoundBox.Sound.DELETE);
                });
                task.setOnFailed(event -> {
                    AlertManager.showAlert("Error", task.getException().getMessage(), Alert.AlertType.ERROR);
                });
                Main.EXECUTOR_SERVICE.execute(task);
            }
        }
    }

    /**
     * Builds pages in a background task chosen by the details text: "****" text is paginated as a
     * text report, "!!" reports are refused, and otherwise the selected count is paginated. On
     * success the pages are handed to a PrintTask; toPdf is true for save_file and false for
     * print_file.
     */
    private void printPressed(boolean toPdf) {

        final Task<List<Pane>> draw;
        if (vAreaDetails.getText().startsWith("****")) {
            // task is a text report
            draw = new PageableTextTask(vAreaDetails.getText());
        } else if (vAreaDetails.getText().startsWith("!!")) {
            AlertManager.showAlert("Info", "PDF not implemented for\nthis type of report",
                    Alert.AlertType.INFORMATION);
            return;
        } else {
            Count count = vTableCount.getSelectionModel().getSelectedItem();
            if (count == null) {
                AlertManager.showAlert("Info", "No count selected", Alert.AlertType.INFORMATION);
                return;
            }
            // task is a count report
            draw = new PageableCountTask(count);
        }

        draw.setOnFailed(event -> {
            AlertManager.showAlert("Error", draw.getException().getMessage(), Alert.AlertType.INFORMATION);
            MainCntl.runningDown();
            MainCntl.searchFeedback("");
        });

        draw.setOnSucceeded(event -> {
            MainCntl.runningDown();
            MainCntl.searchFeedback("");
            try {
                List<Pane> list = draw.get();
                PrintTask task = new PrintTask(list, toPdf);
                Main.EXECUTOR_SERVICE.execute(task);

            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
            }
        });

        // The running indicator and feedback text are set before the task starts and reset in both
        // handlers.
        MainCntl.runningUp();
        MainCntl.searchFeedback("creating pdf");
        Main.EXECUTOR_SERVICE.execute(draw);
    }

    private void valueReportPressed() {
        // Needs at least two selected counts, all in the first one's currency. For example, three
        // counts where one differs are refused. The resulting report text replaces the details
        // area.
        List<Count> list = new ArrayList<>(vTableCount.getSelectionModel().getSelectedItems());
        if (list.size() < 2) {
            AlertManager.showAlert("Error", "At least two items must be selected", Alert.AlertType.INFORMATION);
            return;
        }

        TypeCUR cur = list.get(0).getCUR();
        for (Count c : list) {
            if (!c.getCUR().equals(cur)) {
                AlertManager.showAlert("Error", "Select a Single Currency", Alert.AlertType.INFORMATION);
                return;
            }
        }

        final ValueReportTask t = new ValueReportTask(list);

        t.setOnSucceeded(event -> {
            try {
                vAreaDetails.setText(t.get());
            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
            }
        });
        t.setOnFailed(event -> {
            AppLogger.getInstance().log("generate report failed", getClass().getName(), Level.SEVERE);
        });

        Main.EXECUTOR_SERVICE.submit(t);
    }

    private void exportCSVPressed() {
        // Writes every row in the table, not just the selection. Optional columns come from a
        // bitmask in a system property that defaults to 0, which leaves only the four fixed
        // columns. Each bit is tested twice, in the same order for the header and for every row,
        // so header names and values stay aligned.
        if (vTableCount.getItems().isEmpty()) {
            return;
        }

        File save = AlertManager.saveFileDialog("CSV", ".csv");
        if (save != null) {
            StringBuilder sb = new StringBuilder();
            // Five M letters give the full month name. For example, with only the teller and note
            // bits set, a row reads "date","CUR",pieces,total,"teller","note".
            SimpleDateFormat sdf = new SimpleDateFormat("MMMMM dd, yyyy HH:mm");
            int flags = Integer.parseInt(System.getProperty(Constants.PROP_CSV_EXPORT, "0"));
            sb.append("count_date,cur,pieces,total");
            if ((flags & TypeCheckbox.cb_countid.getMask()) > 0) sb.append(",count_id");
            if ((flags & TypeCheckbox.cb_absid.getMask()) > 0) sb.append(",abs_id");
            if ((flags & TypeCheckbox.cb_hwid.getMask()) > 0) sb.append(",hw_id");
            if ((flags & TypeCheckbox.cb_teller.getMask()) > 0) sb.append(",teller");
            if ((flags & TypeCheckbox.cb_note.getMask()) > 0) sb.append(",note");
            if ((flags & TypeCheckbox.cb_sn.getMask()) > 0) sb.append(",sn");
            if ((flags & TypeCheckbox.cb_vp.getMask()) > 0) sb.append(",value_pieces");
            sb.append("\n");
            vTableCount.getItems().forEach((count) -> {
                sb.append("\"").append(sdf.format(count.getDate())).append("\",\"")
                        .append(count.getCUR()).append("\",")
                        .append(count.getPieces()).append(",")
                        .append(count.getTotal());
                if ((flags & TypeCheckbox.cb_countid.getMask()) > 0) sb.append(",\"").append(count.getId()).append("\"");
                // Free-text fields are wrapped in quotes with inner quotes doubled, so a note
                // containing a comma or a quote stays in one cell.
                if ((flags & TypeCheckbox.cb_absid.getMask()) > 0) sb.append(",\"").append(String.valueOf(count.getAbsId()).replace("\"", "\"\"")).append("\"");
                if ((flags & TypeCheckbox.cb_hwid.getMask()) > 0) sb.append(",\"").append(String.valueOf(count.getHwId()).replace("\"", "\"\"")).append("\"");
                if ((flags & TypeCheckbox.cb_teller.getMask()) > 0) sb.append(",\"").append(String.valueOf(count.getTeller()).replace("\"", "\"\"")).append("\"");
                if ((flags & TypeCheckbox.cb_note.getMask()) > 0) sb.append(",\"").append(String.valueOf(count.getNote()).replace("\"", "\"\"")).append("\"");
                if ((flags & TypeCheckbox.cb_sn.getMask()) > 0) sb.append(",\"").append(String.valueOf(count.getSnString()).replace("\"", "\"\"")).append("\"");
                if ((flags & TypeCheckbox.cb_vp.getMask()) > 0) sb.append(",\"").append(count.getReadableValuePieces()).append("\"");
                sb.append("\n");
            });
            FileIO.writeTextFile(sb.toString(), save);
        }
    }

    private void comparePressed() {
        // Needs exactly two selected counts, which are passed in selection order as the pair to
        // compare.
        List<Count> list = new ArrayList<>(vTableCount.getSelectionModel().getSelectedItems());
        if (list.size() != 2) {
            AlertManager.showAlert("Warning", "Two items must be selected", Alert.AlertType.WARNING);
            return;
        }

        final CompareCountTask task = new CompareCountTask(list.get(0), list.get(1));

        task.setOnSucceeded(event -> {
            MainCntl.runningDown();
            try {
                vAreaDetails.setText(task.get());
            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
            }
        });

        task.setOnFailed(event -> {
            MainCntl.runningDown();
            AppLogger.getInstance().log("error: " + task.getException().getMessage(),
                    getClass().getName(), Level.SEVERE);
        });

        MainCntl.runningUp();
        Main.EXECUTOR_SERVICE.submit(task);
    }

    private void initSearchArea() {
        vPickerFrom.setConverter(Strings.DATE_CONVERTER);
        vPickerTo.setConverter(Strings.DATE_CONVERTER);
        vBoxCur.getItems().addAll(TypeCUR.values());

        // Recomputes on every change to the table: the item count and the sum of totals, starting
        // from 0, so an empty table shows zero items and a zero total.
        vTableCount.getItems().addListener((Observable observable) -> {
            int t = vTableCount.getItems().stream()
                    .map(Count::getTotal)
                    .reduce(0, Integer::sum);
            vLabelItems.setText(String.format("Items: %,d", vTableCount.getItems().size()));
            vLabelTotal.setText(String.format("Total: $%,2d", t));
        });
    }

    private void initCountTable() {
        vColDate.setCellValueFactory(new PropertyValueFactory<>("date"));
        // The date is stored as a Long and shown through Strings.formatYMD; empty cells are
        // blanked so reused cells show no stale text.
        vColDate.setCellFactory(param -> new TableCell<Count, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText(null);
                } else {
                    setText(Strings.formatYMD(item));
                }
            }
        });

        vColPieces.setCellValueFactory(new PropertyValueFactory<>("pieces"));
        vColCUR.setCellValueFactory(new PropertyValueFactory<>("CUR"));
        vColTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        vColTotal.setCellFactory(param -> new TableCell<Count, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setText(null);
                } else {
                    // Totals get thousands separators, e.g. 1234567 shows as 1,234,567.
                    setText(String.format("%,d", item));
                }
            }
        });

        vTableCount.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // getSelectedItem is the most recently selected row, so with several rows selected the
        // details show that one; no selection clears the area.
        vTableCount.getSelectionModel().selectedItemProperty().addListener(observable -> {
            Count count = vTableCount.getSelectionModel().getSelectedItem();
            if (count != null) {
                showCount(count);
            } else {
                vAreaDetails.clear();
            }
        });
        if (!vTableCount.getItems().isEmpty()) {
            // select by default
            vTableCount.getSelectionModel().select(0);
        }

        // The Delete key follows the same path as the context menu's delete item.
        vTableCount.setOnKeyReleased(event -> {
            event.consume();
            if (event.getCode() == KeyCode.DELETE) {
                deleteCountPressed();
            }
        });

        MenuItem deleteItem = new MenuItem("delete");
        deleteItem.setOnAction(l -> deleteCountPressed());

        MenuItem reportItem = new MenuItem("report value");
        reportItem.setOnAction(l -> valueReportPressed());

        MenuItem exportItem = new MenuItem("export table csv");
        exportItem.setOnAction(l -> exportCSVPressed());

        vTableCount.setContextMenu(new ContextMenu(
                exportItem,
                reportItem,
                new SeparatorMenuItem(),
                deleteItem));

        // The license is read once, when the view is built, so compare and stage appear only if it
        // was DEV at that moment.
        final TypeLic lic = MainModel.getInstance().getLicProperty().get();
        if (lic.equals(TypeLic.DEV)) {
            MenuItem compareItem = new MenuItem("compare counts");
            compareItem.setOnAction(l -> comparePressed());

            MenuItem stageItem = new MenuItem("stage count");
            stageItem.setOnAction(l -> {
                Count count = vTableCount.getSelectionModel().getSelectedItem();
                if (count != null) {
                    MainModel.getInstance().stageCount(count);
                }
            });

            vTableCount.getContextMenu().getItems().addAll(
                    new SeparatorMenuItem(),
                    compareItem,
                    stageItem);
        }

        // add any saved counts
        vTableCount.getItems().addAll(DataIO.getCounts(null));
        // Stored counts are loaded after the listeners are attached, so the labels and the details
        // area reflect them immediately.
        if (!vTableCount.getItems().isEmpty()) {
            // select by default
            vTableCount.getSelectionModel().clearAndSelect(0);
        }
    }

    private void showCount(Count count) {
        vAreaDetails.setText(count.getDetails());

        // Search text longer than eight characters is highlighted at its first occurrence in the
        // details. A nine-character term is selected, but an eight-character one is not.
        if (vFieldSearch.getText().length() > 8) {
            int index = vAreaDetails.getText().indexOf(vFieldSearch.getText());
            if (index >= 0) {
                vAreaDetails.selectRange(index, index + vFieldSearch.getText().length());
            }
        }
    }
}
