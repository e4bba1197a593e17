package com.quameto.android.pos.webservice.response;

/**
 * Reply to sending an operation report by email. The app reads only its HTTP status, so the body carries nothing it needs.
 */
public class ReportEmailResponse {

}
