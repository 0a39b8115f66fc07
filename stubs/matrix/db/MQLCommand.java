// Stand-in for the PLM server's client API (matrix.db): an MQL command. It runs the one command that
// this service sends, "modify businessobject $1 $2 $3;", which sets attribute $2 of object $1 to $3.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class MQLCommand {

	private String error = "";

	public void executeCommand(Context context, String command, String[] args) throws MatrixException {
		if (!command.startsWith("modify businessobject ")) {
			throw new MatrixException("Unknown command: " + command);
		}
		Map<String, List<String>> object = context.objects.get(args[0]);
		if (object == null) {
			error = "Error: Business object '" + args[0] + "' does not exist";
			return;
		}
		object.put("attribute[" + args[1] + "]", List.of(args[2]));
		error = "";
	}

	public String getError() {
		return error;
	}
}
