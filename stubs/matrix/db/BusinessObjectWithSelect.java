// Stand-in for the PLM server's client API (matrix.db): one business object with the values of the selects asked for.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

public class BusinessObjectWithSelect {

	private final Map<String, List<String>> selectData;

	BusinessObjectWithSelect(Map<String, List<String>> selectData) {
		this.selectData = selectData;
	}

	public StringList getSelectKeys() {
		return new StringList(selectData.keySet().toArray(new String[0]));
	}

	public String getSelectData(String key) {
		return selectData.containsKey(key) ? selectData.get(key).get(0) : null;
	}

	public StringList getSelectDataList(String key) {
		return new StringList(selectData.getOrDefault(key, List.of()).toArray(new String[0]));
	}
}
