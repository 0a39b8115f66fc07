/*
 * Collects PIMwebModelException errors during a request and turns them into an HTTP response:
 * status success when none were logged, otherwise failure with each error's JSON in logging order.
 */
package com.lanvebex.PIMwebModelModeler;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

public class PIMwebModelLogger {

	List<PIMwebModelException> log = null;

	public PIMwebModelLogger() {
		log = new ArrayList<>();
	}

	public void log(PIMwebModelException message) {
		log.add(message);
	}

	/**
	 * Both outcomes return HTTP 200, so callers tell them apart only by the status field.
	 */
	public Response prepareResponse() {
		JsonObjectBuilder output =  Json.createBuilderFactory(null).createObjectBuilder();
		if (log.isEmpty()) {
			output.add("status", "success");
			return Response.status(200).entity(output.build().toString()).build();
		} else {
			output.add("status", "failure");
			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
			for (int i = 0; i < log.size(); i++) {
				jsonArrayBuilder.add(log.get(i).toJSON());
			}
			output.add("message", jsonArrayBuilder);
			return Response.status(200).entity(output.build().toString()).build();
		}
	}

	/**
	 * Callers compare sizes before and after a step to see whether it logged new errors.
	 */
	public int size() {
		return log.size();
	}
}
