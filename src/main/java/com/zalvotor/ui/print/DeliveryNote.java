/*
 * Lays out an A4 delivery note on a JavaFX Canvas sized in points. The constructor stores
 * preformatted strings for the totals and the item list, and creates the canvas once.
 * drawDeliveryNote paints a white page, a header with date, order number, cashier, sender and
 * recipient, a table with one row per item, and a block of totals, then returns that same canvas.
 * Labels come from i18n keys, and right-aligned text is placed by measuring its width in the
 * current font with getTextWidth.
 */
package com.zalvotor.ui.print;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.sales.Customer;

import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class DeliveryNote
{
    private final static double A4_WIDTH_MM = 210;
    private final static double A4_HEIGHT_MM = 297;

    private final Organization org;
    private final Member member;
    private final Customer customer;
    private final String orderNumber;
    private final String sum;
    private final String totalAmount;
    private final String totalDiscount;
    private final String paidAmount;
    private final String change;
    private final String tax;
    private final List<Invoice.Item> itemList;
    private final Canvas canvas;

    public DeliveryNote(Organization org, Member member, Customer customer,
                        String orderNumber, String sum, String totalAmount,
                        String totalDiscount, String paidAmount, String change,
                        String tax, List<Invoice.Item> itemList)
    {
        this.org = org;
        this.member = member;
        this.customer = customer;
        this.orderNumber = orderNumber;
        this.sum = sum;
        this.totalAmount = totalAmount;
        this.totalDiscount = totalDiscount;
        this.paidAmount = paidAmount;
        this.change = change;
        this.tax = tax;
        this.itemList = itemList;

        // Gives about 595.3 × 841.9 points for 210 × 297 mm.
        double width = convertMMToPoints(A4_WIDTH_MM);
        double height = convertMMToPoints(A4_HEIGHT_MM);
        this.canvas = new Canvas(width, height);
    }

    public Canvas drawDeliveryNote() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFontSmoothingType(FontSmoothingType.LCD);
        gc.setFill(Color.WHITE);
        // The page is filled white first so the canvas is opaque behind the text, then the fill
        // switches to black for drawing text.
        gc.fillRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());
        gc.setFill(Color.BLACK);

        try {
            double x = 40;
            // Right-aligned text ends 60 points from the page edge, about 535.3 on an A4 canvas,
            // by starting at right minus its measured width.
            double right = gc.getCanvas().getWidth() - 60;

            gc.setFont(Font.font("Arial", FontWeight.BOLD, 18));
            gc.fillText(MvvmFX.i18n("DeliveryNote.title"), x, 30);

            gc.setFont(Font.font("Arial", 12));
            // The date is taken at drawing time, not passed in, so each call prints the current
            // date and time.
            String dt = MvvmFX.i18n("DeliveryNote.date") + " " + ZonedDateTime.now().format(TimeUtil.LOCAL_DATE_TIME);
            gc.fillText(dt, right - getTextWidth(gc, dt), 30);

            String orderNo = MvvmFX.i18n("DeliveryNote.orderNumber") + " " + orderNumber;
            gc.fillText(orderNo, right - getTextWidth(gc, orderNo), 50);

            String cashier = MvvmFX.i18n("DeliveryNote.cashier") + " " + member.getFirstName();
            gc.fillText(cashier, right - getTextWidth(gc, cashier), 70);

            gc.fillText(MvvmFX.i18n("DeliveryNote.from") + ": " + org.getName(), x, 100);
            // With no customer an underscore line is printed instead of a name.
            String to = MvvmFX.i18n("DeliveryNote.to") + ": " + (customer != null ? customer.getName() : "____________");
            gc.fillText(to, right - getTextWidth(gc, to), 100);

            gc.strokeLine(x, 120, right, 120);

            // Column x positions are fixed at 50, 300, 360 and 460 whatever the text widths are.
            gc.fillText(MvvmFX.i18n("DeliveryNote.item"), 50, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.qty"), 300, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.price"), 360, 140);
            gc.fillText(MvvmFX.i18n("DeliveryNote.totalAmount"), 460, 140);

            gc.strokeLine(x, 160, right, 160);
            int nextLine = 180;

            for (Invoice.Item item : itemList) {
                // The line total is price times quantity, with the quantity converted through
                // double: a price of 12.50 and a quantity of 3 gives 12.50 × 3.0 = 37.500, printed
                // with scale 3.
                BigDecimal total = item.price.multiply(BigDecimal.valueOf(item.measurementUnitValue.doubleValue()));
                gc.fillText(item.title, 50, nextLine);
                gc.fillText(item.measurementUnitValue.toString(), 300, nextLine);
                gc.fillText(item.price.toString(), 360, nextLine);
                gc.fillText(total.toString(), 460, nextLine);

                // intValue() truncates, so a discount of 0.5 counts as 0 and gets no line; a
                // discounted row takes 35 points of height instead of 20.
                if (item.discount.intValue() > 0) {
                    nextLine += 15;
                    // The label and the discount value are joined with no separator between them.
                    String discount = MvvmFX.i18n("DeliveryNote.discount") + item.discount;
                    gc.fillText(discount, right - getTextWidth(gc, discount), nextLine);
                }
                nextLine += 20;
            }

            // The separator sits at the baseline after the last row: starting at 180, one plain
            // row and one discounted row put it at 235.
            gc.strokeLine(x, nextLine, right, nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.sum"), x, nextLine);
            gc.fillText(sum, right - getTextWidth(gc, sum), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.totalDiscount"), x, nextLine);
            gc.fillText(totalDiscount, right - getTextWidth(gc, totalDiscount), nextLine);
            nextLine += 20;

            gc.fillText(MvvmFX.i18n("DeliveryNote.tax"), x, nextLine);
            gc.fillText(tax, right - getTextWidth(gc, tax), nextLine);
            // The extra 10 points set apart the bold total, which is drawn in a larger font.
            nextLine += 30;

            gc.setFont(Font.font("Arial", FontWeight.BOLD, 16));
            gc.fillText(MvvmFX.i18n("DeliveryNote.totalAmount"), x, nextLine);
            gc.fillText(totalAmount, right - getTextWidth(gc, totalAmount), nextLine);

        } catch (Exception e) { e.printStackTrace(); }

        return canvas;
    }

    private double convertMMToPoints(double mm) {
        // Millimetres are converted to inches and then at 72 points per inch: 210 × 0.03937007874
        // × 72 ≈ 595.3.
        return mm * 0.03937007874 * 72;
    }

    private double getTextWidth(GraphicsContext gc, String text) {
        // Measures text in the GraphicsContext's current font, so it must be called after setFont
        // for the text being placed.
        Font font = gc.getFont();
        Text helper = new Text(text);
        helper.setFont(font);
        return helper.getLayoutBounds().getWidth();
    }
}
