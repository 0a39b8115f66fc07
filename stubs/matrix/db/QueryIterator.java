// Stand-in for the PLM server's client API (matrix.db): the results of a query, one business object at a time.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements AutoCloseable {

	private final Iterator<BusinessObjectWithSelect> results;

	QueryIterator(List<BusinessObjectWithSelect> results) {
		this.results = results.iterator();
	}

	public boolean hasNext() {
		return results.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return results.next();
	}

	@Override
	public void close() {
	}
}
