/*
 * Mutable holder for one subject: an integer id, a title, an image path, an integer class and a
 * parent id, each with a plain getter and setter. Fields keep Java defaults (0 or null) until set.
 */
package com.lorvatia.anytalk;

public class SubjectInfo {
	private int iId;
	private String strTitle;
	private int iClass;
	private int iParent;
	private String strImgPath;
	
	public int getId(){
		return iId;
	}
	public void setId(int id){
		iId=id;
	}
	
	public String getTitle(){
		return strTitle;
	}
	public void setTitle(String title){
		strTitle=title;
	}
	
	public String getImgPath(){
		return strImgPath;
	}
	public void setImgPath(String imgpath){
		strImgPath=imgpath;
	}
	
	/**
	 * Exposes iClass under a longer accessor name.
	 */
	public int getSubjectClass(){
		return iClass;
	}
	public void setSubjectClass(int subjectclass){
		this.iClass=subjectclass;
	}

	public int getParent(){
		return iParent;
	}
	public void setParent(int parent){
		this.iParent=parent;
	}
}
