// Stand-in for the PLM server's client API (matrix.db): a query of business objects by physicalid.
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {

	private StringList ids = new StringList();
	private StringList selects = new StringList();

	public static QueryParams getParams() {
		return new QueryParams();
	}

	public QueryParams setIds(StringList ids) {
		this.ids = ids;
		return this;
	}

	public QueryParams setSelectStatements(StringList selects) {
		this.selects = selects;
		return this;
	}

	public QueryIterator exec(Context context) throws MatrixException {
		List<BusinessObjectWithSelect> results = new ArrayList<>();
		for (String id : ids) {
			Map<String, List<String>> object = context.objects.get(id);
			if (object == null) {
				throw new MatrixException("Business object " + id + " does not exist");
			}
			Map<String, List<String>> selectData = new LinkedHashMap<>();
			for (String select : selects) {
				if (select.equals("physicalid")) {
					selectData.put(select, List.of(id));
				} else if (object.containsKey(select)) {
					selectData.put(select, object.get(select));
				}
			}
			results.add(new BusinessObjectWithSelect(selectData));
		}
		return new QueryIterator(results);
	}
}
