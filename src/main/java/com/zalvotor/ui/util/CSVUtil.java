/*
 * Writes the visible columns and every row of a JavaFX TableView to a time-stamped CSV file under
 * the user's home directory, then reports the result in a modal dialog. The UI module's processing
 * flag is set to true while the export runs and set to false before the dialog appears. Each row
 * is built column by column: a top-level column that has children expands into one cell per child,
 * at one level of nesting only. Any exception is printed and makes the export count as failed, so
 * the dialog still appears.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.ui.ZalvoTorApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.time.ZonedDateTime;

import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Window;

@SuppressWarnings("DuplicatedCode")
public class CSVUtil {

    public static void download(TableView<?> dataTable, String directory, String name, boolean hasNestedColumn) {
        String path = null;
        boolean written = false;
        try {
            uiModule().processingProperty().set(true);
            var time = ZonedDateTime.now().format(TimeUtil.DATE_TIME_FILE_SUFFIX);
            // Holds the directory, not the file; a home of /home/u and a directory of orders give
            // /home/u/Zalvotor/orders, and the alert shows this path.
            path = String.join(File.separator, System.getProperty("user.home"), "Zalvotor", directory);
            var dir = new File(path);
            // Writes nothing when the directory neither exists nor can be created, and the alert
            // then reports the failure.
            if (dir.exists() || dir.mkdirs()) {
                // The file name is the given name, then the time suffix, then .csv, so repeated
                // exports do not overwrite each other unless they fall in the same time slot.
                var filePath = String.join(File.separator, path, name + time + ".csv");
                // The writer is closed before written is set, so a failure while flushing or
                // closing also reports the download as failed.
                try (var writer = new BufferedWriter(new FileWriter(filePath))) {
                    String header;
                    String data;
                    // The extra top header row lines parent titles up with their children: a
                    // parent Price with three children gives "Price,,", which spans three cells
                    // above the child header row.
                    if(hasNestedColumn) {
                        header = String.join(",", dataTable.getColumns().stream()
                                .filter(TableColumnBase::isVisible)
                                .map(col -> {
                                    if (!col.getColumns().isEmpty()){
                                        return col.getText() + ",".repeat(col.getColumns().size() - 1);
                                    }
                                    return col.getText();
                                }).toList());
                        writer.write(header);
                        writer.newLine();
                    }
                    // Only top-level visibility is checked; every child of a visible parent is
                    // written, whether or not that child is visible.
                    header = String.join(",", dataTable.getColumns().stream()
                            .filter(TableColumnBase::isVisible)
                            .map(col -> {
                                if (!col.getColumns().isEmpty()){
                                    return String.join(",", col.getColumns().stream().map(TableColumnBase::getText).toList());
                                }
                                return col.getText();
                            }).toList());
                    writer.write(header);
                    writer.newLine();
                    for (var i = 0; i < dataTable.getItems().size(); i++) {
                        // A copy of the loop index is needed because the lambdas below can capture
                        // only effectively final variables.
                        var index = i;
                        data = String.join(",", dataTable.getColumns().stream()
                                .filter(TableColumnBase::isVisible)
                                .map(col -> {
                                    if (!col.getColumns().isEmpty()){
                                        return String.join(",", col.getColumns().stream()
                                                .map(child-> getCellData(child,index)).toList());
                                    }
                                    return getCellData(col,index);
                                }).toList());
                        writer.write(data);
                        writer.newLine();
                    }
                }
                written = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs whether the export succeeded or threw, because the exception was caught above.
        uiModule().processingProperty().set(false);
        var alert = new Alert(written ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING);
        alert.setTitle("Download");
        alert.setHeaderText(written ? "Download success!" : "Download failed!");
        alert.setContentText((written ? "File downloaded into: " : "File could not be written into: ") + path);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(getOwner());
        alert.show();
    }

    private static String getCellData(TableColumn<?,?> column, int index){
        // The value comes from the column's cell value factory for that row index, not from the
        // rendered cell text.
        var value = column.getCellData(index);
        if (value instanceof BigDecimal decimal) {
            return CurrencyUtil.format(decimal);
        }
        // Commas become dots so that a value cannot split into extra CSV cells; for example "1,5"
        // is written as "1.5", and null is written as an empty cell.
        return value!=null ? value.toString().replaceAll(",",".") : "";
    }

    private static Window getOwner() {
        return ZalvoTorApp.context().getScene().getWindow();
    }

    private static UIModule uiModule() {
        return ZalvoTorApp.context().getUiModule();
    }

}
