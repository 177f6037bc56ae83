/*
 * Shows a MeasurementUnit by name and resolves a typed name through the parameter module's unit
 * list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class MeasurementUnitStringConverter extends StringConverter<MeasurementUnit> {
  @Override public String toString(MeasurementUnit measurementUnit) {
    return measurementUnit != null ? measurementUnit.getName() : null;
  }

  /**
   * Exact name match after trimming the input; returns the first matching unit, or null when there
   * is none.
   */
  @Override public MeasurementUnit fromString(String s) {
    return ZalvoTorApp.context().getParameterModule().getUnitList().stream()
        .filter(unit -> unit.getName().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
