/*
 * Empty base type for a Request's meta part; subclasses add terminal details.
 */
package com.quameto.android.pos.webservice.model;

public class Meta {

}
