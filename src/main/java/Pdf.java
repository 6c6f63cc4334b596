import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

/**
 * A PDF document read with PDF Renderer. Pages count from 0 here (from 1 in PDF Renderer). A document given by URL
 * downloads in the background; its listeners hear "BYTESDOWNLOADED" while bytes arrive and "DOWNLOADED" once it is
 * read, with the Pdf as source.
 *
 */
public class Pdf extends DownloadedDocument
{
	/**
	 * Stays null until open has read the file. It is volatile because a download may call open on
	 * another thread.
	 */
	protected volatile PDFFile pdf;

	public Pdf(File file) throws IOException {
		open(file);
	}

	/**
	 * Starts downloading the document; blocking is not used, the download always runs in the background.
	 */
	public Pdf(URL url, boolean blocking) throws IOException {
		download(url, ".pdf");
	}

	protected void open(File file) throws IOException {
		// The whole file is read into memory, and PDFFile parses it from that buffer.
		pdf = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
	}

	/**
	 * The number of pages, 0 while downloading.
	 */
	public int getNumPages() {
		return pdf == null ? 0 : pdf.getNumPages();
	}

	/**
	 * The size of the page in points: x is the width, y the height.
	 */
	public Point2D.Float getPageSize(int page) {
		// PDF Renderer counts from 1, so page 0 here is its page 1. While downloading, pdf is
		// still null and this throws.
		PDFPage p = pdf.getPage(page + 1);
		return new Point2D.Float(p.getWidth(), p.getHeight());
	}

	public Image getPageImage(int page, int w, int h, ImageObserver observer) {
		// Shifted by one, as in getPageSize.
		return pdf.getPage(page + 1, true).getImage(w, h, null, observer, true, true);
	}
}
