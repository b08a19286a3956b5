/*
 * onCreate gives a PdfDocumentAdapter to the print manager, and the framework then calls onLayout,
 * onWrite and onFinish on it. onWrite streams the bytes behind the intent's data URI straight into
 * the descriptor the print system supplies, and onFinish closes the activity.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.jalvetix.v4.utils.LogGrp;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as the intent's data (type application/pdf) through the system print
 * dialog. The "title" extra names the print job. The screen closes when printing ends or is
 * cancelled.
 */
public class PrintDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
		// Null attributes let the print dialog start from its own defaults.
		printManager.print(title, new PdfDocumentAdapter(title), null);
	}

	/**
	 * Hands the file over as it is: a PDF needs no layout of its own.
	 */
	private class PdfDocumentAdapter extends PrintDocumentAdapter {

		private String title;

		PdfDocumentAdapter(String title) {
			this.title = title;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			// No page count is set, so the print system treats the document's page count as
			// unknown.
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
			// The flag reports changed content only when the new attributes differ from the
			// previous ones, so an identical re-layout can reuse what was already written.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = getContentResolver().openInputStream(getIntent().getData());
				out = new FileOutputStream(destination.getFileDescriptor());
				// Copies in 1 KB chunks and checks for cancellation before writing each one, so a
				// cancel stops the copy at the next chunk.
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
						// Returning still runs the finally block, so both streams are closed after
						// a cancel as well.
						return;
					}
					out.write(buffer, 0, len);
				}
				// The requested pages are not consulted; the whole file is always copied and
				// reported as ALL_PAGES.
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			} catch (Exception e) {
				LogGrp.printStackTrace(e);
				// Any failure, such as a URI that cannot be opened, ends the job with the
				// exception's message.
				callback.onWriteFailed(e.getMessage());
			} finally {
				// Errors while closing are only logged, because the result has already been
				// reported to the callback.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}
		}

		@Override
		public void onFinish() {
			finish();
		}
	}
}
