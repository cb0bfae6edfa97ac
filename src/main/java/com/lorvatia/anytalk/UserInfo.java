/*
 * Mutable record for one user: id, name, signature, location, status, longitude, latitude, image
 * path, distance, date and score, each with a plain getter and setter. Distance and score start at
 * 0. UserRankActivity fills uid, name, signature, score and img from server JSON, and
 * UserRankAdapter reads name, score, signature and img to draw a row.
 */
package com.lorvatia.anytalk;

public class UserInfo {
	private String strUid;
	private String strName;
	private String strSignature;
	private String strLocation;	
	private int iStatus;
	private double dblLng;
	private double dblLat;
	private String strImg;
	private double dblDistance = 0;
	private String strDate;
	/**
	 * UserRankAdapter derives the user's class label from this value.
	 */
	private int iScore = 0;
	
	public String getUid(){
		return strUid;
	}
	public void setUid(String uid){
		strUid=uid;
	}
	
	public String getName(){
		return strName;
	}
	public void setName(String name){
		strName=name;
	}
	
	public String getSignature(){
		return strSignature;
	}
	public void setSignature(String signature){
		this.strSignature=signature;
	}
	
	public String getLocation(){
		return strLocation;
	}
	public void setLocation(String location){
		this.strLocation=location;
	}
	
	public double getDistance(){
		return dblDistance;
	}
	public void setDistance(double distance){
		this.dblDistance=distance;
	}
	
	public double getLng(){
		return dblLng;
	}
	public void setLng(double lng){
		this.dblLng=lng;
	}
	
	public double getLat(){
		return dblLat;
	}
	public void setLat(double lat){
		this.dblLat=lat;
	}
	
	public String getDate(){
		return strDate;
	}
	public void setDate(String date){
		this.strDate=date;
	}
	
	public String getImg(){
		return strImg;
	}
	public void setImg(String img){
		this.strImg=img;
	}
	
	public int getStatus(){
		return iStatus;
	}
	public void setStatus(int status){
		this.iStatus=status;
	}
	
	public int getScore(){
		return iScore;
	}
	public void setScore(int score){
		this.iScore=score;
	}
}
