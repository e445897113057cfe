/*
 * Streams one HTTP(S) response into a temporary file and moves it into place only after the last
 * byte. open() handles redirects and error statuses. download() then checks the MIME type, reports
 * the length and copies the data in 8192-byte chunks, asking the listener at each threshold
 * whether to cancel. The temporary file is deleted on every path that does not end in a successful
 * rename, including exceptions and cancellation.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP(S), for FileDownloader. The data goes to "<file>.part",
 * which is renamed to the file once complete, so a failed or cancelled download leaves no file
 * that looks complete.
 */
public final class DownloadHelper
{
	/**
	 * Told the size and the progress of a download, and asked at each report whether to cancel.
	 */
	public interface ProgressListener
	{
		/**
		 * The number of bytes between two onProgress calls.
		 */
		int getProgressThreshold();

		/**
		 * Returns true to cancel the download.
		 */
		boolean onProgress(long bytes);

		/**
		 * Called with the Content-Length when the server sends one.
		 */
		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 10;
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private DownloadHelper()
	{
	}

	/**
	 * Gets url into the file to, sending acceptHeader as Accept and following redirects (also
	 * between http and https). A response whose MIME type is in unacceptableMimeTypes, an HTTP
	 * status of 400 or more, or any transfer failure throws an IOException. When the listener
	 * cancels, the partial data is deleted and the method returns without an exception.
	 */
	public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = open(url, acceptHeader);
		File part = new File(to.getPath() + ".part");
		boolean complete = false;
		try
		{
			String contentType = connection.getContentType();
			if ((null != contentType) && (null != unacceptableMimeTypes))
			{
				// Only the media type before any parameters is compared: "Text/HTML;
				// charset=UTF-8" becomes "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable MIME type: " + mimeType);
				}
			}

			int length = connection.getContentLength();
			// getContentLength is -1 when the server sends no length; setTotalBytes is then never
			// called.
			if (0 <= length)
			{
				listener.setTotalBytes(length);
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextReport = listener.getProgressThreshold();
				int count;
				while (0 <= (count = in.read(buffer)))
				{
					out.write(buffer, 0, count);
					bytes += count;
					// With a threshold of 100000, the first report comes once bytes reach at least
					// 100000, such as 106496 after 13 full reads. The next report is then due at
					// 206496, so reports are always at least one threshold apart.
					if (bytes >= nextReport)
					{
						if (listener.onProgress(bytes))
						{
							// Returning here closes both streams in the finally below. complete
							// stays false, so the outer finally deletes the .part file and no
							// exception is thrown.
							return;
						}
						nextReport = bytes + listener.getProgressThreshold();
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			if (!part.renameTo(to))
			{
				throw new IOException("Unable to rename " + part + " to " + to);
			}
			complete = true;
		}
		finally
		{
			connection.disconnect();
			if (!complete)
			{
				//noinspection ResultOfMethodCallIgnored
				part.delete();
			}
		}
	}

	/**
	 * Connects to url, following up to MAX_REDIRECTS redirects, and returns the connection of the
	 * final response. A status of 400 or more throws.
	 */
	private static HttpURLConnection open(String url, String acceptHeader) throws IOException
	{
		URL target = new URL(url);
		for (int redirects = 0; ; redirects++)
		{
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			// Redirects are followed by hand so that a move between http and https is followed
			// too. Each Location is resolved against the current URL, so relative locations work.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			if (null != acceptHeader)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if ((300 <= status) && (400 > status) && (null != location))
			{
				connection.disconnect();
				// redirects counts the redirects already followed, so ten are followed and the
				// eleventh redirect response throws.
				if (MAX_REDIRECTS <= redirects)
				{
					throw new IOException("Too many redirects: " + url);
				}
				target = new URL(target, location);
				continue;
			}
			if (400 <= status)
			{
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new IOException("HTTP " + status + " " + message + ": " + target);
			}
			// Any other status below 400, including a 3xx without a Location header, is returned
			// for reading.
			return connection;
		}
	}
}
