package com.zalvotor.ui.print;

/**
 * A screen that can print the order it shows, as a receipt or as a delivery note.
 */
public interface InvoicePrintingPoint {

    /**
     * Builds a receipt for the order the screen shows.
     */
    Invoice createInvoice();

    /**
     * The same order, as a delivery note.
     */
    DeliveryNote createDeliveryNote();
}
