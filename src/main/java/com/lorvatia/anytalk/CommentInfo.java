/*
 * Plain data holder for one comment, filled by CommentActivity from the server's JSON and read by
 * CommentAdapter and the row click handler. Every field has a plain getter and setter with no
 * checks. Fields that are never set keep their defaults: null for strings and 0 for numbers.
 */
package com.lorvatia.anytalk;

public class CommentInfo {
	private String strName;
	private String strSignature;
	private String strLocation;
	private String strComment;
	private String strUid;
	/**
	 * Holds display text already formatted as MM-dd HH:mm, not a parsed date.
	 */
	private String strDate;
	private int iCid;
	/**
	 * The rid that a tapped row passes on to ReadViewActivity.
	 */
	private int iRid;
	/**
	 * Sets the name color above 100 and the class label in the adapter.
	 */
	private int iScore;
	private double dblDistance;
	private double dblLng;
	private double dblLat;
	/**
	 * Image URL; a blank value makes the adapter show the default picture.
	 */
	private String strImg;
	
	public int getCid() {
		return iCid;
	}
	public void setCid(int cid) {
		this.iCid = cid;
	}
	public int getRid() {
		return iRid;
	}
	public void setRid(int rid) {
		this.iRid = rid;
	}
	public String getUid() {
		return strUid;
	}
	public void setUid(String uid) {
		this.strUid = uid;
	}
	public String getName() {
		return strName;
	}
	public void setName(String name) {
		this.strName = name;
	}
	public String getSignature() {
		return strSignature;
	}
	public void setSignature(String signature) {
		this.strSignature = signature;
	}	
	public String getLocation() {
		return strLocation;
	}
	public void setLocation(String location) {
		this.strLocation = location;
	}	
	public double getDistance() {
		return dblDistance;
	}
	public void setDistance(double distance) {
		this.dblDistance = distance;
	}
	public double getLng() {
		return dblLng;
	}
	public void setLng(double lng) {
		this.dblLng = lng;
	}
	public double getLat() {
		return dblLat;
	}
	public void setLat(double lat) {
		this.dblLat = lat;
	}
	public String getComment() {
		return strComment;
	}
	public void setComment(String comment) {
		this.strComment = comment;
	}
	public String getDate() {
		return strDate;
	}
	public void setDate(String date) {
		this.strDate = date;
	}	
	public String getImg() {
		return strImg;
	}
	public void setImg(String img) {
		this.strImg = img;
	}
	public int getScore() {
		return iScore;
	}
	public void setScore(int score) {
		this.iScore = score;
	}
}
