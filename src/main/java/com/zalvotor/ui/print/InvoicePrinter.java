/*
 * Sends a receipt from an InvoicePrintingPoint to a printer or to the clipboard. printInvoice
 * picks the path from the workspace item's components: with the thermal-printer component, the
 * ESC/POS bytes from drawESCInvoice go straight to the default print service; otherwise print
 * draws the receipt on a canvas and prints it through a JavaFX printer job after the print dialog.
 * The dialog path and the clipboard copy both draw the delivery note instead of the invoice when
 * the item has the delivery-note component.
 */
package com.zalvotor.ui.print;

import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.org.AppendableComponent;

import java.io.ByteArrayInputStream;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Window;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class InvoicePrinter {

    public static void printInvoice(InvoicePrintingPoint printingPoint, final WorkspaceItem item, final Window window) {
        // A null item, or one without the thermal component, takes the dialog path.
        if (item != null && item.getAppendableComponentList().contains(AppendableComponent.POS_THERMAL_PRINTER)) {
            printESC(printingPoint, window);
        } else {
            print(printingPoint, item, window);
        }
    }

    public static void copyInvoiceToClipboard(InvoicePrintingPoint printingPoint, final WorkspaceItem item, final Window window) {
        Canvas canvas;

        if (item != null &&
                item.getAppendableComponentList().contains(AppendableComponent.POS_DELIVERY_NOTE_PRINTER)) {
            canvas = printingPoint.createDeliveryNote().drawDeliveryNote();
        } else {
            canvas = printingPoint.createInvoice().drawInvoice();
        }

        // The canvas size is cast to int, truncating 226.8 to 226, and a snapshot with null
        // parameters copies the canvas into that image.
        WritableImage writableImage = new WritableImage((int) canvas.getWidth(), (int) canvas.getHeight());
        canvas.snapshot(null, writableImage);

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putImage(writableImage);

        // setContent replaces whatever the system clipboard held.
        clipboard.setContent(content);

        AlertUtil.alertCopiedToClipboard(window);
    }

    public static void print(InvoicePrintingPoint printingPoint, final WorkspaceItem item, final Window window) {
        Printer printer = Printer.getDefaultPrinter();

        // With no default printer the user gets an alert and no dialog is shown.
        if (printer == null) {
            AlertUtil.alertPrinterNotFound(window);
            return;
        }

        // The canvas is printed at its own size on an A4 portrait page with the printer's smallest
        // margins.
        PageLayout layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);

        PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
        boolean proceed = printerJob.showPrintDialog(window);

        if (proceed) {
            printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

            boolean success;

            if (item != null &&
                    item.getAppendableComponentList().contains(AppendableComponent.POS_DELIVERY_NOTE_PRINTER)) {
                success = printerJob.printPage(layout, printingPoint.createDeliveryNote().drawDeliveryNote());
            } else {
                success = printerJob.printPage(layout, printingPoint.createInvoice().drawInvoice());
            }

            // endJob runs only when printPage succeeded; failure and cancelling both just write a
            // message to standard output, with no alert.
            if (success) {
                printerJob.endJob();
            } else {
                System.out.println("Printing failed.");
            }
        } else {
            System.out.println("Printing canceled by the user.");
        }
    }

    public static void printESC(InvoicePrintingPoint printingPoint, final Window window) {
        // The receipt goes to the system's default printer, as the dialog print does, and only if
        // it accepts AUTOSENSE streams; any other printer would print the ESC/POS bytes as garbage.
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        // The array holds zero or one services, so the loop below runs at most once.
        PrintService[] services = defaultService == null ? new PrintService[0] : new PrintService[]{defaultService};
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        for (PrintService service : services) {
            if (service.isDocFlavorSupported(flavor)) {
                DocPrintJob printJob = service.createPrintJob();

                // The receipt bytes are built only after the service accepts the flavour.
                Doc doc = new SimpleDoc(
                        new ByteArrayInputStream(printingPoint.createInvoice().drawESCInvoice()),
                        flavor, null);

                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

                try {
                    printJob.print(doc, attributes);
                    // Returns after the first successful submission; a thrown exception falls
                    // through to the not-found alert.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when there is no default service, the service rejects the flavour, or printing
        // threw.
        AlertUtil.alertPrinterNotFound(window);
    }
}
