/*
 * Holds one read row with a getter and setter for each field and no other logic.
 * ReadActivity.getData fills it from JSON keys of the same names, then ReadAdapter and the item
 * click read it. getData never sets fimg, date or status, so for its rows those stay null or 0.
 */
package com.lorvatia.anytalk;

public class ReadInfo {
	/**
	 * Sent as the rid extra when a row is tapped.
	 */
	private int iRid;
	private int iDid;
	/**
	 * Filled from contentcn; the adapter displays only content.
	 */
	private String strContentCN;
	private String strContent;
	private int iFid;
	private int iLanguage;
	
	private String strUid;
	private String strUname;
	/**
	 * The adapter uses it as both the view tag and the loader key; an empty or blank value keeps
	 * the default picture.
	 */
	private String strUimg;
	private String strFimg;
	private String strFname;
	private String strFnameCN;
	private String strAudioPath;
	
	private int iUp;
	private int iDown;
	private int iListen;
		

	private String strDate;
	private int  iStatus;
	/**
	 * In the adapter, 1 or 2 pick that many stars and any other value shows three.
	 */
	private int iDifficult;
	/**
	 * Above 100 it turns the name light red in the adapter; it also chooses the class label.
	 */
	private int iScore;
	private String strMsg;

	public int getRid() {
		return iRid;
	}
	public void setRid(int rid) {
		this.iRid = rid;
	}
	public int getDid() {
		return iDid;
	}
	public void setDid(int did) {
		this.iDid = did;
	}
	public String getContentCN() {
		return strContentCN;
	}
	public void setContentCN(String contentcn) {
		this.strContentCN = contentcn;
	}
	public String getContent() {
		return strContent;
	}
	public void setContent(String content) {
		this.strContent = content;
	}
	public int getFid() {
		return iFid;
	}
	public void setFid(int fid) {
		this.iFid = fid;
	}
	
	public int getLanguage() {
		return iLanguage;
	}
	public void setLanguage(int language) {
		this.iLanguage = language;
	}
	
	
	public String getUid() {
		return strUid;
	}
	public void setUid(String uid) {
		strUid = uid;
	}
	public String getUname() {
		return strUname;
	}
	public void setUname(String uname) {
		strUname = uname;
	}
	public String getUimg() {
		return strUimg;
	}
	public void setUimg(String uimg) {
		strUimg = uimg;
	}
	public String getFimg() {
		return strFimg;
	}
	public void setFimg(String fimg) {
		strFimg = fimg;
	}
	
	public String getFname() {
		return strFname;
	}
	public void setFname(String fname) {
		strFname = fname;
	}
	public String getFnameCN() {
		return strFnameCN;
	}
	public void setFnameCN(String fnamecn) {
		strFnameCN = fnamecn;
	}
	
	public String getAudioPath() {
		return strAudioPath;
	}
	public void setAudioPath(String audiopath) {
		strAudioPath = audiopath;
	}
	
	public int getUp() {
		return iUp;
	}
	public void setUp(int up) {
		this.iUp = up;
	}
	public int getDown() {
		return iDown;
	}
	public void setDown(int down) {
		this.iDown = down;
	}

	public int getListen() {
		return iListen;
	}
	public void setListen(int listen) {
		this.iListen = listen;
	}	
	
	public String getDate() {
		return strDate;
	}
	public void setDate(String date) {
		this.strDate = date;
	}
	public int getStatus() {
		return iStatus;
	}
	public void setStatus(int status) {
		this.iStatus = status;
	}
	public int getDifficult() {
		return iDifficult;
	}
	public void setDifficult(int difficult) {
		this.iDifficult = difficult;
	}
	public int getScore() {
		return iScore;
	}
	public void setScore(int score) {
		this.iScore = score;
	}
	public String getMsg() {
		return strMsg;
	}
	public void setMsg(String msg) {
		this.strMsg = msg;
	}
	
}
