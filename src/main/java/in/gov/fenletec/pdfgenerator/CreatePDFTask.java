/*
 * Reads a caret-delimited data file on a SwingWorker background thread and builds one Form 16 PDF
 * per data row that holds a caret, optionally signing each one. The first two lines are a header
 * and a footer, and the header's third field must be "16". When signing, the key and certificate
 * chain are fetched first, from a PKCS12 soft-token file (with password prompts) or from the
 * Windows certificate store. The PDFs are then written to a temp subfolder, and signPDF writes a
 * signed copy into the output directory. Any exception clears the temp folder's contents and makes
 * the result null; otherwise the result is the list of file names the creator returned.
 */
package in.gov.fenletec.pdfgenerator;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import in.gov.fenletec.exception.PDFCreationException;
import in.gov.fenletec.pdfcreator.IPDFCreator;
import in.gov.fenletec.pdfcreator.impl.Form16SPdfGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import sun.security.x509.X500Name;

import util.DialogBox;
import util.KeyStoreEntry;
import util.KeyStoreUtils;
import util.PdfSigner;

public class CreatePDFTask extends SwingWorker<List<String>, Integer>{

	private String dataFilePath = "";
	/**
	 * When true, PDFs go to the temp subfolder, and any file that signPDF does not sign aborts the
	 * run.
	 */
	private boolean withDigitalSignature = false;
	/**
	 * Final destination of the PDFs; when signing, it is also the parent of the temp folder.
	 */
	private File outputTargetDirectory = null;

	/**
	 * May arrive already set; if both the key and the chain are null, getCertificateForSignature
	 * fills them in when signing.
	 */
	private PrivateKey privateKey;

	private Certificate[] certificateChain;

	/**
	 * Supplies the certificate tables, the parent for password prompts, the signature image and
	 * signer type, and shows the chosen certificate's name, validity and issuer.
	 */
	private PDFSigner frame;

	CreatePDFTask(String filePath, boolean signType, File selectedDirectory, PrivateKey privateKey,
			Certificate[] certificateChain, PDFSigner frame) 
	{
		this.dataFilePath = filePath;
		this.withDigitalSignature = signType;
		this.outputTargetDirectory = selectedDirectory;
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
		this.frame = frame;
	}
	protected List<String> doInBackground() throws Exception
	{
		IPDFCreator pdfCreator     = new Form16SPdfGenerator();
		List<String> fileGenerated = new ArrayList<String>();
		String  prevPan            = null;
		String  curPan             = null;
		String  line               = null;
		BufferedReader  br         = null;
		String header              = null;
		String footer              = null;
		String[]  lineElements     = null;
		String    formname         = null;
		String    headerFooter     = null;
		String outputFolderPath    = null;
		String[] arrLineElements   = null;
		String   outputFileName    = null;
		String bodyPb              = null;
		int count                  = 0;

		try 
		{
			// An empty or one-line file makes readLine return null, so trim throws; the generic
			// handler then clears temp and returns null.
			br = new BufferedReader(new FileReader(dataFilePath));
			header = br.readLine().trim();
			footer = br.readLine().trim();
			// The caret is escaped because it is a regex anchor; for a header such as "A^B^16",
			// formname is "16", while a header with fewer than three fields throws and the run
			// returns null.
			lineElements = header.split("\\^");
			formname = lineElements[2];
			headerFooter = header + "\n" + footer;
			outputFolderPath = outputTargetDirectory.getAbsolutePath();
			if(withDigitalSignature){
				// The key and chain are loaded before any PDF is created, so every file in this
				// run is signed with the same certificate.
				this.getCertificateForSignature();
				outputFolderPath =  outputTargetDirectory.getAbsolutePath() + File.separator + "temp";
				File folderPath = new File(outputFolderPath);
				if(!(folderPath.exists()))
					folderPath.mkdirs();
			}
			while ((line = br.readLine()) != null) {
				// For a row "PB^P1^...", element 0 is the row type and element 1 is the PAN used
				// for grouping.
				arrLineElements = line.split("\\^");

				// Rows without a ^ are skipped and leave prevPan and count unchanged.
				if(arrLineElements.length > 1)
				{
					curPan = arrLineElements[1];
					// The body is reset on every row, so only rows of type PB carry their own
					// line; other rows pass an empty body.
					bodyPb = "";

					// count of consecutive rows belonging to the same PAN
					if(prevPan!=null && prevPan.equals(curPan))
						count=count+1;
					else
						count=0;

					if("PB".equalsIgnoreCase(arrLineElements[0]) && bodyPb.equals(""))
						bodyPb = line;

					if(formname.equalsIgnoreCase("16"))
					{
						outputFileName = pdfCreator.createForm16PDF(headerFooter, outputFolderPath, withDigitalSignature, bodyPb, count);
						// This also runs when not signing. signPDF acts only on a file found under
						// temp; when signing, a file it did not sign fails the run.
						if(!signPDF(outputFileName) && withDigitalSignature)
							throw new IOException("Not signed: " + outputFileName);

						if(outputFileName!=null && !outputFileName.equalsIgnoreCase("") && outputFileName.length()!=0)
							fileGenerated.add(outputFileName);
					}
					else
					{
						// The form name comes from the header and is the same for every row, so
						// this exits at the first data row before any PDF is made; a file with no
						// data rows instead returns an empty list.
						return null;
					}
					// Updated only for rows that were processed, so skipped rows do not break a
					// run of equal PANs.
					prevPan=curPan;
				}
			}
			br.close();
			return fileGenerated;
		}catch(FileNotFoundException  ex){
			// Each handler removes everything under output/temp (the folder itself stays) and
			// reports failure as a null result.
			File tempFolder=getTempDirectory();
			if(tempFolder!=null)
				removeFiles(tempFolder);
			return null;
		} catch (IOException e) {
			File tempFolder=getTempDirectory();
			if(tempFolder!=null)
				removeFiles(tempFolder);
			return null;

		}catch (PDFCreationException   ex) {
			File tempFolder=getTempDirectory();
			if(tempFolder!=null)
				removeFiles(tempFolder);
			return null;
		}
		catch (Exception   ex) {
			File tempFolder=getTempDirectory();
			if(tempFolder!=null)
				removeFiles(tempFolder);
			return null;
		}finally
		{			
			pdfCreator    = null;
			fileGenerated = null;
			prevPan       = null;
			curPan        = null;
			line          = null;
			if(br != null)
				br.close();
			br            = null;
			header        = null;
			footer        = null;
			lineElements  = null;
			formname      = null;
			headerFooter  = null;
			outputFolderPath = null;
			arrLineElements  = null;
			outputFileName   = null;
		}
	}
	/**
	 * Returns output/temp only when the output directory is set and exists; it does not check that
	 * temp itself exists, which removeFiles handles.
	 */
	public File getTempDirectory()
	{
		String tempFolder      = null;
		File tempFolderPath    = null;

		if(outputTargetDirectory != null)
		{
			if(outputTargetDirectory.exists())
			{
				tempFolder = outputTargetDirectory.getAbsolutePath() + File.separator + "temp";
				tempFolderPath = new File(tempFolder);
			}
		}
		return tempFolderPath;
	}
	
	/**
	 * Depth-first delete of everything inside the directory but not the directory itself; null
	 * gives false, a missing directory gives true, and the first failed delete stops the walk and
	 * returns false, leaving the remaining entries in place.
	 */
	public static boolean removeFiles(File directory)
	{
		if(directory==null)
			return false;
		if (!directory.exists())
			return true;

		String[] list = directory.list();

		if (list != null)
			for (int i = 0; i < list.length; i++){
				File entry = new File(directory, list[i]);
				if (entry.isDirectory())		{
					// A subdirectory is emptied first because File.delete fails on a non-empty
					// directory.
					if (!removeFiles(entry))
						return false;

					if (!entry.delete())
						return false;
				}else {
					if (!entry.delete())
						return false;
				}
			}
		list=null;
		return true;
	}

	/**
	 * Uses the soft token when its table holds exactly one row and the Windows store otherwise,
	 * and acts only when both key and chain are still null; on a cancelled prompt or any key error
	 * it returns, leaving them unset.
	 */
	private void getCertificateForSignature() 
	{
		String selectedCertificate      = "";
		KeyStoreEntry kse               = null;
		String alias                    = null;
		KeyStore ks                     = null;
		String certSelected             = null;
		
		if(frame.getSoftTokenStoreTable() != null
				&& frame.getSoftTokenStoreTable().getRowCount() == 1){
			kse = frame.getSoftTokenStoreTable().getSelectedEntry();
			selectedCertificate = "From Soft Token";
		}
		else
		{
			selectedCertificate = "Windows Store";
		}
		if(privateKey == null && certificateChain == null)
		{
			if (!selectedCertificate.equals("Windows Store")) 
			{

				boolean firstTry = true;
				char[] pass = DialogBox.askPassword(frame, "Enter the token Password.", firstTry);
				File certF = kse.getFile();
				if (pass == null)
					return;
				firstTry = false;
				try 
				{
					// A null store is taken as a wrong password, so the loop below re-prompts
					// until the store opens or the user cancels.
					ks = KeyStoreUtils.getPKCS12Store(certF, pass);
					// Prompts again until the store opens or the prompt is cancelled.
					while (ks == null) 
					{
						pass = DialogBox.askPassword(frame, "Enter the correct token password.", true);
						if (pass == null)
							return;
						ks = KeyStoreUtils.getPKCS12Store(certF, pass);
					}
					// Only the first alias in the PKCS12 file is used, and its key is opened with
					// the same password as the store.
					alias = ks.aliases().nextElement();
					privateKey = (PrivateKey) ks.getKey(alias, pass);
					certificateChain = ks.getCertificateChain(alias);
				} catch (UnrecoverableKeyException e) {
					certF = null;
					pass = null;
					return;
				} catch (KeyStoreException | NoSuchAlgorithmException e) {
					certF = null;
					pass = null;
					return;
				}finally
				{
					certF    = null;
					pass     = null;
				}
			}
			else {
				if (selectedCertificate != null && selectedCertificate.equals("Windows Store")) {
					try {
						// Load failures are ignored here; if ks stays null, the selected entry's
						// own loaded store is used further down.
						ks = KeyStore.getInstance("WINDOWS-MY", "SunMSCAPI");
						ks.load(null, null);
					} catch (KeyStoreException | NoSuchProviderException
							| NoSuchAlgorithmException | CertificateException | IOException e1) {
					}
					if(frame.getStoreTable() != null && frame.getStoreTable().getRowCount() != 0){
						// With no selected row there is no alias, so the method returns without a
						// key.
						if(frame.getStoreTable().getSelectedEntry() == null){
							return;
						}
						kse = frame.getStoreTable().getSelectedEntry();
						alias = kse.getAlias().trim(); 
						try{
							// Keys in the Windows store are read with a null password.
							privateKey =(PrivateKey) ks.getKey(alias, null);
							certificateChain = ks.getCertificateChain(alias);
						}
						catch(UnrecoverableKeyException |KeyStoreException| NoSuchAlgorithmException e){
						}

					} 
					if(ks == null)
						ks = kse.getLoadedKeyStore();

					// Fills the frame's display fields with the subject CN and alias, the expiry
					// date and the issuer CN; failures only leave the display unchanged.
					try {
						certSelected = kse.getAlias();
						frame.setCertificateName(kse.getSubjectCN().trim(), kse.getAlias().trim());
						frame.setValidity((((X509Certificate) (ks.getCertificate(certSelected)))).getNotAfter().toString());
						frame.setIssuerName(new X500Name(((X509Certificate) (ks.getCertificate(certSelected))).getIssuerDN().getName()).getCommonName());
					} catch (IOException e) {

					} catch (KeyStoreException e) {

					} catch (Exception ex) {

					}

				}
			}
		}
	}
	/**
	 * Returns true only after a signed copy is written to the output directory. A name that is not
	 * a file under output/temp, or does not end in "pdf", returns false untouched, which is how
	 * unsigned runs pass through.
	 */
	private boolean signPDF(String fileCreated)
	{
		boolean showsignature           = true;      // false to hide signature on the pdf file
		Rectangle signRectangle         = null;      // rectangle in which the signature is drawn
		int[] pageNumber                = null;      // pageNumber on which you need draw signature
		PdfSigner pdfSigner             = new PdfSigner();  
		String reason                   = "";        // reason text to be displayed
		String location                 = "";        // location text to be displayed
		ByteArrayInputStream bais       = null;		 
		ByteArrayOutputStream baos      = null;
		String outputCode               = "";
		List<Rectangle> rList           = new ArrayList<Rectangle>();
		try{
			// A box 100 by 50 points whose lower edge sits 30 points above the page bottom, at x
			// 425 to 525.
			signRectangle = new Rectangle(425,30, 525, 80);

			File signPdfFile=new File(outputTargetDirectory.getAbsolutePath()+File.separator+"temp"+File.separator+fileCreated);
			String errorMessage=null;

			if( signPdfFile.isFile() && signPdfFile.getName().toLowerCase().endsWith("pdf"))
			{
				String createdFilePath=outputTargetDirectory.getAbsolutePath()+File.separator+"temp"+File.separator+fileCreated;
				PdfReader rd                    = null;
				try{
					rd=new PdfReader(createdFilePath);
				}catch(IOException e)
				{

				}
				final int npages=rd.getNumberOfPages();
				rd.close();
				// The signature goes only on the last page; for a 3-page file, pageNumber is {3}.
				pageNumber    = new int[1];
				pageNumber[0] = npages;


				/* Load the created PDF file and get feed as a byte array. */
				byte[] PDFbytes =     null;
				FileInputStream fIS = null;
				try
				{ 
					fIS = new FileInputStream(createdFilePath);
					// The whole PDF is held in memory as the input for the signer.
					PDFbytes = new byte[fIS.available()];
					fIS.read(PDFbytes);
					fIS.close();
				}catch(Exception ex)
				{
					return false;
				}
				bais = new ByteArrayInputStream(PDFbytes);
				baos = new ByteArrayOutputStream();
				outputCode = pdfSigner.sign(bais, baos, this.privateKey, this.certificateChain,"",false, showsignature, signRectangle, pageNumber, reason, location, frame.getImagePath(), rList, frame.getSignerType());

				// On these codes nothing is written and the run fails.
				if(outputCode.equals("failure")){
					return false;
				}
				else
					if(outputCode.equals("e1002")){
						return false;
					}

				byte[] bytes = baos.toByteArray();
				try{
					bais.close();
					baos.close(); 
				}catch(IOException e){
				}
				FileOutputStream fos=null;
				File destFilePath=null;
				try{
					destFilePath=new File(outputTargetDirectory.getAbsolutePath());
					if(!destFilePath.exists()){
						destFilePath.mkdirs();
					}
					// The signed file keeps the temp file's name and replaces any file of that
					// name in the output directory; the unsigned temp copy stays.
					fos=new FileOutputStream(destFilePath.getAbsolutePath()+"/"+signPdfFile.getName());
					fos.write(bytes);
					fos.close();
					return true;
				}
				catch(FileNotFoundException  fe){
					// The text inside the parentheses of the exception message is extracted, but
					// no branch acts on it, so control falls through to return false.
					errorMessage=fe.getMessage().substring(fe.getMessage().indexOf("(")+1, fe.getMessage().lastIndexOf(")"));
					if(errorMessage!=null){
						if(errorMessage.equals("The process cannot access the file because it is being used by another process"))
						{
						}

					}

				}
				catch(Exception ex){

				}finally{

					bytes    = null;
					fos      = null;
					destFilePath = null;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{

			signRectangle = null;
			pageNumber    = null;
			pdfSigner     = null;
			reason        = null;  
			location      = null;
			bais          = null;
			baos          = null;
			rList         = null;
			outputCode    = null;  


		}
		// Reached on every path that did not write the signed file.
		return false;
	}

}
