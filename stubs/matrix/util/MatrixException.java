// Stand-in for the PLM server's client API (matrix.util): the error that a call to the server raises.
package matrix.util;

public class MatrixException extends Exception {

	private static final long serialVersionUID = 1L;

	public MatrixException(String message) {
		super(message);
	}
}
