package com.quameto.android.pos.webservice.response;

/**
 * Reply to a password recovery request. The app reads only its HTTP status, so the body carries nothing it needs.
 */
public class RecoverResponse {

}
