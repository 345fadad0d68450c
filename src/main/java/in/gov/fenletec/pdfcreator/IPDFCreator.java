/*
 * Contract for building one Form 16 PDF into a folder and returning the output file's name.
 */
package in.gov.fenletec.pdfcreator;

import in.gov.fenletec.exception.PDFCreationException;

public interface IPDFCreator {
	String createForm16PDF(String headerfooter, String outputFolderPath, boolean signdoc, String bodyPb, int status) throws PDFCreationException;
}
