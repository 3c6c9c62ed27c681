/*
 * Mutable pair of a form entry id and the value to send for it; each getter returns exactly what
 * was last set, null included.
 */
package com.ixrino.net.forms;

public class FormField {

	private String id;
	private String statData;
	
	public FormField(String id, String statData) {
		this.id = id;
		this.statData = statData;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getStatData() {
		return this.statData;
	}
	
	public void setStatData(String statData) {
		this.statData = statData;
	}
	
}
