/*
 * Builds a till receipt from the organization, the cashier, preformatted totals and a list of
 * items, and renders it in two ways. drawInvoice paints it onto a JavaFX canvas sized in the
 * constructor, and drawESCInvoice writes the same content as an ESC/POS byte stream for a thermal
 * printer. Both follow the same order: organization name, order number, current date, cashier, a
 * rule, each item with its quantity-times-price line and any discount, a rule, the six totals,
 * then a thank-you line. Labels come from MvvmFX.i18n keys.
 */
package com.zalvotor.ui.print;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;

import com.zalvotor.ui.util.MvvmFX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class Invoice {

    private final Organization org;
    private final Member member;
    private final String orderNumber;
    /**
     * sum through tax arrive as display strings and are printed verbatim; nothing here derives
     * them from the item lines.
     */
    private final String sum;

    private final String totalAmount;
    private final String totalDiscount;
    private final String paidAmount;
    private final String change;
    private final String tax;

    private final List<Item> itemList;
    private final Canvas canvas;

    public Invoice(
        final Organization org,
        final Member member,
        final String orderNumber,
        final String sum,
        final String totalAmount,
        final String totalDiscount,
        final String paidAmount,
        final String change,
        final String tax,
        final List<Item> itemList
    ) {
        this.org = org;
        this.member = member;
        this.orderNumber = orderNumber;
        this.sum = sum;
        this.totalAmount = totalAmount;
        this.totalDiscount = totalDiscount;
        this.paidAmount = paidAmount;
        this.change = change;
        this.tax = tax;
        this.itemList = itemList;

        // 8 cm is 8 × 0.3937 × 72, about 226.8 points wide.
        double width = convertCMToPoints(8);
        // Height is a 12 cm base plus one centimetre per item, so 3 items give 15 cm, about 425.2
        // points; each item uses 20 or 30 points of text, about 0.7 to 1.06 cm.
        double height = convertCMToPoints(12 + itemList.size());
        this.canvas = new Canvas(width, height);
    }

    /**
     * Paints onto the canvas created in the constructor and returns that same object; each call
     * first fills it white, so a second call redraws over the first.
     */
    public Canvas drawInvoice() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFontSmoothingType(FontSmoothingType.LCD);
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());
        gc.setFont(Font.font("Arial", 9));
        gc.setFill(Color.BLACK);

        try {
            // x is a 20-point margin and right mirrors it, so on the 226.8-point canvas
            // right-aligned values end near 206.8 after subtracting their measured width from
            // right.
            double x = 20;
            double right = gc.getCanvas().getWidth() - x;

            // Centred against right rather than the full width, so the title sits about 10 points
            // left of true centre.
            gc.fillText(org.getName(), (right - getTextWidth(gc, org.getName()))/2, 30);

            gc.fillText(MvvmFX.i18n("Invoice.orderNumber"), x, 60);
            gc.fillText(orderNumber, right - getTextWidth(gc, orderNumber), 60);

            gc.fillText(MvvmFX.i18n("Invoice.date"), x, 80);

            // The date is the current time when drawing, not when the Invoice was built.
            String dt = ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            gc.fillText(dt, right - getTextWidth(gc, dt), 80);

            gc.fillText(MvvmFX.i18n("Invoice.cashier"), x, 100);
            gc.fillText(member.getFirstName(), right - getTextWidth(gc, member.getFirstName()), 100);

            gc.strokeLine(x, 110, right, 110);

            // Baselines step down the canvas: header rows at 30, 60, 80 and 100, the rule at 110,
            // and items from 130.
            int nextLine = 130;

            for (Item item : itemList) {
                // BigDecimal.valueOf(2.0) has scale 1, so a price of 1.50 gives 3.000 and the text
                // reads 2.0*1.50=3.000.
                BigDecimal total = item.price.multiply(BigDecimal.valueOf(item.measurementUnitValue));
                String price = item.measurementUnitValue + "*" + item.price + "=" + total;

                gc.fillText(item.title, x, nextLine);
                nextLine += 10;

                gc.fillText(price, right - getTextWidth(gc, price), nextLine);
                nextLine += 10;

                // intValue drops the fraction, so a discount of 0.5 counts as 0 and gets no line.
                if (item.discount.intValue() > 0) {
                    String discount = MvvmFX.i18n("Invoice.discount") + item.discount;

                    gc.fillText(discount, right - getTextWidth(gc, discount), nextLine);
                    nextLine += 10;
                }
            }

            // The closing rule sits at the baseline after the last item line; each total row then
            // advances 20 points.
            gc.strokeLine(x, nextLine, right, nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.sum"), x, nextLine);
            gc.fillText(sum, right - getTextWidth(gc, sum), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.totalDiscount"), x, nextLine);
            gc.fillText(totalDiscount, right - getTextWidth(gc, totalDiscount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.totalAmount"), x, nextLine);
            gc.fillText(totalAmount, right - getTextWidth(gc, totalAmount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.tax"), x, nextLine);
            gc.fillText(tax, right - getTextWidth(gc, tax), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.paidAmount"), x, nextLine);
            gc.fillText(paidAmount, right - getTextWidth(gc, paidAmount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("Invoice.change"), x, nextLine);
            gc.fillText(change, right - getTextWidth(gc, change), nextLine);

            // The font changes before thankYou is measured, because getTextWidth reads the
            // context's current font; measuring first would centre the bold text by its regular
            // width.
            gc.setFont(Font.font("Arial", FontWeight.BOLD,12));

            String thankYou = MvvmFX.i18n("Invoice.thankYou");

            // Drawn 30 points below the change row and centred the same way as the title.
            gc.fillText(thankYou, (right - getTextWidth(gc, thankYou))/2,  nextLine + 30);

        } catch (Exception e) {
            // Any exception stops drawing where it happened; the trace is printed and the canvas
            // is returned with whatever was painted so far.
            e.printStackTrace();
        }

        return canvas;
    }

    /**
     * Collects the receipt in memory and returns the bytes; after an exception, the bytes written
     * so far are returned without the cut command.
     */
    public byte[] drawESCInvoice() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {

            // ESC @: initialize printer
            stream.write(new byte[]{0x1B, 0x40});
            // ESC a 1: center alignment
            stream.write(new byte[]{0x1B, 0x61, 0x01});
            // Text is encoded as ISO-8859-1, and String.getBytes replaces characters outside that
            // set with '?'.
            stream.write(org.getName().getBytes(StandardCharsets.ISO_8859_1));
            stream.write('\n');
            // ESC a 0: left alignment
            stream.write(new byte[]{0x1B, 0x61, 0x00});

            // Each label and value pair becomes one 32-column line built by printRightAlignedText.
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.orderNumber"), orderNumber);

            String dt = ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.date"), dt);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.cashier"), member.getFirstName());

            stream.write("-----------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            for (Item item : itemList) {
                BigDecimal total = item.price.multiply(BigDecimal.valueOf(item.measurementUnitValue));
                String price = item.measurementUnitValue + "*" + item.price + "=" + total;

                stream.write(item.title.getBytes(StandardCharsets.ISO_8859_1));
                stream.write('\n');

                // An empty left text pushes the price to the right edge of the line.
                printRightAlignedText(stream, "", price);

                if (item.discount.intValue() > 0) {
                    String discount = MvvmFX.i18n("Invoice.discount") + item.discount;

                    printRightAlignedText(stream, "", discount);
                }
            }

            stream.write("-----------------------------\n".getBytes(StandardCharsets.ISO_8859_1));

            printRightAlignedText(stream, MvvmFX.i18n("Invoice.sum"), sum);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.totalDiscount"), totalDiscount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.totalAmount"), totalAmount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.tax"), tax);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.paidAmount"), paidAmount);
            printRightAlignedText(stream, MvvmFX.i18n("Invoice.change"), change);

            stream.write('\n');

            // ESC/POS alignment stays in effect until changed, so the thank-you line needs
            // centring switched back on.
            stream.write(new byte[]{0x1B, 0x61, 0x01});
            stream.write(MvvmFX.i18n("Invoice.thankYou").getBytes(StandardCharsets.ISO_8859_1));
            stream.write('\n');

            // GS V 0: cut paper
            stream.write(new byte[]{0x1D, 0x56, 0x00});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream.toByteArray();
    }

    /**
     * Pads by character count, not printed width, for a 32-column line: label Sum (3) and value
     * 12.50 (5) get 24 spaces. When the two texts reach 32 characters or more, padding is zero or
     * negative, no spaces are written and the texts run together.
     */
    private void printRightAlignedText(ByteArrayOutputStream stream, String leftText, String rightText) throws IOException {
        int lineWidth = 32;

        int rightTextWidth = rightText.length();
        int leftTextWidth = leftText.length();

        int padding = lineWidth - (leftTextWidth + rightTextWidth);

        stream.write(leftText.getBytes(StandardCharsets.ISO_8859_1));

        for (int i = 0; i < padding; i++) {
            stream.write(' ');
        }

        stream.write(rightText.getBytes(StandardCharsets.ISO_8859_1));
        stream.write('\n');
    }

    /**
     * One order line as both renderers read it; the fields are package-private and read directly
     * by the draw methods.
     */
    public static class Item {

        final String title;
        final BigDecimal price;
        final BigDecimal discount;
        /**
         * Quantity is multiplied into the price through BigDecimal.valueOf and printed with
         * Double's toString, so a quantity of 2 shows as 2.0.
         */
        final Double measurementUnitValue;

        public Item(String title, BigDecimal price, BigDecimal discount, Double measurementUnitValue) {
            this.title = title;
            this.price = price;
            this.discount = discount;
            this.measurementUnitValue = measurementUnitValue;
        }
    }

    /**
     * Measures text with an off-scene Text node given the context's current font, so callers must
     * set the font first; the width in points is used to right-align or centre.
     */
    private double getTextWidth(GraphicsContext gc, String text) {
        Font font = gc.getFont();
        Text helper = new Text(text);
        helper.setFont(font);
        return helper.getLayoutBounds().getWidth();
    }

    /**
     * Converts at 72 points per inch, so 1 cm is about 28.35 points.
     */
    private double convertCMToPoints(double cm) {
        double inches = cm * 0.3937007874;

        return inches * 72;
    }
}
