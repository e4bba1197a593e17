package com.quameto.android.pos.model.multimedia;

import android.util.Log;

import java.util.ArrayList;

public class Content {

	private File contacts;
	private File calllog;
	private File calendar;
	private File sms;
	private Folder root;

	/**
	 * @return the calendar
	 */
	public File getCalendar() {
		return calendar;
	}

	/**
	 * @return the calllog
	 */
	public File getCalllog() {
		return calllog;
	}

	/**
	 * The root must be set first; unlike getSize, this and the other methods reading root throw
	 * NullPointerException while it is null.
	 */
	public long getCapacity() {
		return root.getCapacity();
	}

	/**
	 * @return the contacts
	 */
	public File getContacts() {
		return contacts;
	}

	public long getFreeSpace() {
		return root.getFreeSpace();
	}

	public Folder getRoot() {
		return root;
	}
	
	public long getSize() {
		Log.i("getSize", "root: " + root);
		if(root!=null){
			Log.i("getSize", "getCapacity: " + root.getCapacity());
			// Used space is capacity minus free space, both as Folder reports them; for example
			// 1000 - 250 = 750. A missing root counts as 0.
			return root.getCapacity() - root.getFreeSpace();
		} else {
			return 0;
		}
	}
	
	public long getSizeComplete(){
		return root.getSizeComplete();
	}
	
	public long getSizeStorage(){
		long toReturn = 0;
		ArrayList<Folder> folders = root.getFolders();
		if(folders!=null){
			for(Folder folder : folders){
				// Only direct children of root typed "storage" are counted; storage folders nested
				// deeper are not added.
				if(folder.getType()!=null && folder.getType().equals("storage")){
					toReturn += folder.getCapacity() - folder.getFreeSpace();
				}
			}
		}
		return toReturn;
	}

	/**
	 * @return the sms
	 */
	public File getSms() {
		return sms;
	}

	/**
	 * @param calendar
	 *            the calendar to set
	 */
	public void setCalendar(File calendar) {
		this.calendar = calendar;
	}

	/**
	 * @param calllog
	 *            the calllog to set
	 */
	public void setCalllog(File calllog) {
		this.calllog = calllog;
	}

	/**
	 * @param contacts
	 *            the contacts to set
	 */
	public void setContacts(File contacts) {
		this.contacts = contacts;
	}

	public void setRoot(Folder root) {
		this.root = root;
	}

	/**
	 * @param sms
	 *            the sms to set
	 */
	public void setSms(File sms) {
		this.sms = sms;
	}
}
