package com.norbetra.antiradar.core.record.subtype;

//! Pedestrian crossing types
public enum ERecordCrossingType {
  //! Uncontrolled pedestrian crossing (without traffic lights).
  kCrossingUncontrolled(0),
  //! Controlled pedestrian crossing (with traffic lights).
  kCrossingControlled(1);

  /**
   * Each constant carries an explicit code equal to its ordinal: 0, then 1.
   */
  private final int type;

  ERecordCrossingType(int type) {
    this.type = type;
  }
}
