/*
 * Models one device taking part in a transfer, read from and written back to XML, with progress
 * counts derived from its contents. Identity values (id, name, MAC, IMEI, model, manufacturer,
 * serial, active flag) live in the delegated mData object. The root folder, the contacts, call
 * log, SMS and calendar files, and the capacity and free-space figures are reached through
 * content. fromXml fills both parts from child elements and toXml writes them back in mode 1. The
 * ok and ko counters start from the root folder's totals and adjust them for the four special
 * files. Only mData crosses a Parcel, so content, description, the fast sizes and the flags start
 * from their defaults after unparcelling.
 */
package com.quameto.android.pos.model.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import com.quameto.android.pos.utils.Utils;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultimediaDevice implements Parcelable {
    public static final String TAG = "MultimediaDevice";

    /**
     * Rebuilds instances through the protected Parcel constructor, which restores only the
     * serialized Device.
     */
    public static final Parcelable.Creator<MultimediaDevice> CREATOR = new Parcelable.Creator() {
        public MultimediaDevice createFromParcel(Parcel parcel) {
            return new MultimediaDevice(parcel);
        }

        public MultimediaDevice[] newArray(int i) {
            return new MultimediaDevice[i];
        }
    };
    /**
     * Created eagerly so the content getters and setters can call it without a null check; the
     * root folder inside it starts as whatever Content provides.
     */
    private Content content = new Content();
    /**
     * capacityFast and freeSpaceFast are stored as given by their setters and are not derived from
     * content, unlike getCapacity and getFreeSpace.
     */
    private long capacityFast;
    private String description;
    private long freeSpaceFast;

    private Device mData;

    /**
     * Es un dipositivo viejo
     */
    private boolean old = false;

    /**
     * Se ha instalado manualmente
     */
    private boolean manuallyinstall = false;

    /**
     * Recibe un nodo origen XML.
     */
    public static MultimediaDevice fromXml(Node node) {
        // Returns null for a null node. Each recognised element must contain text, because its
        // first child's value is read directly. An element with no child node would raise
        // NullPointerException. Unknown element names are skipped.
        MultimediaDevice device = null;
        if (node != null) {
            device = new MultimediaDevice();
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);
                if (child.getNodeName().equals("model")) {
                    device.setModel(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("id")) {
                    device.setId(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("name")) {
                    device.setName(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("description")) {
                    device.setDescription(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("mac")) {
                    device.setMac(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("imei")) {
                    device.setImei(child.getFirstChild().getNodeValue());
                } else if (child.getNodeName().equals("folder")) {
                    android.util.Log.i(TAG,"Multimedia Device Parse Folder");
                    // A device element may hold several folder elements; each one is passed to
                    // setFolder, which decides whether it replaces the current root. The device
                    // itself goes to Folder.fromXml with each folder.
                    device.setFolder(Folder.fromXml(child,device));
                }
            }
        }

        return device;
    }


    public MultimediaDevice() {
        mData = new Device();
    }

    /**
     * Must read exactly what writeToParcel writes, a single serializable Device; every other field
     * keeps its initializer value.
     */
    protected MultimediaDevice(Parcel parcel) {
        this.mData = (Device) parcel.readSerializable();

    }

    /**
     * Unlike the ok and ko counters, this calls the root folder without a null check, so a root
     * folder must already be set.
     */
    public int appCount() {
        return getFolder().appCount();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Begins with the root folder's file count and subtracts one for each of contacts, call log,
     * SMS and calendar that is set. Example: a folder count of 12 with contacts and SMS set gives
     * 10. Like appCount, it needs a root folder.
     */
    public int fileCount() {
        int fileCount = getFolder().fileCount();
        if (getContacts() != null) {
            fileCount--;
        }
        if (getCalllog() != null) {
            fileCount--;
        }
        if (getSMS() != null) {
            fileCount--;
        }
        if (getCalendar() != null) {
            fileCount--;
        }

        return fileCount;
    }

    /**
     * Obtiene el folder de apps de este dispositivo
     */
    public String getAppFolder() {
        String appFolder = null;
        if (getFolder() != null) {
            // Returns null when no root folder has been set.
            appFolder = getFolder().getAppFolder("");
        }
        return appFolder;
    }

    public File getCalendar() {
        return this.content.getCalendar();
    }

    public File getCalllog() {
        return this.content.getCalllog();
    }

    public long getCapacity() {
        return this.content.getCapacity();
    }

    public long getCapacityFast() {
        return capacityFast;
    }

    public File getContacts() {
        return this.content.getContacts();
    }

    public long getContentSize() {
        return this.content.getSizeComplete();
    }

    public String getDescription() {
        return this.description;
    }

    public Folder getFolder() {
        return this.content.getRoot();
    }

    public long getFreeSpace() {
        return this.content.getFreeSpace();
    }

    public long getFreeSpaceFast() {
        return this.freeSpaceFast;
    }

    public String getId() {
        return mData.getId();
    }

    public String getImei() {
        return mData.getImei();
    }

    public String getMac() {
        return mData.getMac();
    }

    public String getManufacturer() {
        return mData.getManufacturer();
    }

    public String getModel() {
        return mData.getModel();
    }

    public String getName() {
        return mData.getName();
    }

    public File getSMS() {
        return this.content.getSms();
    }

    public String getSerial() {
        return mData.getSerial();

    }

    public long getSize() {
        return this.content.getSize();
    }

    public boolean isActive() {
        return mData.isActive();
    }

    /**
     * Indica si se ha instalado manualmente.
     */
    public boolean isManuallyinstall() {
        return manuallyinstall;
    }

    public boolean isOld() {
        return this.old;
    }

    /**
     * A device with no root folder reports false here and in isTargetIO rather than failing.
     */
    public boolean isSourceIO() {
        if (getFolder() == null) {
            return false;
        }
        return getFolder().isSourceIO();
    }

    public boolean isTargetIO() {
        if (getFolder() == null) {
            return false;
        }
        return getFolder().isTargetIO();
    }

    /**
     * Meant to be called on the target; apps not counted as ok are the total minus the ok count.
     * Example: 8 apps with 5 ok gives 3. Returns 0 when there is no root folder.
     */
    public int koCountApps(MultimediaDevice device) {
        int appCounter = 0;

        if (getFolder() == null) {
            return 0;
        }

        appCounter = getFolder().appCount() - getFolder().okCountApps();
        return appCounter;
    }

    /**
     * Called on the target with the source device as the argument. It builds a file map for each
     * side and counts source entries that are absent from this device's map or smaller here. Only
     * this device's folder is null-checked, so the source must have a root folder.
     */
    public int koCountFiles(MultimediaDevice sourceDevice) {
        int vFiles = 0;
        if (getFolder() == null) {
            return 0;
        }
        // Compare if the file exists and the length
        HashMap<String, File> mapTarget = getFolder().buildFileMap();
        HashMap<String, File> mapSource = sourceDevice.getFolder().buildFileMap();

        // Only source keys are walked, so files that exist only on the target never add to the
        // count.
        for (String fileTarget : mapSource.keySet()) {
            File systemFile = mapSource.get(fileTarget);
            File systemFileCopied = mapTarget.get(fileTarget);

            if (systemFileCopied == null) {
                vFiles++;
            } else if (Long.parseLong(systemFile.size, 16) > Long.parseLong(systemFileCopied.size, 16)) { // Compare size
                // files
                vFiles++;
            }
        }
        // A special file that the source has and the target lacks is taken off the failure count,
        // so these four items do not count against the file total.
        if (sourceDevice.getContacts() != null && getContacts() == null) {
            vFiles--;
        }
        if (sourceDevice.getCalllog() != null && getCalllog() == null) {
            vFiles--;
        }
        if (sourceDevice.getSMS() != null && getSMS() == null) {
            vFiles--;
        }
        if (sourceDevice.getCalendar() != null && getCalendar() == null) {
            vFiles--;
        }

        return vFiles;
    }

    public int okCountApps() {
        if (getFolder() == null) {
            return 0;
        }
        return getFolder().okCountApps();
    }

    /**
     * Starts from the root folder's ok count. Each special file that is present is removed from
     * the count when its description is null or exactly "0", "00" or "00000000"; any other
     * description leaves it counted. Example: 20 ok, contacts described "00" and calendar "5"
     * gives 19.
     */
    public int okCountFiles() {
        if (getFolder() == null) {
            return 0;
        }
        int vFiles = getFolder().okCountFiles();
        if (getContacts() != null) {
            android.util.Log.i(TAG, "this.getContacts().getDescription(): "
                    + getContacts().getDescription());
            if (getContacts().getDescription() == null
                    || (getContacts().getDescription() != null && (getContacts().getDescription()
                    .equals("0") || getContacts().getDescription().equals("00") || getContacts()
                    .getDescription().equals("00000000")))) {
                vFiles--;
            }
        }
        if (getCalllog() != null) {
            android.util.Log.i(TAG,
                    "this.getCalllog().getDescription(): " + getCalllog().getDescription());
            if (getCalllog().getDescription() == null
                    || (getCalllog().getDescription() != null && (getCalllog().getDescription()
                    .equals("0") || getCalllog().getDescription().equals("00") || getCalllog()
                    .getDescription().equals("00000000")))) {
                vFiles--;
            }
        }
        if (getSMS() != null) {
            android.util.Log.i(TAG, "this.getSMS().getDescription(): " + getSMS().getDescription());
            if (getSMS().getDescription() == null
                    || (getSMS().getDescription() != null && (getSMS().getDescription().equals("0")
                    || getSMS().getDescription().equals("00") || getSMS().getDescription().equals(
                    "00000000")))) {
                vFiles--;
            }
        }
        if (getCalendar() != null) {
            android.util.Log.i(TAG,
                    "this.getCalendar().getDescription(): " + getCalendar().getDescription());
            if (getCalendar().getDescription() == null
                    || (getCalendar().getDescription() != null && (getCalendar().getDescription()
                    .equals("0") || getCalendar().getDescription().equals("00") || getCalendar()
                    .getDescription().equals("00000000")))) {
                vFiles--;
            }
        }

        return vFiles;
    }

    /**
     * Uses the same description test as okCountFiles but subtracts the file's size instead of one.
     * Example: 5000 ok bytes with a contacts file of size "1200" and a null description gives
     * 3800. Sizes here are parsed as decimal, unlike the hexadecimal parse in koCountFiles, and a
     * non-numeric size raises NumberFormatException.
     */
    public long okSizeFiles() {
        if (getFolder() == null) {
            return 0;
        }
        long vSize = getFolder().okSizeFiles();
        if (getContacts() != null) {
            android.util.Log.i(TAG, "this.getContacts().getDescription(): "
                    + getContacts().getDescription());
            if (getContacts().getDescription() == null
                    || (getContacts().getDescription() != null && (getContacts().getDescription()
                    .equals("0") || getContacts().getDescription().equals("00") || getContacts()
                    .getDescription().equals("00000000")))) {
                vSize -= Long.parseLong(getContacts().getSize());
            }
        }
        if (getCalllog() != null) {
            android.util.Log.i(TAG,
                    "this.getCalllog().getDescription(): " + getCalllog().getDescription());
            if (getCalllog().getDescription() == null
                    || (getCalllog().getDescription() != null && (getCalllog().getDescription()
                    .equals("0") || getCalllog().getDescription().equals("00") || getCalllog()
                    .getDescription().equals("00000000")))) {
                vSize -= Long.parseLong(getCalllog().getSize());
            }
        }
        if (getSMS() != null) {
            android.util.Log.i(TAG, "this.getSMS().getDescription(): " + getSMS().getDescription());
            if (getSMS().getDescription() == null
                    || (getSMS().getDescription() != null && (getSMS().getDescription().equals("0")
                    || getSMS().getDescription().equals("00") || getSMS().getDescription().equals(
                    "00000000")))) {
                vSize -= Long.parseLong(getSMS().getSize());
            }
        }
        if (getCalendar() != null) {
            android.util.Log.i(TAG,
                    "this.getCalendar().getDescription(): " + getCalendar().getDescription());
            if (getCalendar().getDescription() == null
                    || (getCalendar().getDescription() != null && (getCalendar().getDescription()
                    .equals("0") || getCalendar().getDescription().equals("00") || getCalendar()
                    .getDescription().equals("00000000")))) {
                vSize -= Long.parseLong(getCalendar().getSize());
            }
        }

        return vSize;
    }

    public void setActive(boolean valActive) {
        mData.setActive(valActive);
    }

    public void setCalendar(File calendar) {
        this.content.setCalendar(calendar);
    }

    public void setCalllog(File calllog) {
        this.content.setCalllog(calllog);
    }

    public void setCapacityFast(long capacityFast) {
        this.capacityFast = capacityFast;
    }

    public void setContacts(File contacts) {
        this.content.setContacts(contacts);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFolder(Folder folder) {
        // The folder must be non-null, because its name is read for the log before any check.
        android.util.Log.i(TAG, "setFolder: " + folder.getName());
        // The responder may have files in other places besides the root folder; the folder
        // with the most free space becomes the root.
        if (this.content.getRoot() == null
                || (this.content.getRoot() != null && this.content.getRoot().getFreeSpace() < folder
                .getFreeSpace())) {
            // The comparison is strict, so on equal free space the folder set first stays as root.
            this.content.setRoot(folder);
            android.util.Log.i(TAG, "setFolder ROOT: " + folder.getName());

            // The old flag is only ever set to true here, when the winning folder's type is
            // exactly "old". A folder that loses the free-space comparison never changes the flag,
            // and only setOld can clear it.
            if (folder.getType() != null && folder.getType().equals("old")) {
                this.old = true;
            }
        }
    }

    public void setFreeSpaceFast(long freeSpaceFast) {
        this.freeSpaceFast = freeSpaceFast;
    }

    public void setId(String id) {
        mData.setId(id);
    }

    public void setImei(String imei) {
        mData.setImei(imei);
    }

    public void setMac(String mac) {
        mData.setMac(mac);
    }

    /**
     * Indica si se ha instalado manualmente.
     */
    public void setManuallyinstall(boolean manuallyinstall) {
        this.manuallyinstall = manuallyinstall;
    }

    public void setManufacturer(String manufacturer) {
        mData.setManufacturer(manufacturer);
    }

    public void setModel(String model) {
        mData.setModel(model);
    }

    public void setName(String name) {
        // Names are stored after escape-sequence decoding, so getName returns the decoded form
        // that toXml later writes out.
        mData.setName(Utils.decodeEscapeSequence(name));
    }

    public void setOld(boolean old) {
        this.old = old;
    }

    public void setSMS(File sms) {
        this.content.setSms(sms);
    }

    public void setSerial(String serial) {
        mData.setSerial(serial);
    }

    /**
     * Produces output only for mode 1. A null document or root name, mode -1 or any other mode
     * returns null. Children are written in a fixed order: id, name, description, mac, imei, model
     * and then folder. The root folder is serialized recursively with the same mode under the
     * element name "folder".
     */
    public Node toXml(Document content, int mode, String root) {
        Node outNode = null;

        // Checks the params.
        if (content != null && mode != -1 && root != null) {
            switch (mode) {
                case 1:
                    outNode = Utils.createElementNS(content, root, "http://www.vendor.example/2006/1.0/ns");
                    if (this.getId() != null) {
                        Node node = Utils.createTextElementNS(content, "id", this.getId(), "http://www.vendor.example/2006/1.0/ns");
                        outNode.appendChild(node);
                    }
                    if (this.getName() != null) {
                        Node node = Utils.createTextElementNS(content, "name", this.getName(), "http://www.vendor.example/2006/1.0/ns");
                        outNode.appendChild(node);
                    }
                    if (this.getDescription() != null) {
                        Node node = Utils.createTextElementNS(content, "description", this.getDescription(), "http://www.vendor.example/2006/1.0/ns");
                        outNode.appendChild(node);
                    }

                    // Written with no null check, so a mac element is always emitted, whereas the
                    // other text elements are omitted when their value is null.
                    Node macNode = Utils.createTextElementNS(content, "mac", this.getMac(), "http://www.vendor.example/2006/1.0/ns");
                    outNode.appendChild(macNode);
                    if (this.getImei() != null) {
                        Node node = Utils.createTextElementNS(content, "imei", this.getImei(), "http://www.vendor.example/2006/1.0/ns");
                        outNode.appendChild(node);
                    }
                    if (this.getModel() != null) {
                        Node node = Utils.createTextElementNS(content, "model", this.getModel(), "http://www.vendor.example/2006/1.0/ns");
                        outNode.appendChild(node);
                    }

                    if (this.getFolder() != null) {
                        Node node = (this.getFolder().toXml(content, mode, "folder"));
                        outNode.appendChild(node);
                    }

                    break;
                default:
                    break;
            }
        }

        return outNode;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The only data placed in the Parcel; the Parcel constructor must read it back in the same
        // form.
        parcel.writeSerializable(mData);

    }
}
