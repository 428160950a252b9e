/*
 * Sends a list of prepared panes to a printer, one pane per page, on the paper named by the paper
 * property. For file output it prefers any printer whose name contains "pdf". On Windows that path
 * prints straight away; every other case shows the print dialog over the main stage and prints
 * only if the user accepts.
 */
package com.valrinia.absuite.util.task;

import com.valrinia.absuite.Main;
import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeOS;
import com.valrinia.absuite.contract.TypePaper;

import java.util.List;

import javafx.concurrent.Task;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.layout.Pane;

public class PrintTask extends Task<Void> {

    private final Paper mPaper;
    private final boolean mIsToFile;
    private final List<Pane> mPrintablePane;

    public PrintTask(List<Pane> printablePane, boolean isToFile) {
        mPrintablePane = printablePane;
        mPaper = TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")).getPaper();
        mIsToFile = isToFile;
    }

    @Override
    protected Void call() throws Exception {
        Printer printer = Printer.getDefaultPrinter();
        // The layout is built from the default printer, even when a PDF printer is chosen below.
        PageLayout pageLayout = printer.createPageLayout(mPaper, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT);

        PrinterJob job = PrinterJob.createPrinterJob();

        //looking for a PDF printer
        if (mIsToFile) {
            for (Printer item : Printer.getAllPrinters()) {
                if (item.getName().toLowerCase().contains("pdf")) {
                    printer = item;
                    break;
                }
            }

            // Keeps the default printer when no printer name matches.
            job.setPrinter(printer);
        }

        job.getJobSettings().setPageLayout(pageLayout);
        job.getJobSettings().setJobName("ABSuite Printing");
        job.getJobSettings().setCopies(1);
        // Pages are numbered from 1 to the number of panes.
        job.getJobSettings().setPageRanges(new PageRange[]{new PageRange(1, mPrintablePane.size())});

        //on Windows print to PDF without showing the dialog
        if (mIsToFile && Constants.TYPE_OS.equals(TypeOS.Windows)) {
            boolean ok = true;
            for (Pane pane : mPrintablePane) {
                // Once a page fails, && skips the remaining pages, and endJob is not called.
                ok = ok && job.printPage(pane);
            }
            if (ok) {
                job.endJob();
            }
        } else if (job.showPrintDialog(Main.STAGE)) {
            boolean ok = true;
            for (Pane pane : mPrintablePane) {
                ok = ok && job.printPage(pane);
            }
            if (ok) {
                job.endJob();
            }
        }
        return null;
    }

}
