package com.quameto.android.pos.webservice.response;

import com.quameto.android.pos.webservice.model.Code;

import java.util.ArrayList;

/**
 * Reply to the generated codes request: every code the signed-in user has sold.
 */
public class GeneratedCodesResponse {

	private ArrayList<Code> codes;

	public ArrayList<Code> getCodes() {
		return codes;
	}

}
