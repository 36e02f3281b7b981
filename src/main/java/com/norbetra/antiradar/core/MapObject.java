/*
 * Carries one map record's fields behind getters and setters, with a few derived reads. The type
 * constants drive isUserCamera, isLiveObject and isMyPosition. getMapObjectType turns the record
 * type into an ERecordType, and equalsWith matches records by identity fields rather than content.
 * Nothing is computed on construction; values stay as given until a setter replaces them.
 */
package com.norbetra.antiradar.core;

/**
 * Plain holder for one map record. No field is checked by the constructors or the setters.
 * Type: 1 a track, 2 a bookmark, 3 a user camera, 4 a live object, 5 the user's own position.
 */
public class MapObject {

  /**
   * Only types 3 to 5 have constants here; no method tests types 1 or 2.
   */
  private static final int TYPE_USER_CAMERA = 3;
  private static final int TYPE_LIVE_OBJECT = 4;
  private static final int TYPE_MY_POSITION = 5;

  private int      primaryKey;
  private int      type;
  private int      recordType;
  private int      recordSubType;
  private int      limit;
  private int      flags;
  private int      length;
  private int      folder;
  private double   time;
  private double   dir;
  private int      dirCount;
  private boolean  visibility;
  private long     externalId;
  /**
   * Held as a long. The second constructor takes an int and widens it.
   */
  private long     veracity;
  /**
   * Held by reference. The constructors, getCoords and setCoords share the same array with
   * callers, so an edit made through any of them is visible to all.
   */
  private MapObjectCoord[] coords;
  private String   folderName;
  private String   name;
  private String   category;
  private String   color;
  private String   address;
  private String   photo;
  private String   status;
  private String   desc;
  /**
   * Neither constructor sets it, so it stays 0 until setModelId is called.
   */
  private int      modelId;

  /**
   * Takes no folder name, so folderName stays null; otherwise it stores the same fields as the
   * second constructor.
   */
  public MapObject(int aPrimaryKey, int aType, int aRecordType, int aRecordSubType, int aLimit,
                   int aFlags, int aLength, int aFolder, double aTime, double aDir, int aDirCount,
                   boolean aVisibility, long aExternalId, long aVeracity, MapObjectCoord[] aCoords,
                   String aName, String aCategory, String aColor, String aAddress, String aPhoto,
		  String aStatus, String aDesc) {
        primaryKey   = aPrimaryKey;
        type         = aType;
        recordType   = aRecordType;
        recordSubType= aRecordSubType;
        limit        = aLimit;
        flags        = aFlags;
        length       = aLength;
        folder       = aFolder;
        time         = aTime;
        dir          = aDir;
        dirCount     = aDirCount;
        visibility   = aVisibility;
        externalId   = aExternalId;
        veracity     = aVeracity;
        coords       = aCoords;
        name         = aName;
        category     = aCategory;
        color        = aColor;
        address      = aAddress;
        photo        = aPhoto;
        status       = aStatus;
        desc         = aDesc;
    }

    /**
     * Adds aFolderName and takes veracity as an int. The two overloads have 22 and 23 parameters,
     * so the argument count decides which one a call uses.
     */
    public MapObject(int aPrimaryKey, int aType, int aRecordType, int aRecordSubType, int aLimit,
                     int aFlags, int aLength, int aFolder, double aTime, double aDir, int aDirCount,
                     boolean aVisibility, long aExternalId, int aVeracity, MapObjectCoord[] aCoords,
                     String aFolderName, String aName, String aCategory, String aColor, String aAddress,
                     String aPhoto, String aStatus, String aDesc) {
        primaryKey   = aPrimaryKey;
        type         = aType;
        recordType   = aRecordType;
        recordSubType= aRecordSubType;
        limit        = aLimit;
        flags        = aFlags;
        length       = aLength;
        folder       = aFolder;
        time         = aTime;
        dir          = aDir;
        dirCount     = aDirCount;
        visibility   = aVisibility;
        externalId   = aExternalId;
        veracity     = aVeracity;
        coords       = aCoords;
        folderName   = aFolderName;
        name         = aName;
        category     = aCategory;
        color        = aColor;
        address      = aAddress;
        photo        = aPhoto;
        status       = aStatus;
        desc         = aDesc;
    }

  public String getAddress()   { return address; }
  public String getCategory()  { return category; }
  public String getColor()     { return color; }
  public MapObjectCoord[] getCoords() { return coords; }
  public String getDesc()      { return desc; }
  public double getDir()       { return dir; }
  public int    getDirCount()  { return dirCount; }
  public long   getExternalId(){ return externalId; }
  public int    getFlags()     { return flags; }
  public int    getFolder()    { return folder; }
  public String getFolderName(){ return folderName; }
  public int    getLength()    { return length; }
  public int    getLimit()     { return limit; }
  public String getName()      { return name; }
  public String getPhoto()     { return photo; }
  public int    getPrimaryKey(){ return primaryKey; }
  public int    getRecordSubType() { return recordSubType; }
  public int    getRecordType(){ return recordType; }
  public String getStatus()    { return status; }
  public double getTime()      { return time; }
  public int    getType()      { return type; }
  public long   getVeracity()  { return veracity; }
  public boolean isVisibility(){ return visibility; }

  /**
   * No setter checks its argument. A change to type or recordType shows at once in the is-methods
   * and in getMapObjectType.
   */
  public void setAddress(String aAddress)   { address = aAddress; }
  public void setCategory(String aCategory) { category = aCategory; }
  public void setColor(String aColor)       { color = aColor; }
  public void setCoords(MapObjectCoord[] aCoords) { coords = aCoords; }
  public void setDesc(String aDesc)         { desc = aDesc; }
  public void setDir(double aDir)           { dir = aDir; }
  public void setDirCount(int aDirCount)    { dirCount = aDirCount; }
  public void setExternalId(long aId)       { externalId = aId; }
  public void setFlags(int aFlags)          { flags = aFlags; }
  public void setFolder(int aFolder)        { folder = aFolder; }
  public void setFolderName(String aName)   { folderName = aName; }
  public void setLength(int aLength)        { length = aLength; }
  public void setLimit(int aLimit)          { limit = aLimit; }
  public void setName(String aName)         { name = aName;  }
  public void setPhoto(String aPhoto)       { photo = aPhoto; }
  public void setPrimaryKey(int aKey)       { primaryKey = aKey; }
  public void setRecordSubType(int aType)   { recordSubType = aType; }
  public void setRecordType(int aType)      { recordType = aType; }
  public void setStatus(String aStatus)     { status = aStatus; }
  public void setTime(double aTime)		    { time = aTime; }
  public void setType(int aType)            { type = aType; }
  public void setVeracity(long aVeracity)   { veracity = aVeracity; }
  public void setVisibility(boolean aVisible){ visibility = aVisible; }

  public int    getModelId()   { return modelId; }
  public void setModelId(int aModelId)      { modelId = aModelId; }

  /**
   * Each of these compares type with a single constant, so at most one of the three is true.
   */
  public boolean isUserCamera() { return type == TYPE_USER_CAMERA; }
  public boolean isLiveObject() { return type == TYPE_LIVE_OBJECT; }
  public boolean isMyPosition() { return type == TYPE_MY_POSITION; }

  /**
   * The record type read as an ERecordType ordinal; a code outside the enum gives RTDefault.
   */
  public ERecordType getMapObjectType() {
    ERecordType[] types = ERecordType.values();
    // Depends on ERecordType declaration order; reordering its constants changes which code maps
    // to which. Example: recordType 3 gives the fourth constant if there are at least four, while
    // -1 or any value from values().length upward gives RTDefault.
    return (recordType >= 0 && recordType < types.length) ? types[recordType] : ERecordType.RTDefault;
  }

  /**
   * True when both stand for the same record: same type, folder, key and server id.
   */
  public boolean equalsWith(MapObject other) {
    // Ignores name, coordinates, time and the other content fields, so a record whose content was
    // edited still matches. equals and hashCode are not overridden, so collections and == still
    // compare by reference.
    return other != null && type == other.type && folder == other.folder
        && primaryKey == other.primaryKey && externalId == other.externalId;
  }
}
