package com.norbetra.antiradar.core.record.subtype;

//! Place of worship types
public enum ERecordPOWType {
  //! Default place of worship
  kPlaceOfWorshipTypeDefault(0),
  //! Animist place of worship.
  kPlaceOfWorshipTypeAnimist(1),
  //! Bahai place of worship.
  kPlaceOfWorshipTypeBahai(2),
  //! Buddhist place of worship.
  kPlaceOfWorshipTypeBuddhist(3),
  //! Christian place of worship.
  kPlaceOfWorshipTypeChristian(4),
  //! Hindu place of worship.
  kPlaceOfWorshipTypeHindu(5),
  //! Jain place of worship.
  kPlaceOfWorshipTypeJain(6),
  //! Jewish place of worship.
  kPlaceOfWorshipTypeJewish(7),
  //! Muslim place of worship.
  kPlaceOfWorshipTypeMuslim(8),
  //! Pagan place of worship.
  kPlaceOfWorshipTypePagan(9),
  //! Pastafarian place of worship.
  kPlaceOfWorshipTypePastafarian(10),
  //! Scientologist place of worship.
  kPlaceOfWorshipTypeScientologist(11),
  //! Shinto place of worship.
  kPlaceOfWorshipTypeShinto(12),
  //! Sikh place of worship.
  kPlaceOfWorshipTypeSikh(13),
  //! Spiritualist place of worship.
  kPlaceOfWorshipTypeSpiritualist(14),
  //! Taoist place of worship.
  kPlaceOfWorshipTypeTaoist(15),
  //! Unitarian place of worship.
  kPlaceOfWorshipTypeUnitarian(16),
  //! Yazidi place of worship.
  kPlaceOfWorshipTypeYazidi(17),
  //! Zoroastrian place of worship.
  kPlaceOfWorshipTypeZoroastrian(18),
  //! Multi-faith place of worship.
  kPlaceOfWorshipTypeMultifaith(19);

  /**
   * Codes run 0 to 19 without gaps, in declaration order, so each code equals its constant's
   * ordinal. A new entry should be appended with code 20, because inserting one mid-list would put
   * every later code out of step with its ordinal.
   */
  private final int type;

  ERecordPOWType(int type) {
    this.type = type;
  }
}
