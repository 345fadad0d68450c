/*
 * Signs a PDF read from a stream with iText. It adds a signature field, which can be visible with
 * an image, and makes a detached CMS signature with SHA-256 from the given key and chain.
 */
package util;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

public class PdfSigner {

	/**
	 * Writes the signed PDF to dest and returns "success"; "e1002" without a key or chain and
	 * "failure" on any other error, writing nothing in either case.
	 */
	public String sign(InputStream src, OutputStream dest, PrivateKey key, Certificate[] chain, String password, boolean append,
			boolean visible, Rectangle rect, int[] pages, String reason, String location, String imagePath, List<Rectangle> rects, int signerType)
	{
		if(key == null || chain == null)
			return "e1002";
		try {
			// Signing goes into this buffer and is copied to dest only after it succeeds, which is
			// why a failure writes nothing.
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// password is the PDF's open password, taken as bytes in the platform charset; '\0'
			// keeps the PDF version, and append adds the signature as an incremental update
			// instead of rewriting the file.
			PdfStamper stamper = PdfStamper.createSignature(new PdfReader(src, password.getBytes()), signed, '\0', null, append);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			appearance.setReason(reason);
			appearance.setLocation(location);
			// signerType is passed as iText's certification level, for example 0 for an approval
			// signature and 1 for certified with no changes allowed.
			appearance.setCertificationLevel(signerType);
			if(visible) {
				if(!imagePath.isEmpty())
					appearance.setImage(Image.getInstance(imagePath));
				// Only the first page number is used. The rectangle is also added to the caller's
				// rects list, and an empty imagePath leaves the box without an image.
				appearance.setVisibleSignature(rect, pages[0], null);
				rects.add(rect);
			}
			// There is no CRL, OCSP or timestamp client, and an estimated size of 0 lets iText
			// pick the space to reserve.
			MakeSignature.signDetached(appearance, new BouncyCastleDigest(), new PrivateKeySignature(key, DigestAlgorithms.SHA256, null),
					chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
			signed.writeTo(dest);
			return "success";
		} catch (Exception e) {
			return "failure";
		}
	}
}
