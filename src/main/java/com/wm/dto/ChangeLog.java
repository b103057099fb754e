/*
 * Serializable holder of two strings, an id and a note. GetFullApplicationDetailsData keeps a list
 * of these.
 */
package com.wm.dto;

import java.io.Serializable;

public class ChangeLog implements Serializable{
	String ChangeLogId, Note;

	public String getChangeLogId() {
		return ChangeLogId;
	}

	public void setChangeLogId(String changeLogId) {
		ChangeLogId = changeLogId;
	}

	public String getNote() {
		return Note;
	}

	public void setNote(String note) {
		Note = note;
	}
}
