/*
 * Calls PIMwebModelService methods directly and checks their JSON: progress counts per simulation,
 * a write seen by the next progress read, and failure messages. Failures are also expected to come
 * back with HTTP status 200.
 */
package com.lanvebex.PIMwebModelModeler;

import static org.junit.Assert.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

import org.junit.Test;

// Runs on the stand-in's objects from stubs/matrix-db.json, shared by all tests of one run
public class PIMwebModelServiceTest {

	private final PIMwebModelService service = new PIMwebModelService();

	private static JsonObject read(Response response) {
		assertEquals(200, response.getStatus());
		return Json.createReader(new StringReader((String) response.getEntity())).readObject();
	}

	private JsonObject progress(String ids) {
		return read(service.getInterferenceAnalysisProgress("{\"ids\": " + ids + "}"));
	}

	/**
	 * attrValue is pasted in unquoted, so callers pass JSON text: "\"1\"" for a string, "2" for a
	 * number.
	 */
	private JsonObject setAnalysis(String id, String value) {
		return read(service.setInterferenceAttributeValue("{\"id\": \"" + id
				+ "\", \"attrName\": \"PLMPIMMetricReference.V_Itf_Analysis\", \"attrValue\": " + value + "}"));
	}

	/**
	 * Expects a failure body whose message member is an array of objects, and returns the first
	 * one's message text.
	 */
	private static String firstMessage(JsonObject failure) {
		assertEquals("failure", failure.getString("status"));
		return failure.getJsonArray("message").getJsonObject(0).getString("message");
	}

	@Test
	public void progressCountsTheValidMetricsOfRunningSimulations() {
		JsonObject result = progress("[\"SIM0001\", \"SIM0002\"]");
		assertEquals("success", result.getString("status"));
		JsonArray output = result.getJsonArray("output");
		assertEquals("{\"simPid\":\"SIM0001\",\"nbTotalItf\":3,\"nbNotComputed\":1,\"nbNoItf\":1,\"nbOK\":1,\"nbKO\":1,\"ExecStatus\":1}",
				output.get(0).toString());
		assertEquals("{\"simPid\":\"SIM0002\",\"nbTotalItf\":0,\"nbNotComputed\":0,\"nbNoItf\":0,\"nbOK\":0,\"nbKO\":0,\"ExecStatus\":0}",
				output.get(1).toString());
	}

	@Test
	public void setAttributeValueIsSeenInTheNextProgress() {
		try {
			// a non-string value is set as its JSON text
			assertEquals("{\"status\":\"success\"}", setAnalysis("MET0003", "2").toString());
			JsonObject running = progress("[\"SIM0001\"]").getJsonArray("output").getJsonObject(0);
			// MET0003 was SIM0001's only OK metric; as 2 it counts as KO, so nbOK goes from 1 to 0
			// and nbKO from 1 to 2.
			assertEquals(0, running.getInt("nbOK"));
			assertEquals(2, running.getInt("nbKO"));
		} finally {
			// Writes the original string "1" back even when an assertion fails, so the progress
			// test still sees nbOK 1.
			setAnalysis("MET0003", "\"1\"");
		}
	}

	@Test
	public void failuresAreReported() {
		assertEquals("Modification of attribute PLMPIMMetricReference.V_Itf_Analysis on PLMEntity UNKNOWN failed",
				firstMessage(setAnalysis("UNKNOWN", "\"2\"")));
		assertEquals("Input query is not correct",
				firstMessage(read(service.setInterferenceAttributeValue("{\"attrName\": \"PLMEntity.V_Name\", \"attrValue\": \"x\"}"))));
		// One unknown id among valid ones makes the whole progress request fail rather than
		// leaving that simulation out.
		assertEquals("Query V_Itf_ExecutionStatus failed with MatrixException",
				firstMessage(progress("[\"SIM0001\", \"UNKNOWN\"]")));
	}
}
