/*
 * Fuel kinds for records, each constant carrying a fixed integer code stored in its field.
 */
package com.norbetra.antiradar.core.record.subtype;

//! Fuel type
public enum ERecordFuelType {
  kFuelTypeDefault(0),
  kFuelTypePetrol(1),
  kFuelTypeGas(2),
  kFuelTypePetrolGas(3);

  private final int type;

  ERecordFuelType(int type) {
    this.type = type;
  }
}
