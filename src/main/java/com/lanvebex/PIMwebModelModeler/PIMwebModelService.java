/*
 * Serves two JSON POST endpoints under /PIMwebModel. Each parses the body into a JSON object and
 * passes it, with a new Context and PIMwebModelLogger, to PIMwebModelDataManager. The response
 * then comes from the logger, unless the progress query logged nothing.
 */
package com.lanvebex.PIMwebModelModeler;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import matrix.db.Context;

@Path("/PIMwebModel")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PIMwebModelService {

	@POST
	@Path("/setInterferenceAttributeValue")
	public Response setInterferenceAttributeValue(String body) {
		PIMwebModelLogger logger = new PIMwebModelLogger();
		new PIMwebModelDataManager().setInterferenceAttributeValue(new Context(), readInput(body), logger);
		return logger.prepareResponse();
	}

	@POST
	@Path("/getInterferenceAnalysisProgress")
	public Response getInterferenceAnalysisProgress(String body) {
		PIMwebModelLogger logger = new PIMwebModelLogger();
		JsonObject output = new PIMwebModelDataManager().getInterferenceAnalysisProgress(new Context(), readInput(body), logger);
		// With nothing logged, the manager's output is sent as the 200 body itself; any logged
		// entry replaces it with the logger's response.
		if (logger.size() == 0) {
			return Response.status(200).entity(output.toString()).build();
		}
		return logger.prepareResponse();
	}

	private static JsonObject readInput(String body) {
		try (JsonReader reader = Json.createReader(new StringReader(body))) {
			return reader.readObject();
		}
	}
}
