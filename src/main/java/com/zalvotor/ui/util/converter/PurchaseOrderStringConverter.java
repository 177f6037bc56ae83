/*
 * Labels a PurchaseOrder by its order number and caches each label, so a label shown earlier maps
 * back to the same order object.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.purchase.PurchaseOrder;

import java.util.HashMap;
import java.util.Map;

import javafx.util.StringConverter;

public class PurchaseOrderStringConverter extends StringConverter<PurchaseOrder> {

  private final Map<String, PurchaseOrder> purchaseOrderMap = new HashMap<>();

  @Override public String toString(PurchaseOrder order) {
    if (order != null) {
      var label = order.getOrderNumber().toString();
      // An order shown under a label that is already cached replaces the earlier entry.
      purchaseOrderMap.put(label, order);
      return label;
    }
    return null;
  }

  /**
   * Only labels made earlier by toString resolve; other text gives null.
   */
  @Override public PurchaseOrder fromString(String s) {
    if (s == null) {
      return null;
    }
    return purchaseOrderMap.getOrDefault(s, null);
  }
}
