/*
 * Serializable record of one SMS: addresses, body, message class, date, status and error codes, an
 * index value, a lock value, a status-report flag and a transport type. Each field has a plain
 * getter and setter that store values as given, and nothing checks them.
 */
package com.quameto.android.pos.model.socket;

import java.io.Serializable;

public class NewSMSData implements Serializable {
    /**
     * type, error_code and locked start at 0 explicitly, and status and index_on_icc also start at
     * 0 as int fields. An unset value therefore cannot be told apart from a real 0.
     */
    int status, type = 0, error_code = 0, index_on_icc, locked = 0;
    long date;
    boolean is_status_report;
    /**
     * transport_type starts as "sms", while the other string fields start as null.
     */
    String address, body, message_class,
            service_center_address, transport_type = "sms";

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public int getError_code() {
        return error_code;
    }

    public int getIndex_on_icc() {
        return index_on_icc;
    }

    public int getLocked() {
        return locked;
    }

    public String getMessage_class() {
        return message_class;
    }

    public String getService_center_address() {
        return service_center_address;
    }

    public int getStatus() {
        return status;
    }

    public String getTransport_type() {
        return transport_type;
    }

    public int getType() {
        return type;
    }

    public boolean isIs_status_report() {
        return is_status_report;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setIndex_on_icc(int index_on_icc) {
        this.index_on_icc = index_on_icc;
    }

    public void setIs_status_report(boolean is_status_report) {
        this.is_status_report = is_status_report;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setMessage_class(String message_class) {
        this.message_class = message_class;
    }

    public void setService_center_address(String service_center_address) {
        this.service_center_address = service_center_address;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * This setter can replace the "sms" default with any string, including null.
     */
    public void setTransport_type(String transport_type) {
        this.transport_type = transport_type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
