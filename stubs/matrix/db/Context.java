// Stand-in for the PLM server's client API (matrix.db): a session on an in-memory store of business
// objects, loaded once from stubs/matrix-db.json. Each object is a physicalid with its selectable values.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context {

	private static final Map<String, Map<String, List<String>>> STORE = load(Path.of("stubs", "matrix-db.json"));

	// physicalid -> select expression -> values
	final Map<String, Map<String, List<String>>> objects = STORE;

	private static Map<String, Map<String, List<String>>> load(Path file) {
		Map<String, Map<String, List<String>>> objects = new HashMap<>();
		try (JsonReader reader = Json.createReader(Files.newBufferedReader(file))) {
			reader.readObject().forEach((id, selects) -> {
				Map<String, List<String>> values = new HashMap<>();
				selects.asJsonObject().forEach((select, value) -> values.put(select, value instanceof JsonArray
						? ((JsonArray) value).getValuesAs(JsonString::getString)
						: List.of(((JsonString) value).getString())));
				objects.put(id, values);
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return objects;
	}
}
