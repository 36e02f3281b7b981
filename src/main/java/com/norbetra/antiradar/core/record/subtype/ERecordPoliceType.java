/*
 * Police post kinds, each constant carrying a fixed integer code: default 0, traffic post 1.
 */
package com.norbetra.antiradar.core.record.subtype;

//! Types of police post
public enum ERecordPoliceType {
  kPoliceTypeDefault(0),
  kPoliceTypeTrafficPost(1);

  private final int type;

  ERecordPoliceType(int type) {
    this.type = type;
  }
}
