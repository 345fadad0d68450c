/*
 * Carries one export's input to Form16Exporter.exportForm: a '^'-separated body row, the header
 * and footer rows joined by a newline, and the folder the PDF goes into.
 */
package in.gov.fenletec.beans;

public class FormRequest {
	private String headerFooter;
	private String outputFolderPath;
	private String bodyPb;

	public String getHeaderFooter() {
		return headerFooter;
	}
	public void setHeaderFooter(String headerFooter) {
		this.headerFooter = headerFooter;
	}
	public String getOutputFolderPath() {
		return outputFolderPath;
	}
	public void setOutputFolderPath(String outputFolderPath) {
		this.outputFolderPath = outputFolderPath;
	}
	public String getBodyPb() {
		return bodyPb;
	}
	public void setBodyPb(String bodyPb) {
		this.bodyPb = bodyPb;
	}
}
