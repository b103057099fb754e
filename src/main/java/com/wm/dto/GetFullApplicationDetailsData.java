/*
 * Serializable holder for one application's detail record: ids, title, version and file names, a
 * release date, a history id, and a list of ChangeLog entries. Values pass through the setters
 * unchanged. The list is held by reference, so later changes to the caller's list show here.
 * Serialization works because ChangeLog is itself Serializable.
 */
package com.wm.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class GetFullApplicationDetailsData implements Serializable{

	String AppId,  Title, VersonCode, PackageName, SetUpName,ReleaseDate;
	int HistoryId;
	String Verson, LogoName;
	/**
	 * Null until setChangeLog is called. An empty list and null are distinct states here.
	 */
	ArrayList<ChangeLog> ChangeLog;
	public String getAppId() {
		return AppId;
	}
	public void setAppId(String appId) {
		AppId = appId;
	}
	public int getHistoryId() {
		return HistoryId;
	}
	public void setHistoryId(int historyId) {
		HistoryId = historyId;
	}
	public String getPackageName() {
		return PackageName;
	}
	public void setPackageName(String packageName) {
		PackageName = packageName;
	}
	public String getVersonCode() {
		return VersonCode;
	}
	public void setVersonCode(String versonCode) {
		VersonCode = versonCode;
	}
	public String getLogoName() {
		return LogoName;
	}
	public void setLogoName(String logoName) {
		LogoName = logoName;
	}
	public String getReleaseDate() {
		return ReleaseDate;
	}
	public void setReleaseDate(String releaseDate) {
		ReleaseDate = releaseDate;
	}
	public String getSetUpName() {
		return SetUpName;
	}
	public void setSetUpName(String setUpName) {
		SetUpName = setUpName;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getVerson() {
		return Verson;
	}
	public void setVerson(String verson) {
		Verson = verson;
	}
	public ArrayList<ChangeLog> getChangeLog() {
		return ChangeLog;
	}
	/**
	 * Stores the caller's list itself, without copying it.
	 */
	public void setChangeLog(ArrayList<ChangeLog> changeLog) {
		ChangeLog = changeLog;
	}

}
