package com.quameto.android.pos.webservice.response;

/**
 * Reply to sending the contacts download link by SMS. The app reads only its HTTP status, so the body carries nothing it needs.
 */
public class ContactsSmsResponse {

}
