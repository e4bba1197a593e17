/*
 * Mutable bag of optional values for one message: a type string, addressing fields such as source,
 * target and client, credentials through Auth, token and username, eight positional argument
 * strings argv0Para to argv7Para, and nested data in an OperationResult, a list of SonBox entries
 * and a list of PHParam entries. Each value has a plain getter and setter pair, and nothing is
 * validated or derived when it is set. A message can link to another through next, forming a
 * chain.
 */
package com.quameto.android.pos.model.websocket;

import com.quameto.android.pos.model.identification.PHParam;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class Message {
	/*
	 *  constants for message types
	 */
	
	public static final String CONN = "CONN";
	public static final String CONFIRM = "CONFIRM";
	public static final String COM = "COM";
	public static final String CAJITAclientUA = "CAJITAclient";
	public static final String RESETBOX = "RESETBOX";
	public static final String ERROR = "ERROR";
	
	/*
	 *  properties
	 */
	String argv0Para;
	String argv1Para;
	String argv2Para;
	String argv3Para;
	String argv4Para;
	String argv5Para;
	String argv6Para;
	String argv7Para;
	Auth auth;
	boolean confirmation = false;
	String cl;
	String client;
	/**
	 * ID and oid start at -1 instead of the default 0, so a message whose value was never set
	 * reads back as -1.
	 */
	long ID = -1;
	ArrayList<PHParam> infoparams; 
	String lang;
	String name;
	String namespace;
	/**
	 * Reference to a following Message; walking next from one message visits a chain that ends at
	 * the first null link.
	 */
	Message next;
	String note;
	String notify;
	long oid = -1;
	String req;
	String response;
	OperationResult result;
	/**
	 * Unlike ID and oid, ret has no initializer and starts at 0.
	 */
	long ret;
	List<SonBox> sonList;
	String source;
	String target;
	String token;
	String type;
	String username;
	String uid;
	String val;
	String value;
	
	public String getArgv0Para() {
		return argv0Para;
	}
	public String getArgv1Para() {
		return argv1Para;
	}
	public String getArgv2Para() {
		return argv2Para;
	}
	public String getArgv3Para() {
		return argv3Para;
	}
	public String getArgv4Para() {
		return argv4Para;
	}
	public String getArgv5Para() {
		return argv5Para;
	}
	public String getArgv6Para() {
		return argv6Para;
	}
	public String getArgv7Para() {
		return argv7Para;
	}
	public Auth getAuth() {
		return auth;
	}
	public String getCl() {
		return cl;
	}
	public String getClient() {
		return client;
	}
	public long getID() {
		return ID;
	}
	/**
	 * Returns the stored list itself rather than a copy, so edits by the caller change this
	 * message; the same holds for getSonList.
	 */
	public ArrayList<PHParam> getInfoparams() {
		return infoparams;
	}
	public String getLang() {
		return lang;
	}
	public String getName() {
		return name;
	}
	public String getNamespace() {
		return namespace;
	}
	public Message getNext() {
		return next;
	}
	public String getNote() {
		return note;
	}
	public String getNotify() {
		return notify;
	}
	public long getOid() {
		return oid;
	}
	public String getReq() {
		return req;
	}
	public String getResponse() {
		return response;
	}
	public OperationResult getResult() {
		return result;
	}
	public long getRet() {
		return ret;
	}
	public List<SonBox> getSonList() {
		return sonList;
	}
	public String getSource() {
		return source;
	}
	public String getTarget() {
		return target;
	}
	public String getToken() {
		return token;
	}
	public String getType() {
		return type;
	}
	public String getUid() {
		return uid;
	}
	public String getUsername() {
		return username;
	}
	public String getVal() {
		return val;
	}
	public String getValue() {
		return value;
	}
	/**
	 * This boolean uses an is-prefixed reader while every other field here is read through a get
	 * method.
	 */
	public boolean isConfirmation() {
		return confirmation;
	}
	public void setArgv0Para(String argv0) {
		this.argv0Para = argv0;
	}
	public void setArgv1Para(String argv1) {
		this.argv1Para = argv1;
	}
	public void setArgv2Para(String argv2) {
		this.argv2Para = argv2;
	}
	public void setArgv3Para(String argv3) {
		this.argv3Para = argv3;
	}
	public void setArgv4Para(String argv4) {
		this.argv4Para = argv4;
	}
	public void setArgv5Para(String argv5) {
		this.argv5Para = argv5;
	}
	public void setArgv6Para(String argv6) {
		this.argv6Para = argv6;
	}
	public void setArgv7Para(String argv7) {
		this.argv7Para = argv7;
	}
	public void setAuth(Auth auth) {
		this.auth = auth;
	}
	public void setCl(String cl) {
		this.cl = cl;
	}
	public void setClient(String client) {
		this.client = client;
	}
	public void setConfirmation(boolean confirmation) {
		this.confirmation = confirmation;
	}
	/**
	 * The parameter iD differs from the field ID only in letter case, so the bare assignment
	 * writes the field without needing this.
	 */
	public void setID(long iD) {
		ID = iD;
	}
	public void setInfoparams(ArrayList<PHParam> infoparams) {
		this.infoparams = infoparams;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	/**
	 * Stores the given message as the successor without copying it, so later changes to that
	 * message show through this chain.
	 */
	public void setNext(Message next) {
		this.next = next;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setNotify(String notify) {
		this.notify = notify;
	}
	public void setOid(long oid) {
		this.oid = oid;
	}
	public void setReq(String req) {
		this.req = req;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	/**
	 * Keeps a reference to the caller's OperationResult; changes made to it afterwards are visible
	 * from this message.
	 */
	public void setResult(OperationResult result) {
		this.result = result;
	}
	public void setRet(long ret) {
		this.ret = ret;
	}
	public void setSonList(List<SonBox> sonList) {
		this.sonList = sonList;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public void setValue(String value) {
		this.value = value;
	}

	
	
}
