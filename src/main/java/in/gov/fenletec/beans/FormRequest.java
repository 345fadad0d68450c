package in.gov.fenletec.beans;

public class FormRequest {
	private String footer;
	private String outputFolderPath;
	private String bodyPb;

	public String getFooter() {
		return footer;
	}
	public void setFooter(String footer) {
		this.footer = footer;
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
