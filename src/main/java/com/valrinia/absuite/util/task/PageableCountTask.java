/*
 * Lays out one count as a list of printable panes, one per page, for printing. The layout has a
 * header block, the note wrapped at LINE_CHAR characters, a value table with a bold total, and
 * then the count's bank-note lines. Each line goes through addLine, which advances a running y
 * position and opens a new pane once the page height is passed. mPosition, mCurrentPane and
 * mPrintablePane therefore carry state across calls; a JavaFX Task runs only once, so this state
 * starts fresh for each instance.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypePaper;
import com.valrinia.absuite.util.Strings;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.print.Paper;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class PageableCountTask extends Task<List<Pane>> {

    private static final Font REGULAR_FONT = Font.loadFont(PrintTask.class.getResourceAsStream("/font/IBMPlexMono-Light.ttf"), 11);
    private static final Font BOLD_FONT = Font.loadFont(PrintTask.class.getResourceAsStream("/font/IBMPlexMono-SemiBold.ttf"), 11);

    private final List<Pane> mPrintablePane;
    private final Count mCount;
    private Pane mCurrentPane;
    private double mPosition;
    private final Paper mPaper;

    private final static int LINE_CHAR = 71;
    private static final double LINE_SPACING = 4.0;
    /**
     * With the 11-point fonts each line takes 15 units: 11 plus 4 of spacing.
     */
    private static final double LINE_HEIGHT = REGULAR_FONT.getSize() + LINE_SPACING;

    public PageableCountTask(Count count) {
        mCount = count;
        mPrintablePane = new ArrayList<>();
        mPaper = TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")).getPaper();
    }

    @Override
    protected List<Pane> call() throws Exception {
        final String symbol = mCount.getCUR().getSymbol();

        //initialize the first page
        mCurrentPane = getPane();
        mPrintablePane.add(mCurrentPane);

        addLine("    Id: " + mCount.getId(), false);
        addLine("  Date: " + Strings.formatFULL(mCount.getDate()), false);
        addLine("ABS Id: " + mCount.getAbsId(), false);
        addLine("Teller: " + mCount.getTeller(), false);
        addLine("   CUR: " + mCount.getCUR(), false);
        addLine(" Notes: ", false);
        // Notes longer than one line go through word wrapping; shorter ones, including an empty
        // note, become a single line.
        if (mCount.getNote().length() > LINE_CHAR) {
            addLines(mCount.getNote(), false);
        } else {
            addLine(mCount.getNote(), false);
        }
        addLine("", false);

        addLine("Value     Pieces    Total", false);
        // Value and piece count alternate in the array, so i steps over the pieces slots and i - 1
        // is the matching value.
        Integer[] valuePieces = mCount.getValuePieces();
        for (int i = 1; i < valuePieces.length; i += 2) {
            // After the symbol, the value is padded to 9 columns and the pieces to 10, matching
            // the header. Value 100 with 3 pieces gives the symbol, "100" and six spaces, "3" and
            // nine spaces, then the symbol and 300.
            addLine(String.format("%s%,-9d%,-10d%s%,d", symbol, valuePieces[i - 1], valuePieces[i], symbol, valuePieces[i - 1] * valuePieces[i]), false);
        }

        addLine(String.format("TOTAL     %,-10d%s%,d", mCount.getPieces(), symbol, mCount.getTotal()), true);
        addLine("", false);

        //add bank notes lines
        mCount.getPrintableBankNotes().forEach(note -> addLine(note, false));

        return mPrintablePane;
    }

    private Pane getPane() {
        Pane pane = new Pane();
        // Panes are the paper width less 108; addLine likewise uses the paper height less 108 as
        // the page limit.
        pane.setPrefWidth(mPaper.getWidth() - 108);
        pane.setMaxWidth(mPaper.getWidth() - 108);
        pane.setPadding(new Insets(0));
        return pane;
    }

    /**
     * Greedy word wrap: lenMax is the current line's length without its trailing space, and a word
     * that would push it past LINE_CHAR flushes the line first. For example, a 3-letter word
     * followed by a 68-letter one gives 3 + 68 + 1 = 72, so the second word starts a new line.
     * Each flushed line keeps a trailing space.
     */
    private void addLines(String multiline, boolean isBold) {
        String[] words = multiline.split("\\s+");
        StringBuilder line = new StringBuilder();
        // Guards against a note that splits into no words at all.
        if (words.length < 1) {
            return;
        }

        int lenMax = words[0].length();
        line.append(words[0]).append(" ");

        for (int i = 1; i < words.length; i++) {
            if (lenMax + words[i].length() + 1 > LINE_CHAR) {
                lenMax = words[i].length();
                addLine(line.toString(), isBold);
                line = new StringBuilder();
            } else {
                lenMax += words[i].length() + 1;
            }
            line.append(words[i]).append(" ");
        }

        if (line.length() > 0) {
            addLine(line.toString(), isBold);
        }
    }

    private void addLine(String text, boolean isBold) {
        // The position is advanced before drawing, so the first line's baseline sits at
        // LINE_HEIGHT rather than at 0.
        mPosition += LINE_HEIGHT;

        // If the paper is 792 units tall, the limit is 684, so 45 lines fit. The 46th line would
        // reach 690, so it opens a new pane and is drawn there at 15.
        if (mPosition > mPaper.getHeight() - 108) {
            mPosition = LINE_HEIGHT;
            mCurrentPane = getPane();
            mPrintablePane.add(mCurrentPane);
        }

        // Blank lines still use up vertical space but add no Text node.
        if (!text.isBlank()) {
            Text txt = new Text(text);
            txt.setX(0);
            txt.setY(mPosition);
            txt.setFont(isBold ? BOLD_FONT : REGULAR_FONT);
            mCurrentPane.getChildren().add(txt);
        }
    }
}
