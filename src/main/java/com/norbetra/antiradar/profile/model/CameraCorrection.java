/*
 * Holds one user report about a speed camera, either a correction to a known camera or a new
 * camera, as plain fields behind getters and setters, plus the enums that classify it. Being
 * abstract, it is only used through subclasses. Nothing here validates values or keeps fields
 * consistent with one another.
 */
package com.norbetra.antiradar.profile.model;

abstract public class CameraCorrection {

	public enum CorrectionType {
		Correction,
		NewCamera,
	}

	public enum CorrectionStatus {
		InReview,
		Accepted,
		Rejected,
		Duplicate,
	}

	/**
	 * Each constant carries an explicit integer code, currently equal to its position from
	 * Undefined = 0 to NewPhoto = 12. getValue returns that code rather than ordinal(), so
	 * reordering constants must keep the numbers, and a new constant needs its own unused number.
	 */
	public enum CorrectionKind {
		Undefined (0),
		Deleting	(1),
		RadarLimit	(2),
		Rotate		(3),
		ViceVersa	(4),
		Type		(5),
		Location	(6),
		OneDirection(7),
		BiDirection (8),
		SetAdditional(9),
		ClearAdditional(10),
		IncorrectModel(11),
		NewPhoto(12),

		; 

		CorrectionKind(int value) {
			this.value = value;
		}

		public int getValue() { return value; }

		int value;
	}
	
	public void setType(CorrectionType type){ this.type = type; }
	
	public String getTitle() { return this.title; }
	public String getDescription() { return this.description; }
	public double getLatitude() { return this.latitude; }
	public long getTimestamp() { return this.timestamp; }
	public double getAccuracy() { return this.accuracy; }
	public double getHeading() { return this.heading; }
	public double getLongitude() { return this.longitude; }
	public int getSpeed() { return this.speed; }
	public String getComment() { return this.comment; }
	public CorrectionStatus getStatus(){ return this.status; }
	public CorrectionType getType(){ return this.type; }	

	public void setTitle(String value) { this.title = value; }
	public void setSent(boolean value) { this.sent = value; }
	public void setDescription(String value) { this.description = value; }
	public void setLatitude(double value) { this.latitude = value; }
	public void setTimestamp(long value) { this.timestamp = value; }
	public void setAccuracy(double value) { this.accuracy = value; }
	public void setHeading(double value) { this.heading = value; }
	public void setLastUpdate(long value) { this.lastUpdate = value; }
	public void setVendorId(int value) { this.vendorId = value; }
	public void setPriority(int value) { this.priority = value; }
	public void setLongitude(double value) { this.longitude = value; }
	public void setSpeed(int value) { this.speed = value; }
	public void setComment(String value) { this.comment = value; }
	public void setVersion(int value) { this.version = value; }
	public void setStatus(CorrectionStatus value){ this.status = value; }

	private String title;
	private String description;
	/**
	 * Coordinates, heading and accuracy are stored exactly as given, with no range or unit check.
	 */
	private double latitude;
	private long timestamp;
	private double accuracy;
	private double heading;
	private long lastUpdate;
	private int vendorId;
	private int priority;
	private double longitude;
	private int speed;
	private String comment;
	private int version;
	private boolean sent;
	/**
	 * Stays null until setStatus is called; type likewise stays null until setType.
	 */
	private CorrectionStatus status;
	private CorrectionType type;
}
