/*
 * Result object for every request made through HttpCaller. On success it is built by parsing the
 * response with the caller's type, and it keeps the raw text. On failure HttpCaller creates a bare
 * one carrying the exception. HttpCaller then always attaches the request code and a fixed error
 * text before handing the object to the listener.
 */
package com.wm.http;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.wm.superinstaller.R;

public class BaseVo {

	private String errorMessage;
	/**
	 * Set by HttpCaller when any step of the request fails. HttpCaller checks it for null to
	 * decide whether to show the error toast.
	 */
	public Exception pError;
	/**
	 * Gson fills this field from the JSON key "Message" and status from "Status".
	 */
	@SerializedName("Message")
	public String message;
	@SerializedName("Status")
	public int status;
	public int pRequestCode;
	private String responseString;
	
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Ignores any server message and always stores the fixed cannot_load_data resource text.
	 * HttpCaller calls it for successful responses too.
	 */
	public void setErrorMessage(Context context) {
		 errorMessage = context.getString(R.string.cannot_load_data);
	}

	public Exception getmException() {
		return pError;
	}

	public void setmException(Exception mException) {
		this.pError = mException;
	}

	/**
	 * The context is not used; the result is the same as getMessage().
	 */
	public String getMessage(Context context) {
		return message;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Compares the parsed body's Status field, not the HTTP response code. A bare failure object
	 * keeps status 0, so it returns false.
	 */
	public boolean isStatusOK() {
		return (status == HttpStatus.STATUS_OK);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getpRequestCode() {
		return pRequestCode;
	}

	public void setpRequestCode(int pRequestCode) {
		this.pRequestCode = pRequestCode;
	}

	public String getResponseString() {
		return responseString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}
}
