/*
 * Holds one child subject's numeric id and title, filled from the server's JSON list.
 */
package com.lorvatia.anytalk;

public class SubSubjectInfo {
	private int iId;
	private String strTitle;

	public int getId() {
		return iId;
	}
	public void setId(int id) {
		this.iId = id;
	}
	public String getTitle() {
		return strTitle;
	}
	public void setTitle(String title) {
		this.strTitle = title;
	}
}
