package com.quameto.android.pos.webservice.response;

/**
 * Reply to an operation run on a code (consume, release, cancel). The app reads only its HTTP status, so the body carries nothing it needs.
 */
public class OperationResponse {

}
