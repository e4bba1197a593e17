/*
 * Serializable envelope for messages between peers. type, usually one of the constants declared
 * here, names the message kind, and the remaining fields are optional payload slots: mac, value,
 * id, client and target data, a generic Serializable, and lists of files, contacts, calendars,
 * call logs and SMS. Nothing here requires a slot or links a type to a slot. Every object
 * reachable from these fields must itself be Serializable, or writing the message fails.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;
import java.util.List;

public class Message implements Serializable {

    /**
     * These are plain string values for type, and setType accepts any string, not only these.
     */
    public static final String CANCEL = "CANCEL";
    public static final String SOURCE_DATA = "SOURCE_DATA";
    public static final String TARGET_DATA = "TARGET_DATA";
    public static final String NEW_CLIENT = "NEW_CLIENT";
    public static final String SET_SOURCE = "SET_SOURCE";
    public static final String SET_TARGET = "SET_TARGET";
    public static final String PEERS_CONNECTED = "PEERS_CONNECTED";
    public static final String GET_COUNT = "GET_COUNT";
    public static final String SMS_COUNT = "SMS_COUNT";
    public static final String CALENDAR = "CALENDAR";
    public static final String CONTACTS_COUNT = "CONTACTS_COUNT";
    public static final String DOCUMENTS_COUNT = "DOCUMENTS_COUNT";
    public static final String AUDIO_COUNT = "AUDIO_COUNT";
    public static final String VIDEO_COUNT = "VIDEO_COUNT";
    public static final String IMAGES_COUNT = "IMAGES_COUNT";
    public static final String SMS = "SMS";
    public static final String CALL_LOG = "CALL_LOG";
    public static final String FILE = "FILE";
    public static final String CONTACT = "CONTACT";

    /**
     * type and id are declared together, but they are independent values.
     */
    String type, id;

    NewTargetData target_data;

    public NewTargetData getTarget_data() {
        return target_data;
    }

    public void setTarget_data(NewTargetData target_data) {
        this.target_data = target_data;
    }

    public List<NewFileData> getFile() {
        return file;
    }

    public void setFile(List<NewFileData> file) {
        this.file = file;
    }

    List<NewFileData> file;

    public List<String> getContacts() {
        return contacts;
    }

    public void setContacts(List<String> contacts) {
        this.contacts = contacts;
    }

    List<String> contacts;

    public List<NewCalendarData> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<NewCalendarData> calendar) {
        this.calendar = calendar;
    }

    List<NewCalendarData> calendar;

    public List<NewCallLogData> getCall_log() {
        return call_log;
    }

    public void setCall_log(List<NewCallLogData> call_log) {
        this.call_log = call_log;
    }

    List<NewCallLogData> call_log;

    public List<NewSMSData> getSms() {
        return sms;
    }

    public void setSms(List<NewSMSData> sms) {
        this.sms = sms;
    }

    List<NewSMSData> sms;



    String mac;
    NewClientData client_data;
    String value;
    /**
     * Declared as Serializable so that any serializable value fits here, and a reader has to cast
     * it back to the concrete type.
     */
    Serializable data;

    public Message() {
    }

    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public NewClientData getClient_data() {
        return client_data;
    }

    public void setClient_data(NewClientData client_data) {
        this.client_data = client_data;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Only type, mac, client_data and value are printed; id, data, target_data and the list
        // payloads never appear in this string. client_data is printed through its own toString,
        // or as "null".
        return "type: " + type + ";" +
                "mac: " + mac + ";" +
                "client_data: " + client_data + ";" +
                "value: " + value + ";";
    }

}
