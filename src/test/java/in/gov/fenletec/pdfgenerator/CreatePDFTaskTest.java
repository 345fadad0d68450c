/*
 * Runs CreatePDFTask without signing on small data files, then checks the file names it reports,
 * the files left in the output folder and the text of each PDF.
 */
package in.gov.fenletec.pdfgenerator;

import static org.junit.Assert.*;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreatePDFTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File file, String... lines) throws Exception {
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/**
	 * Runs the task on the calling thread with no window, then reads its result through get().
	 */
	static List<String> run(File data, File out) throws Exception {
		CreatePDFTask task = new CreatePDFTask(data.getPath(), false, out, null, null, null);
		task.run();
		return task.get();
	}

	@Test
	public void writesOnePdfPerPbRow() throws Exception {
		File out = tmp.newFolder();
		// Expects files only for the PB rows. The PD row and the line without '^' give none, and
		// the second A row becomes "A_1.pdf". Every PDF must hold the title, the first line's
		// fields and f9, and its own row's values.
		File data = write(tmp.newFile(), "x^y^16^z", "F^f9", "PB^A^a1", "PB^A^a2", "PD^B^b1", "no caret", "PB^C^c1");
		List<String> names = Arrays.asList("A.pdf", "A_1.pdf", "C.pdf");
		assertEquals(names, run(data, out));
		String[] files = out.list();
		Arrays.sort(files);
		assertEquals(names, Arrays.asList(files));
		for (String row : new String[] { "A.pdf a1", "A_1.pdf a2", "C.pdf c1" }) {
			String text = PdfTextExtractor.getTextFromPage(new PdfReader(new File(out, row.split(" ")[0]).getPath()), 1);
			for (String value : new String[] { "FORM NO. 16", "x", "16", "f9", "PB", row.substring(0, 1), row.split(" ")[1] })
				assertTrue(text, text.contains(value));
		}
	}

	@Test
	public void givesNullAndNoPdfForBadInput() throws Exception {
		File out = tmp.newFolder();
		// Expects null and no files in three cases: the first line's third field is 24 instead of
		// 16, the file is empty, or the file does not exist.
		assertNull(run(write(tmp.newFile(), "x^y^24^z", "F^f9", "PB^A^a1"), out));
		assertNull(run(tmp.newFile(), out));
		assertNull(run(new File(out, "missing.txt"), out));
		assertEquals(0, out.list().length);
	}
}
