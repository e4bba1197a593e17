package com.quameto.android.pos.model.multimedia;

import android.util.Log;

import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Discovered devices keyed by the md5 of their MAC, plus the selected source and target, the
 * per-category backup flags and the transfer progress counters.
 */
public class MultimediaDeviceList {
    public static final String TAG = "MultimediaDeviceList";
    private String description;
    private String id;
    private String name;

    private MultimediaDevice sourceSelected;

    private MultimediaDevice targetSelected;

    /**
     * Mapa que contiene la lista de dispositovos.
     */
    private Map<String, MultimediaDevice> list = new HashMap<String, MultimediaDevice>();

    String code;
    String pin;
    /***
     * Indica si se quiere el backup de videos
     */
    private boolean mVideo = false;
    /***
     * Indica si se quiere el backup de sonido
     */
    private boolean mSound = false;
    /***
     * Indica si se quiere el backup de imagenes
     */
    private boolean mImages = false;
    /***
     * Indica si se quiere el backup de docs
     */
    private boolean mDocs = false;
    /***
     * Indica si se quiere contactos
     */
    private boolean mContacts = false;
    /***
     * Indica si se quiere llamadas
     */
    private boolean mCalllog = false;
    /***
     * Indica si se quiere SMS
     */
    private boolean mSMS = false;
    /***
     * Indica si se quiere calendario
     */
    private boolean mCalendar = false;
    /***
     * Indica si se quiere WhatsApp
     */
    private boolean mWhatsApp = false;
    /***
     * Indica si se quiere apps
     */
    private boolean mApps = false;
    private long totalSize = 0;
    private int numFiles = 0;
    private int numApps = 0;
    // Transfer metrics
    private long expectedSize = -1;
    private long totalCopiedFiles = 0;
    private long totalCopiedApps = 0;
    private int numFilesCopied = 0;
    private int numAppsCopied = 0;
    private long timeToFinish = 0;
    private long startTime = -1;
    /**
     * All phase counters start at 3.
     */
    private int numPhases = 3;
    private int phaseContacts = 3;
    private int phaseCalllog = 3;
    private int phaseSMS = 3;
    private int phaseCalendar = 3;
    private int phaseApps = 3;

    /**
     * Recibe un XML con la lista de dispositivos.
     */
    public static MultimediaDeviceList fromXML(Node node) {
        MultimediaDeviceList devices = null;

        if (node != null) {
            devices = new MultimediaDeviceList();
            // Coge los nodos hijos
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Coge cada nodo
                Node outnode = nodes.item(i);
                if (outnode.getNodeName().equals("device")) {
                    Log.i(TAG, "MultimediaDevice.fromXml(outnode);");
                    devices.addDevice(MultimediaDevice.fromXml(outnode));
                } else if (outnode.getNodeName().equals("description")) {
                    devices.setDescription(outnode.getFirstChild() != null ? outnode.getFirstChild().getNodeValue() : null);
                } else if (outnode.getNodeName().equals("id")) {
                    devices.setId(outnode.getFirstChild() != null ? outnode.getFirstChild().getNodeValue() : null);
                } else if (outnode.getNodeName().equals("name")) {
                    devices.setName(outnode.getFirstChild() != null ? outnode.getFirstChild().getNodeValue() : null);
                }
            }
        }

        return devices;
    }

    /**
     * Añade un dispositivo a la lista
     */
    public void addDevice(MultimediaDevice device) {
        if (device.getMac() != null) {
            Log.i("addDevice", device.getMac());
            String hash = Utils.md5(device.getMac());
            if (list.containsKey(hash)) {
                // Keep Model, Manufacturer and Name of the existing entry.
                MultimediaDevice existingTarget = list.get(hash);
                if (existingTarget.getModel() != null) {
                    device.setModel(existingTarget.getModel());
                }
                if (existingTarget.getName() != null) {
                    device.setName(existingTarget.getName());
                }
                if (existingTarget.getManufacturer() != null) {
                    device.setManufacturer(existingTarget.getManufacturer());
                }
            }
            // A source or target already selected keeps referring to the replaced object, not to
            // this one.
            list.put(hash, device);
        }
    }

    /**
     * Obtiene el código
     */
    public String getCode() {
        return code;
    }

    /**
     * Obtiene la descripción
     */
    public String getDescription() {
        return description;
    }

    /**
     * Obtiene una colección con la lista de dispositivos
     */
    public Collection<MultimediaDevice> getDevices() {
        // A live view of the map, not a copy. Iteration follows HashMap order, not insertion
        // order.
        return list.values();
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    /**
     * Obtiene el id
     */
    public String getId() {
        return id;
    }

    /**
     * Obtiene el nombre
     */
    public String getName() {
        return name;
    }

    public int getNumApps() {
        return numApps;
    }

    public int getNumAppsCopied() {
        return numAppsCopied;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public int getNumFilesCopied() {
        return numFilesCopied;
    }

    public int getNumPhases() {
        return numPhases;
    }

    public int getPhaseApps() {
        return phaseApps;
    }

    public int getPhaseCalendar() {
        return phaseCalendar;
    }

    public int getPhaseCalllog() {
        return phaseCalllog;
    }

    public int getPhaseContacts() {
        return phaseContacts;
    }

    public int getPhaseSMS() {
        return phaseSMS;
    }

    /**
     * Obtiene el PIN.
     */
    public String getPin() {
        return pin;
    }

    /**
     * Obtiene el dispositivo origen seleccionado
     */
    public MultimediaDevice getSource() {
        return sourceSelected;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Obtiene el dispositivo destino seleccionado
     */
    public MultimediaDevice getTarget() {
        return targetSelected;
    }

    public long getTimeToFinish() {
        return timeToFinish;
    }

    public long getTotalCopiedApps() {
        return totalCopiedApps;
    }

    public long getTotalCopiedFiles() {
        return totalCopiedFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isApps() {
        return mApps;
    }

    public boolean isCalendar() {
        return mCalendar;
    }

    public boolean isCalllog() {
        return mCalllog;
    }

    /***
     * Indica si se quiere contactos
     */
    public boolean isContacts() {
        return mContacts;
    }

    public boolean isDocs() {
        return mDocs;
    }

    public boolean isImages() {
        return mImages;
    }

    public boolean isSMS() {
        return mSMS;
    }

    /***
     * Indica si se quiere el backup de sonido
     */
    public boolean isSound() {
        return mSound;
    }

    /***
     * Indica si se quiere el backup de videos
     */
    public boolean isVideo() {
        return mVideo;
    }

    /***
     * Indica si se quiere WhatsApp
     */
    public boolean isWhatsApp() {
        return mWhatsApp;
    }

    /**
     * Limpia la selección y la lista de dispositivos.
     */
    public void reset() {
        Log.i("MDeviceList", "reset()");
        this.sourceSelected = null;
        this.targetSelected = null;
        this.code = null;
        this.pin = null;
        this.list.clear();
        this.mVideo = true;
        this.mSound = true;
        this.mImages = true;
        this.mDocs = true;
        this.mWhatsApp = true;
    }

    /***
     * Indica si se quiere apps
     */
    public void setApps(boolean mApps) {
        this.mApps = mApps;
    }

    /***
     * Indica si se quiere calendario
     */
    public void setCalendar(boolean mCalendar) {
        this.mCalendar = mCalendar;
    }

    /***
     * Indica si se quiere llamadas
     */
    public void setCalllog(boolean mCalllog) {
        this.mCalllog = mCalllog;
    }

    /**
     * Establece el código
     */
    public void setCode(String code) {
        this.code = code;
    }

    /***
     * Indica si se quiere contactos
     */
    public void setContacts(boolean mContacts) {
        this.mContacts = mContacts;
    }

    /**
     * Establece la descripción
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /***
     * Indica si se quiere el backup de docs
     */
    public void setDocs(boolean mDocs) {
        this.mDocs = mDocs;
    }

    /**
     * Establece el tamaño esperado.
     */
    public void setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    /**
     * Establece el id
     */
    public void setId(String id) {
        this.id = id;
    }

    /***
     * Indica si se quiere el backup de imagenes
     */
    public void setImages(boolean mImages) {
        this.mImages = mImages;
    }

    /**
     * Establece el nombre
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNumApps(int numApps) {
        this.numApps = numApps;
    }

    public void setNumAppsCopied(int numAppsCopied) {
        this.numAppsCopied = numAppsCopied;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public void setNumFilesCopied(int numFilesCopied) {
        this.numFilesCopied = numFilesCopied;
    }

    public void setNumPhases(int numPhases) {
        this.numPhases = numPhases;
    }

    public void setPhaseApps(int phaseApps) {
        this.phaseApps = phaseApps;
    }

    public void setPhaseCalendar(int phaseCalendar) {
        this.phaseCalendar = phaseCalendar;
    }

    public void setPhaseCalllog(int phaseCalllog) {
        this.phaseCalllog = phaseCalllog;
    }

    public void setPhaseContacts(int phaseContacts) {
        this.phaseContacts = phaseContacts;
    }

    public void setPhaseSMS(int phaseSMS) {
        this.phaseSMS = phaseSMS;
    }

    /**
     * Establece el PIN.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    /***
     * Indica si se quiere SMS
     */
    public void setSMS(boolean mSMS) {
        this.mSMS = mSMS;
    }

    /***
     * Indica si se quiere el backup de sonido
     */
    public void setSound(boolean mSound) {
        this.mSound = mSound;
    }

    /**
     * Establece el dispositivo origen a partir de su MAC
     */
    public void setSource(String source) {
        Log.i("MDeviceList", "setSource: " + source);
        this.sourceSelected = this.list.get(Utils.md5(source));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Establece el dispositivo destino a partir de su MAC
     */
    public void setTarget(String target) {

        // Same lookup rule as setSource, and the target is left null when there is no match.
        Log.i("MDeviceList", "setTarget: " + target);
        this.targetSelected = this.list.get(Utils.md5(target));

    }

    public void setTimeToFinish(long timeToFinish) {
        this.timeToFinish = timeToFinish;
    }

    public void setTotalCopiedApps(long totalCopiedApps) {
        this.totalCopiedApps = totalCopiedApps;
    }

    public void setTotalCopiedFiles(long totalCopiedFiles) {
        this.totalCopiedFiles = totalCopiedFiles;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /***
     * Indica si se quiere el backup de videos
     */
    public void setVideo(boolean mVideo) {
        this.mVideo = mVideo;
    }

    /***
     * Indica si se quiere WhatsApp
     */
    public void setWhatsApp(boolean mWhatsApp) {
        this.mWhatsApp = mWhatsApp;
    }

    /**
     * Obtiene el nodo del elemento.
     *
     * @param mode    modo de trabajo.
     */
    public Node toXml(Document content, int mode, String root) {
        Node outNode = null;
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
                    if (this.getDevices() != null && this.getDevices().size() > 0) {
                        for (MultimediaDevice device : getDevices()) {
                            Node node = (device.toXml(content, mode, "device"));
                            outNode.appendChild(node);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return outNode;
    }


}
