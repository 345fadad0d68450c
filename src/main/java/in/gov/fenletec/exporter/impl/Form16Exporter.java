/*
 * Writes one Form 16 data row as an A4 PDF in the output folder: a title, then a four-column table
 * of the header, body and footer rows, each split on '^' into cells. The response gets the file
 * name only after the document closes without error, and iText or I/O failures come out as
 * PDFCreationException.
 */
package in.gov.fenletec.exporter.impl;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import in.gov.fenletec.beans.FormRequest;
import in.gov.fenletec.beans.FormResponse;
import in.gov.fenletec.exception.PDFCreationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Form16Exporter {

	public static FormResponse exportForm(FormRequest request, FormResponse response, boolean signdoc, int status) throws PDFCreationException
	{
		String body = request.getBodyPb();
		// An empty body writes no file and returns the response as given.
		if(body.isEmpty())
			return response;
		// The name is the body's second field, plus '_status' when status is not zero: body
		// "PB^A^a1" gives "A.pdf" at status 0 and "A_1.pdf" at status 1.
		String fileName = body.split("\\^")[1] + (status == 0 ? "" : "_" + status) + ".pdf";
		String[] headerFooter = request.getHeaderFooter().split("\n");
		// When signing, the bottom margin keeps text clear of the signature box (425,30)-(525,80).
		Document document = new Document(PageSize.A4, 36, 36, 36, signdoc ? 90 : 36);
		try (FileOutputStream out = new FileOutputStream(new File(request.getOutputFolderPath(), fileName)))
		{
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph("FORM NO. 16"));
			PdfPTable table = new PdfPTable(4);
			for (String line : new String[] { headerFooter[0], body, headerFooter[1] }) {
				for (String field : line.split("\\^"))
					table.addCell(field);
				table.completeRow();
			}
			document.add(table);
			document.close();
		} catch (DocumentException | IOException e) {
			throw new PDFCreationException(e);
		}
		response.setOutputFileName(fileName);
		return response;
	}
}
