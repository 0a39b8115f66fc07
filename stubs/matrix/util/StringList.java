// Stand-in for the PLM server's client API (matrix.util): a list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public static StringList create(String... values) {
		return new StringList(values);
	}
}
