/*
 * Serializable data holder for one application record: strings for the ids, title, dates, names
 * and version fields, plus three ints and a boolean flag. Nothing here parses, checks or converts
 * values; each getter returns what its setter stored. Until set, strings stay null, ints 0 and
 * HasValue false.
 */
package com.wm.dto;

import java.io.Serializable;

public class GetApplicationData implements Serializable{

	/**
	 * All strings, including ReleaseDate and VersonCode, are stored as given. No date or number
	 * parsing happens in this class.
	 */
	String AppId,ReleaseDate, Title,SetUpName,Verson, PackageName, VersonCode,ApplicationId,LogoName;

	/**
	 * IsNewVersonInstall is an int, not a boolean. The class does not interpret any of these three
	 * values.
	 */
	int ClientId,HistoryId,IsNewVersonInstall;
	/**
	 * Only this flag uses the "is" getter prefix (isHasValue) instead of "get".
	 */
	boolean HasValue;

	public String getSetUpName() {
		return SetUpName;
	}
	public void setSetUpName(String setUpName) {
		SetUpName = setUpName;
	}
	public int getHistoryId() {
		return HistoryId;
	}
	public void setHistoryId(int historyId) {
		HistoryId = historyId;
	}
	public String getAppId() {
		return AppId;
	}
	public void setAppId(String appId) {
		AppId = appId;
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
	public String getApplicationId() {
		return ApplicationId;
	}
	public void setApplicationId(String applicationId) {
		ApplicationId = applicationId;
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
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public int getClientId() {
		return ClientId;
	}
	public void setClientId(int clientId) {
		ClientId = clientId;
	}
	public int getIsNewVersonInstall() {
		return IsNewVersonInstall;
	}
	public void setIsNewVersonInstall(int isNewVersonInstall) {
		IsNewVersonInstall = isNewVersonInstall;
	}
	public boolean isHasValue() {
		return HasValue;
	}
	public void setHasValue(boolean hasValue) {
		HasValue = hasValue;
	}
	public String getVerson() {
		return Verson;
	}
	public void setVerson(String verson) {
		Verson = verson;
	}
	
	
}
