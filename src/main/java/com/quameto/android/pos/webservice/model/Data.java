/*
 * Empty base type for the data part of a Request; subclasses add the fields.
 */
package com.quameto.android.pos.webservice.model;

public class Data {

}
