/*
 * Carries the name of the PDF that exportForm wrote, which it sets only after writing succeeds.
 */
package in.gov.fenletec.beans;

public class FormResponse {
	private String outputFileName;

	public String getOutputFileName() {
		return outputFileName;
	}
	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}
}
