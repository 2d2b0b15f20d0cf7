/*
 * Checked exception thrown by TagReader.read that keeps the underlying failure both as the
 * standard cause and in causeException.
 */
package utw.android.sequencer.model.io;

public class XmlParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private Throwable causeException;

	public Throwable getCauseException() {
		return causeException;
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
		this.causeException = cause;
	}
}
