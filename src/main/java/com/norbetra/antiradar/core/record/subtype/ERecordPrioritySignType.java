/*
 * Priority road sign kinds with fixed integer codes: default 0, stop 1 and give way 2.
 */
package com.norbetra.antiradar.core.record.subtype;

//! Road sign priority
public enum ERecordPrioritySignType {
  kRoadSignPriorityDefault(0),
  kRoadSignPriorityStop(1),
  kRoadSignPriorityGiveWay(2);

  private final int type;

  ERecordPrioritySignType(int type) {
    this.type = type;
  }
}
