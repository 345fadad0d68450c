/*
 * Implements IPDFCreator by putting the header and footer text, output folder and body row into a
 * FormRequest. It passes that request, with the sign flag and status, to Form16Exporter and
 * returns the output file name the exporter reports.
 */
package in.gov.fenletec.pdfcreator.impl;

import in.gov.fenletec.beans.FormRequest;
import in.gov.fenletec.beans.FormResponse;
import in.gov.fenletec.exception.PDFCreationException;
import in.gov.fenletec.exporter.impl.Form16Exporter;
import in.gov.fenletec.pdfcreator.IPDFCreator;

public class Form16SPdfGenerator implements IPDFCreator
{

    @Override
    public String createForm16PDF(String headerfooter, String outputFolderPath, boolean signdoc, String bodyPb, int status) 
        throws PDFCreationException
    {
        FormRequest request = new FormRequest();
        FormResponse response = new FormResponse();
        FormResponse repResponse = null;
        try
        {
            request.setHeaderFooter(headerfooter);
            request.setOutputFolderPath(outputFolderPath);
            request.setBodyPb(bodyPb);
            // signdoc and status go straight to the exporter; the request carries only header and
            // footer, folder and body.
            repResponse = Form16Exporter.exportForm(request, response, signdoc, status);
            // CreatePDFTask looks this name up under its temp folder when signing and adds any
            // non-empty name to its result list.
            return repResponse.getOutputFileName();
        } finally {
            request = null;
            response = null;
            repResponse = null; 
        }
    }

}
