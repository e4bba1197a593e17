/*
 * Builds a folder tree from DOM XML and answers questions about it by walking the tree
 * recursively. fromXml parses nested folders depth first, puts files ending in ".appapk" into the
 * apps list and all other files into the files list, and hands contacts, call log, SMS and
 * calendar files to the MultimediaDevice it is given. The count, size, capacity, free-space,
 * IO-flag and map methods each recurse through the folders list. A file description of null, "0",
 * "00" or "00000000" is the test used for a file not in error. toXml writes the tree back in the
 * form fromXml reads.
 */
package com.quameto.android.pos.model.multimedia;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Folder {
	public static final String TAG = "Folder";
	/**
	 * device must be non-null whenever the XML holds a file that is not an app, because those
	 * files are passed to its setters.
	 */
	public static Folder fromXml(Node node, MultimediaDevice device) {
		if (node == null)
			return null;
		Folder toReturn = new Folder();

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeName().equals("checked")) {
				toReturn.setChecked(child.getFirstChild().getNodeValue().equals(
						"true"));
			} else if (child.getNodeName().equals("folder")) {
				Log.i(TAG, "Multimedia Device Parse Folder");
				// The recursive call gets the same device, so special files anywhere in the tree
				// are reported to it.
				Folder folder = Folder.fromXml(child, device);
				if (folder != null)
					toReturn.folders.add(folder);
			} else if (child.getNodeName().equals("id")) {
				toReturn.setId(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("name")) {
				toReturn.setName(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("description")) {
				toReturn
						.setDescription(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("type")) {
				toReturn.setType(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("capacity")) {
				toReturn.setCapacity(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("freeSpace")) {
				Log.i("Folder fromXml", "FreeSpace: "
						+ child.getFirstChild().getNodeValue());
				toReturn.setFreeSpace(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("file")) {
				File file = File.fromXml(child);
				if (file != null) {
					// For example "game.appapk" goes only into apps and is never passed to the
					// device; "book.vcf" goes into files and is also passed to setContacts.
					if (file.name.endsWith(".appapk")) {
						Log.i(TAG, "ADDED app:"+file.name);
						toReturn.apps.add(file);
						Log.i(TAG, "ADDED app 2:"+toReturn.getName());
					} else {
						Log.i(TAG, " file: "+ file.getName());
						toReturn.files.add(file);
						Log.i(TAG, "contacts file: "+ file.getName());
						Log.i(TAG, "contacts file: "+ file.getSize());
						if(file.name.endsWith(".vcf")){
							device.setContacts(file);
						} else if(file.name.endsWith(".calllog")){
							device.setCalllog(file);
						} else if(file.name.endsWith(".sms")){
							device.setSMS(file);
						} else if(file.name.endsWith(".calendar")){
							device.setCalendar(file);
						}
					}
				}
			}
		}
		return toReturn;
	}
	String capacity;
	boolean checked;
	String description;
	ArrayList<File> files = new ArrayList<File>();
	ArrayList<Folder> folders = new ArrayList<Folder>();
	ArrayList<File> apps = new ArrayList<File>();
	String freeSpace;
	String id;
	String name;
	String type;
	int selected = 2;

	/**
	 * Counts apps in this folder plus all apps in every subfolder.
	 */
	public int appCount() {
		int toReturn = getApps().size();
		ArrayList<Folder> folders = getFolders();
		for (int i = 0; i < folders.size(); i++) {
			toReturn += folders.get(i).appCount();
		}
		return toReturn;
	}

	/**
	 * Keys are the folder name, a base segment and the file name. For example a folder "Backup_X"
	 * gives keys like "Backup_X/Service/a.jpg", while "Music" gives "Music/Music/a.jpg". Subfolder
	 * maps are added first, so on a key clash this folder's own file replaces the subfolder entry.
	 * Keys from subfolders start from the subfolder's own name, not the parent path. Only plain
	 * files not in error are included; apps are not.
	 */
	public HashMap<String, File> buildFileMap() {

		String baseFolder = name;
		HashMap<String, File> toReturn = new HashMap<String, File>();
		// indexOf(...) == 0 is a prefix test on the folder name.
		if (name.indexOf("Multimedia_CPMM_") == 0 
				|| name.indexOf("ContactsPoint_") == 0 
				|| name.indexOf("Backup_") == 0
				|| name.indexOf("Copy_MM_") == 0 
				|| name.indexOf("Copia_MM_") == 0
				|| name.indexOf("Copie_MM_") == 0) {
			baseFolder = "Service";
		}
		baseFolder = name + "/" + baseFolder;
		if (folders.size() > 0) {
			for (int s = 0; s < folders.size(); s++) {
				toReturn.putAll(folders.get(s).buildFileMap());
			}
		}
		if (files.size() > 0) {
			for (int s = 0; s < files.size(); s++) {
				File file = files.get(s);
				String desc = file.getDescription();
				if (desc == null
						|| (desc.equals("0") || desc.equals("00") || desc
								.equals("00000000"))) {
					toReturn
							.put(baseFolder + "/" + file.name, file);
				}
			}
		}
		return toReturn;
	}

	/**
	 * Counts plain files only, recursively; apps are not counted.
	 */
	public int fileCount() {
		int toReturn = getFiles().size();
		ArrayList<Folder> folders = getFolders();
		for (int i = 0; i < folders.size(); i++) {
			toReturn += folders.get(i).fileCount();
		}
		return toReturn;
	}

	/**
	 * Returns the path of the first folder, depth first, that holds apps, or null if none does. A
	 * folder named "\\" stands for "/". Example: root "\\" with a child "Apps" holding apps gives
	 * the child the path "/" and returns "/Apps".
	 */
	public String getAppFolder(String path) {
		if (apps.size() > 0) {
			if (getName().equals("\\"))
				return "/";
			return path + getName();
		} else {
			ArrayList<Folder> folders = getFolders();
			for (int s = 0; s < folders.size(); s++) {
				Folder folder = folders.get(s);
				String name = (path.endsWith("/") ? path : path + "/") + getName() + "/";
				if (getName().equals("\\"))
					name = "/";
				String toReturn = folder.getAppFolder(name);
				if (toReturn != null)
					return toReturn;
			}
		}
		return null;
	}

	public ArrayList<File> getApps() {
		return apps;
	}

	/**
	 * A "storage" folder parses its capacity as hexadecimal, so "3E8" gives 1000. Any other folder
	 * returns the first nonzero capacity among its subfolders, or 0.
	 */
	public long getCapacity() {
		long toReturn = 0;
		if (type != null && type.equals("storage")) {
			if (capacity == null)
				return 0;
			return Long.parseLong(capacity, 16);
		} else {
			for (int s = 0; s < folders.size(); s++) {
				Folder folder = folders.get(s);
				long possible = folder.getCapacity();
				if (possible != 0) {
					toReturn = possible;
					break;
				}
			}
		}
		return toReturn;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<File> getFiles() {
		return files;
	}

	public ArrayList<Folder> getFolders() {
		return folders;
	}

	/**
	 * Unlike getCapacity, a non-storage folder returns the largest free space among its subfolders
	 * rather than the first nonzero one.
	 */
	public long getFreeSpace() {
		long toReturn = 0;
		if (type != null && type.equals("storage")) {
			if (freeSpace == null)
				return 0;
			return Long.parseLong(freeSpace, 16);
		} else {
			for (int s = 0; s < folders.size(); s++) {
				Folder folder = folders.get(s);
				long possible = folder.getFreeSpace();
				if (possible > toReturn) {
					toReturn = possible;
				}
			}
		}
		return toReturn;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Sums plain file sizes as decimal numbers, recursively, leaving apps out. A size that is null
	 * or not a decimal number makes Long.parseLong throw NumberFormatException.
	 */
	public long getSizeComplete() {
		long toReturn = 0;
		ArrayList<File> files = getFiles();
		for (File file : files) {
			toReturn += Long.parseLong(file.getSize());
		}
		ArrayList<Folder> folders = getFolders();
		for (Folder folder : folders) {
			toReturn += folder.getSizeComplete();
		}
		Log.i("getSizeComplete", name + " : " + toReturn);
		return toReturn;
	}

	public String getType() {
		return type;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * True if any plain file at any depth has the description "-2"; the search stops at the first
	 * match.
	 */
	public boolean isSourceIO() {
		ArrayList<File> files = getFiles();
		for (int s = 0; s < files.size(); s++) {
			File file = files.get(s);
			String desc = file.getDescription();
			if (desc != null && desc.equals("-2"))
				return true;
		}
		ArrayList<Folder> folders = getFolders();
		for (int s = 0; s < folders.size(); s++) {
			Folder folder = folders.get(s);
			if (folder.isSourceIO())
				return true;
		}
		return false;
	}

	/**
	 * Same search as isSourceIO, but for the description "-3".
	 */
	public boolean isTargetIO() {
		ArrayList<File> files = getFiles();
		for (int s = 0; s < files.size(); s++) {
			File file = files.get(s);
			String desc = file.getDescription();
			if (desc != null && desc.equals("-3"))
				return true;
		}
		ArrayList<Folder> folders = getFolders();
		for (int s = 0; s < folders.size(); s++) {
			Folder folder = folders.get(s);
			if (folder.isTargetIO())
				return true;
		}
		return false;
	}

	/**
	 * count all apps that are not in error
	 */
	public int okCountApps() {
		// Checks only the apps lists, at every level of the tree.
		ArrayList<File> files = getApps();
		int toReturn = 0;
		for (int s = 0; s < files.size(); s++) {
			File file = files.get(s);
			String desc = file.getDescription();
			if (desc == null
					|| (desc != null && (desc.equals("0") || desc.equals("00") || desc
							.equals("00000000")))) {
				toReturn++;
			}
		}
		ArrayList<Folder> folders = getFolders();
		for (int s = 0; s < folders.size(); s++) {
			Folder folder = folders.get(s);
			toReturn += folder.okCountApps();
		}
		return toReturn;
	}

	/**
	 * count all files that are not in error
	 */
	public int okCountFiles() {
		ArrayList<File> files = getFiles();
		int toReturn = 0;
		for (int s = 0; s < files.size(); s++) {
			File file = files.get(s);
			String desc = file.getDescription();
			if (desc == null
					|| (desc != null && (desc.equals("0") || desc.equals("00") || desc
							.equals("00000000")))) {
				toReturn++;
			}
		}
		ArrayList<Folder> folders = getFolders();
		for (int s = 0; s < folders.size(); s++) {
			Folder folder = folders.get(s);
			toReturn += folder.okCountFiles();
		}
		return toReturn;
	}
	/**
	 * return the size of all files that are not in error
	 */
	public long okSizeFiles() {
		ArrayList<File> files = getFiles();
		long toReturn = 0;
		for (int s = 0; s < files.size(); s++) {
			File file = files.get(s);
			String desc = file.getDescription();
			if (desc == null
					|| (desc != null && (desc.equals("0") || desc.equals("00") || desc
							.equals("00000000")))) {
				// Adds only the sizes of files that pass the not-in-error test; sizes are parsed
				// as decimal.
				toReturn += Long.parseLong(file.getSize());
			}
		}
		ArrayList<Folder> folders = getFolders();
		for (int s = 0; s < folders.size(); s++) {
			Folder folder = folders.get(s);
			toReturn += folder.okSizeFiles();
		}
		return toReturn;
	}
	/**
	 * These setters replace the list reference itself, and fromXml adds to these lists.
	 */
	public void setApps(ArrayList<File> apps) {
		this.apps = apps;
	}
	public void setCapacity(String capacity) {
		Log.i(TAG, "setCapacity: " + capacity);
		this.capacity = capacity;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setFiles(ArrayList<File> files) {
		this.files = files;
	}
	public void setFolders(ArrayList<Folder> folders) {
		this.folders = folders;
	}
	public void setFreeSpace(String freeSpace) {
		this.freeSpace = freeSpace;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSelected(int selected) {
		this.selected = selected;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Writes folders first, then apps, then files. Apps and plain files are both written as "file"
	 * elements, so fromXml sorts them again by the ".appapk" suffix. The null and version rules
	 * are the same as in File.toXml, and version is passed down unchanged to each child.
	 */
	public Node toXml(Document document, int version, String tag) {
		if (document == null)
			return null;
		if (version == -1)
			return null;
		if (tag == null)
			return null;
		if (version == 1) {
			Node root = Utils.createElementNS(document, tag,
					"http://www.vendor.example/2006/1.0/kemyko");
			if (getId() != null)
				root.appendChild(Utils.createTextElementNS(document, "id",
						getId(),
						"http://www.vendor.example/2006/1.0/kemyko"));
			if (getName() != null)
				root.appendChild(Utils.createTextElementNS(document, "name",
						getName(),
						"http://www.vendor.example/2006/1.0/kemyko"));
			if (getDescription() != null)
				root.appendChild(Utils.createTextElementNS(document,
						"description", getDescription(),
						"http://www.vendor.example/2006/1.0/kemyko"));
			root.appendChild(Utils.createTextElementNS(document, "checked",
					checked + "", "http://www.vendor.example/2006/1.0/kemyko"));
			if (folders != null) {
				for (int s = 0, size = folders.size(); s < size; s++) {
					if (folders.get(s) != null)
						root.appendChild(folders.get(s).toXml(
								document, version, "folder"));
				}
			}
			if (apps != null) {
				for (int s = 0, size = apps.size(); s < size; s++) {
					if (apps.get(s) != null)
						root.appendChild(apps.get(s).toXml(
								document, version, "file"));
				}
			}
			if (files != null) {
				for (int s = 0, size = files.size(); s < size; s++) {
					if (files.get(s) != null)
						root.appendChild(files.get(s).toXml(
								document, version, "file"));
				}
			}
			return root;
		}
		return null;
	}
}
