/*
 * Checked exception pairing a message with a details string; toJSON returns both as the "message"
 * and "details" members of one JSON object.
 */
package com.lanvebex.PIMwebModelModeler;

import jakarta.json.Json;
import jakarta.json.JsonObject;

public class PIMwebModelException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String details;

	public PIMwebModelException(String message, String details) {
		super(message);
		this.details = details;
	}

	public JsonObject toJSON() {
		return Json.createObjectBuilder().add("message", getMessage()).add("details", details).build();
	}
}
