/*
 * Checked wrapper that exportForm throws for iText and file-writing errors, with the original as
 * its cause.
 */
package in.gov.fenletec.exception;

public class PDFCreationException extends Exception {
	public PDFCreationException(Throwable cause) {
		super(cause);
	}
}
