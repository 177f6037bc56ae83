/*
 * Lists the appendable component kinds, pairing each numeric id with its Appendable.Type, its
 * DTOType and the mvvmFX view and view-model classes that show it. A static HashMap, built once
 * when the class loads, maps each id back to its constant. reverse uses it to turn a stored or
 * received id into a constant, or throws InvalidObjectException for an unknown id. Four POS
 * entries carry only an id, with null type and classes, so callers reading those getters must
 * handle null.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.ui.view.org.appendable.AttributeVM;
import com.zalvotor.ui.view.org.appendable.AttributeView;
import com.zalvotor.ui.view.org.appendable.ColorVM;
import com.zalvotor.ui.view.org.appendable.ColorView;
import com.zalvotor.ui.view.org.appendable.CommentVM;
import com.zalvotor.ui.view.org.appendable.CommentView;
import com.zalvotor.ui.view.org.appendable.ComponentVM;
import com.zalvotor.ui.view.org.appendable.ComponentView;
import com.zalvotor.ui.view.org.appendable.CostVM;
import com.zalvotor.ui.view.org.appendable.CostView;
import com.zalvotor.ui.view.org.appendable.DimensionVM;
import com.zalvotor.ui.view.org.appendable.DimensionView;
import com.zalvotor.ui.view.org.appendable.InstanceVM;
import com.zalvotor.ui.view.org.appendable.InstanceView;
import com.zalvotor.ui.view.org.appendable.InventoryVM;
import com.zalvotor.ui.view.org.appendable.InventoryView;
import com.zalvotor.ui.view.org.appendable.PackageVM;
import com.zalvotor.ui.view.org.appendable.PackageView;
import com.zalvotor.ui.view.org.appendable.PriceVM;
import com.zalvotor.ui.view.org.appendable.PriceView;
import com.zalvotor.ui.view.org.appendable.SizeVM;
import com.zalvotor.ui.view.org.appendable.SizeView;
import com.zalvotor.ui.view.org.appendable.StatusReportVM;
import com.zalvotor.ui.view.org.appendable.StatusReportView;
import com.zalvotor.ui.view.org.appendable.TaxVM;
import com.zalvotor.ui.view.org.appendable.TaxView;
import com.zalvotor.ui.view.org.appendable.WarehouseInVM;
import com.zalvotor.ui.view.org.appendable.WarehouseInView;
import com.zalvotor.ui.view.org.appendable.WarehouseOutVM;
import com.zalvotor.ui.view.org.appendable.WarehouseOutView;
import com.zalvotor.ui.view.org.appendable.WeightVM;
import com.zalvotor.ui.view.org.appendable.WeightView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.HashMap;

public enum AppendableComponent {
    /**
     * The trailing comment on each constant repeats its id. The 20 ids are distinct and ascending,
     * so the lookup map ends up with one entry per constant.
     */
    ATTRIBUTE                   (101, Appendable.Type.ATTRIBUTE, DTOType.ATTRIBUTE,               AttributeView.class,        AttributeVM.class),         // 101
    INSTANCE                    (110, Appendable.Type.INSTANCE, DTOType.INSTANCE,                 InstanceView.class,         InstanceVM.class),          // 110
    COLOR                       (123, Appendable.Type.COLOR, DTOType.COLOR,                       ColorView.class,            ColorVM.class),             // 123
    COMMENT                     (124, Appendable.Type.COMMENT, DTOType.COMMENT,                   CommentView.class,          CommentVM.class),           // 124
    COMPONENT                   (125, Appendable.Type.COMPONENT, DTOType.COMPONENT,               ComponentView.class,        ComponentVM.class),         // 125
    COST                        (126, Appendable.Type.COST, DTOType.COST,                         CostView.class,             CostVM.class),              // 126
    DIMENSION                   (135, Appendable.Type.DIMENSION, DTOType.DIMENSION,               DimensionView.class,        DimensionVM.class),         // 135
    /**
     * These four POS constants have only an id. getAppendableType, getDtoType, getViewClass and
     * getVmClass return null for them, but reverse still resolves their ids.
     */
    POS_ITEM_ATTRIBUTE          (145, null, null,null,null),           // 145
    POS_ITEM_DETAIL             (150, null, null,null,null),           // 150
    POS_THERMAL_PRINTER         (155, null, null,null,null),           // 155
    POS_DELIVERY_NOTE_PRINTER   (156, null, null,null,null),           // 156
    PACKAGING                   (159, Appendable.Type.PACKAGING, DTOType.PACKAGING,               PackageView.class,            PackageVM.class),              // 159
    PRICE                       (160, Appendable.Type.PRICE, DTOType.PRICE,                       PriceView.class,            PriceVM.class),             // 160
    SIZE                        (170, Appendable.Type.SIZE, DTOType.SIZE,                         SizeView.class,             SizeVM.class),              // 170
    STATUS_REPORT               (175, Appendable.Type.STATUS_REPORT, DTOType.STATUS_REPORT,       StatusReportView.class,     StatusReportVM.class),      // 175
    TAX                         (190, Appendable.Type.TAX, DTOType.TAX,                           TaxView.class,              TaxVM.class),               // 190
    INVENTORY                   (229, Appendable.Type.INVENTORY, DTOType.INVENTORY,               InventoryView.class,        InventoryVM.class),         // 229
    WAREHOUSE_IN                (230, Appendable.Type.WAREHOUSE_IN, DTOType.WAREHOUSE_IN,         WarehouseInView.class,      WarehouseInVM.class),       // 230
    WAREHOUSE_OUT               (231, Appendable.Type.WAREHOUSE_OUT, DTOType.WAREHOUSE_OUT,       WarehouseOutView.class,     WarehouseOutVM.class),      // 231
   WEIGHT                       (250, Appendable.Type.WEIGHT, DTOType.WEIGHT,              WeightView.class,           WeightVM.class);            // 250

    /**
     * Filled only by the static block below. Enum constants are created before any other static
     * initializer runs, so values() is already complete there.
     */
    private static final HashMap<Integer, AppendableComponent> lookup = new HashMap<>();

    static {
        // If two constants shared an id, the later one would replace the earlier one in the map,
        // and reverse would never return the earlier one.
        for (AppendableComponent type : AppendableComponent.values()) {
            lookup.put(type.getId(), type);
        }
    }

    private final int id;
    private final Appendable.Type appendableType;
    private final DTOType dtoType;
    /**
     * The bounded wildcard admits only FxmlView classes of some ViewModel; vmClass holds the
     * matching view-model class, or null for the POS entries.
     */
    private final Class<? extends FxmlView<? extends ViewModel>> viewClass;
    private final Class<? extends ViewModel> vmClass;

    AppendableComponent(
            int id,
            Appendable.Type appendableType,
            DTOType dtoType,
            Class<? extends FxmlView<? extends ViewModel>> viewClass,
            Class<? extends ViewModel> vmClass
    ) {
        this.id = id;
        this.appendableType = appendableType;
        this.dtoType = dtoType;
        this.viewClass = viewClass;
        this.vmClass = vmClass;
    }

    /**
     * Example: reverse(160) returns PRICE, while reverse(161) throws InvalidObjectException with
     * the message "161". A null argument is not found in the map, and type.toString() then throws
     * NullPointerException instead.
     */
    public static AppendableComponent reverse(Integer type) throws InvalidObjectException {
        if (lookup.containsKey(type))
            return lookup.get(type);
        else
            throw new InvalidObjectException(type.toString());
    }

    /**
     * Returns the id boxed as an Integer, the same key type the lookup map uses, so getId() can be
     * passed straight to reverse.
     */
    public Integer getId() {
        return id;
    }

    public Appendable.Type getAppendableType() {
        return appendableType;
    }

    public DTOType getDtoType() {
        return dtoType;
    }

    public Class<? extends FxmlView<? extends ViewModel>> getViewClass() {
        return viewClass;
    }

    public Class<? extends ViewModel> getVmClass() {
        return vmClass;
    }
}
