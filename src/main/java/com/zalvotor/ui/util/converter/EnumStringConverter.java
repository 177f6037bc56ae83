package com.zalvotor.ui.util.converter;

import javafx.util.StringConverter;

/**
 * Shows an enum constant by its name with spaces for underscores, e.g. READY FOR DELIVERY, and
 * reads it back; unknown text gives null.
 */
public class EnumStringConverter<E extends Enum<E>> extends StringConverter<E> {

  private final Class<E> type;

  public EnumStringConverter(Class<E> type) {
    this.type = type;
  }

  @Override public String toString(E value) {
    return value != null ? value.name().replace('_', ' ') : "";
  }

  @Override public E fromString(String text) {
    if (text == null || text.isBlank()) return null;
    try {
      // Case-sensitive, and each space becomes an underscore, so "ready for delivery" gives null.
      return Enum.valueOf(type, text.trim().replace(' ', '_'));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
