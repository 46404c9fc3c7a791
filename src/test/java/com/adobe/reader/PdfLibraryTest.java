package com.adobe.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import is.today.restaurants.MainApplication;
import is.today.restaurants.TestSupport;
import is.today.restaurants.pdf.PdfManager;
import is.today.restaurants.pdf.PdfPageBitmapRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page bitmap asked of the PDF library comes back through the document's sinks: the requested part of the page at
 * the requested zoom, or a failure status.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfLibraryTest
{
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private PdfLibrary _library;
	private PdfDocument _document;

	/** A 200x100 point page, black on its left half. */
	@Before
	public void openHalfBlackPage() throws Exception
	{
		final File file = _folder.newFile("page.pdf");
		try (PDDocument pdf = new PDDocument())
		{
			final PDPage page = new PDPage(new PDRectangle(200, 100));
			pdf.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(pdf, page))
			{
				content.setNonStrokingColor(0f, 0f, 0f);
				content.addRect(0, 0, 100, 100);
				content.fill();
			}
			pdf.save(file);
		}
		_library = MainApplication.getApplication().getApplicationGraph().get(PdfManager.class).getPdfLibrary();
		_document = _library.newPdfDocument(file.getPath());
	}

	@After
	public void release()
	{
		_library.releasePdfDocument(_document);
		TestSupport.release();
	}

	@Test
	public void rendersTheRequestedPartOfThePageAtTheZoom() throws Exception
	{
		// The whole page at zoom 2: 400x200 pixels, dark where the rectangle is.
		Sink sink = render(0, 2, new Rect(0, 0, 400, 200));
		assertEquals(0, sink.status);
		assertEquals(0, sink.pageNum);
		assertEquals(400, sink.bitmap.getWidth());
		assertEquals(200, sink.bitmap.getHeight());
		assertEquals(Color.BLACK, sink.bitmap.getPixel(100, 100));
		assertEquals(Color.WHITE, sink.bitmap.getPixel(300, 100));
		assertEquals(new Rect(0, 0, 200, 100), sink.cropBox);
		// The app copies it keeping its mutability, and its bitmap pool takes back only mutable bitmaps.
		assertTrue(sink.bitmap.isMutable());
		assertTrue(_document.isOpened());

		// Then a viewport across the rectangle's edge at 200 pixels: the bitmap starts at its left.
		sink = render(0, 2, new Rect(150, 0, 250, 200));
		assertEquals(0, sink.status);
		assertEquals(100, sink.bitmap.getWidth());
		assertEquals(Color.BLACK, sink.bitmap.getPixel(40, 100));
		assertEquals(Color.WHITE, sink.bitmap.getPixel(60, 100));
	}

	@Test
	public void aPageTheDocumentLacksFails() throws Exception
	{
		final Sink sink = render(3, 1, new Rect(0, 0, 200, 100));
		assertNotEquals(0, sink.status);
		assertNull(sink.bitmap);
	}

	private Sink render(int pageNum, double zoomLevel, Rect srcRect) throws InterruptedException
	{
		final Sink sink = new Sink();
		_document.attachSink(sink);
		final PdfPageBitmapRequest request = new PdfPageBitmapRequest();
		request.pageNum = pageNum;
		request.zoomLevel = zoomLevel;
		request.srcRect = srcRect;
		_document.getPageBitmap(request);
		assertTrue(sink.ready.await(10, TimeUnit.SECONDS));
		_document.detachSink(sink);
		return sink;
	}

	private static class Sink implements IPdfDocumentAdviseSink
	{
		final CountDownLatch ready = new CountDownLatch(1);
		int status;
		int pageNum;
		Bitmap bitmap;
		Rect cropBox;

		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
		{
			this.status = status;
			this.pageNum = pageNum;
			this.bitmap = bitmap;
			this.cropBox = cropBox;
			ready.countDown();
		}
	}
}
