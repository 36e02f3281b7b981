package com.norbetra.antiradar.core.record.subtype;

//! Types of educational institution
public enum ERecordSchoolType {
  kSchoolTypeDefault(0), // Default school.
  kSchoolTypeUniversity(1), // University.
  kSchoolTypeSchool(2), // School.
  kSchoolTypeCollege(3), // College.
  kSchoolTypeMusicSchool(4), // Music school.
  kSchoolTypeKindergarten(5), // Kindergarten.
  kSchoolTypeDrivingSchool(6); // Driving school.

  /**
   * Codes run 0 to 6 in declaration order, so each code equals its ordinal.
   */
  private final int type;

  ERecordSchoolType(int type) {
    this.type = type;
  }
}
