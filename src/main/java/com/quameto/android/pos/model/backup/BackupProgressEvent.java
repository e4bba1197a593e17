/*
 * Carries a BackupProgressData payload and a result string together, with plain getters and
 * setters and no validation.
 */
package com.quameto.android.pos.model.backup;

public class BackupProgressEvent
{
	BackupProgressData data; 
	String result;
	
	
	
	public BackupProgressData getData() {
		return data;
	}
	public String getResult() {
		return result;
	}
	
	
	public void setData(BackupProgressData data) {
		this.data = data;
	}
	public void setResult(String result) {
		this.result = result;
	}	
	
}
