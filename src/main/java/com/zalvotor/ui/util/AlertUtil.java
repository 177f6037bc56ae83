/*
 * Builds and shows modal JavaFX dialogs for recurring UI outcomes, each parented to the window the
 * caller passes in. The create, update, delete and load error alerts first set the UI module's
 * processing flag back to false, because the failed operation may have left it true. Every method
 * calls show() rather than showAndWait(), so the caller continues at once while the dialog stays
 * open. Modality and owner are set before show(), since JavaFX rejects both changes once a dialog
 * is showing.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AlertUtil {

    /**
     * The currency is only formatted into the message text, so a null currency appears as the word
     * null.
     */
    public static void alertExchangeRateNotFound(String currency, Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Exchange rate not found!");
        alert.setContentText(String.format("Please add exchange rate for %s in settings first.", currency));
        // Application modality blocks input to every other window of the app until the dialog is
        // closed, even though this call itself returns at once.
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertErrorOnCreateItem(String message, Window owner) {
        // The flag is cleared before the alert is built, so it is already false when the
        // non-blocking dialog appears and the caller's next line runs.
        uiModule().processingProperty().set(false);
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on create item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertErrorOnUpdateItem(String message, Window owner) {
        // Same reset as on create, so a failed save does not leave the processing flag true.
        uiModule().processingProperty().set(false);
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on save item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertErrorOnDeleteItem(String message, Window owner) {
        // Same reset as on create, so a failed delete does not leave the processing flag true.
        uiModule().processingProperty().set(false);
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on delete item!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertErrorOnLoadingData(String message, Window owner) {
        // Same reset as on create, so a failed load does not leave the processing flag true.
        uiModule().processingProperty().set(false);
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Error on loading data!");
        alert.setContentText(message);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The item limit is only stated in the message; this method does not count or check anything.
     */
    public static void alertMaxItemSizeReached(Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Max item size reached!");
        alert.setContentText("You can sell max 45 different items per order.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertAdjustPriceNotAllowed(Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Adjust price not allowed!");
        alert.setContentText("Adjust price on POS not allowed, see Org Settings.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertPrinterNotFound(Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Printer not found!");
        alert.setContentText("Default printer not found, please add a printer first.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertCopiedToClipboard(Window owner) {
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Copied successfully!");
        alert.setContentText("Copied to clipboard.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The warehouse must not be null, because its name is read to build the message.
     */
    public static void alertReservationAddedToCart(Warehouse warehouse, Window owner) {
        var alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Info");
        alert.setHeaderText("Added successfully!");
        alert.setContentText(String.format("Reservations for %s added to cart.", warehouse.getName()));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    public static void alertSelectWarehouseFirst(Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Warning");
        alert.setHeaderText("Warehouse not selected!");
        alert.setContentText("Please select a Warehouse on POS first.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The input is echoed in single quotes as given; for example "12,5" yields "'12,5' is not
     * valid number.".
     */
    public static void alertInvalidNumber(String input,Window owner) {
        var alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Error");
        alert.setHeaderText("Invalid number!");
        alert.setContentText(String.format("'%s' is not valid number.",input));
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * Returns the UIModule component.
     *
     * @return the UIModule instance managed by the ZalvoTor context.
     */
    private static UIModule uiModule() {
        // The module is looked up again on every call, so it always comes from the context
        // ZalvoTorApp holds at that moment.
        return ZalvoTorApp.context().getUiModule();
    }


}
