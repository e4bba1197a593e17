/*
 * Retrofit converter that reads a response body as one String and writes any object as plain text;
 * fromBody accepts only String as the target type.
 */
package com.quameto.android.pos.webservice.converter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Scanner;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

public class StringConverter implements Converter {

	/**
	 * Closes the body's stream once reading is done; an IOException here is only printed, so it
	 * never fails the conversion.
	 */
	private void close(TypedInput body) {
		try {
			body.in().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object fromBody(TypedInput body, Type type)
			throws ConversionException {

		if (!type.equals(String.class)) {
			throw new IllegalArgumentException(
					"Unsupported type, only String is supported");
		}

		// "\\A" as delimiter makes the scanner return the whole stream as one token
		Scanner s = null;
		try {
			s = new java.util.Scanner(body.in()).useDelimiter("\\A");
		} catch (IOException e) {
			throw new ConversionException(e);
		}

		// An empty stream has no token, so the result is the empty string rather than a
		// NoSuchElementException.
		String result = s.hasNext() ? s.next() : "";
		close(body);
		return result;
	}

	@Override
	public TypedOutput toBody(Object object) {
		// A null object becomes the text null through String.valueOf.
		return new TypedString(String.valueOf(object));
	}

}
