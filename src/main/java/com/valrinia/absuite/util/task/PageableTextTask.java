/*
 * Splits a text on newlines and lays it out as a list of printable panes, one per page. Every line
 * uses the regular font except the last, which is bold. addLine advances mPosition by LINE_HEIGHT,
 * starts a new pane once the paper height less 108 is passed, and skips drawing blank lines.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypePaper;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.print.Paper;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class PageableTextTask extends Task<List<Pane>> {

    private static final Font REGULAR_FONT = Font.loadFont(PrintTask.class.getResourceAsStream("/font/IBMPlexMono-Light.ttf"), 11);
    private static final Font BOLD_FONT = Font.loadFont(PrintTask.class.getResourceAsStream("/font/IBMPlexMono-SemiBold.ttf"), 11);

    private final String mText;
    private final List<Pane> mPrintablePane = new ArrayList<>();
    private Pane mCurrentPane;
    private double mPosition;
    /**
     * The paper is resolved from the paper property when the instance is created, with LETTER as
     * the default name.
     */
    private final Paper mPaper = TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")).getPaper();

    private static final double LINE_SPACING = 4.0;
    private static final double LINE_HEIGHT = REGULAR_FONT.getSize() + LINE_SPACING;

    public PageableTextTask(String text) {
        mText = text;
    }

    @Override
    protected List<Pane> call() throws Exception {

        //initialize the first page
        mCurrentPane = getPane();
        mPrintablePane.add(mCurrentPane);

        // split drops trailing empty strings, so for text ending in newlines the last non-empty
        // line is the bold one; an empty text yields one blank line.
        String[] lines = mText.split("\n");

        //print the leading lines in regular font, then the last one in bold
        for (int i = 0; i < lines.length - 1; i++) {
            addLine(lines[i], false);
        }

        addLine(lines[lines.length - 1], true);

        return mPrintablePane;
    }

    private Pane getPane() {
        Pane pane = new Pane();
        pane.setPrefWidth(mPaper.getWidth() - 108);
        pane.setMaxWidth(mPaper.getWidth() - 108);
        pane.setPadding(new Insets(0));
        return pane;
    }

    private void addLine(String text, boolean isBold) {
        mPosition += LINE_HEIGHT;

        if (mPosition > mPaper.getHeight() - 108) {
            mPosition = LINE_HEIGHT;
            mCurrentPane = getPane();
            mPrintablePane.add(mCurrentPane);
        }

        if (!text.isBlank()) {
            Text txt = new Text(text);
            txt.setX(0);
            txt.setY(mPosition);
            txt.setFont(isBold ? BOLD_FONT : REGULAR_FONT);
            mCurrentPane.getChildren().add(txt);
        }
    }
}
