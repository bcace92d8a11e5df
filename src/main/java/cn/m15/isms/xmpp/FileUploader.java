/*
 * Uploads an attachment to the file server as a multipart POST and records the outcome on its part
 * row. uploadFile picks the endpoint and form field from the MIME type and streams the content
 * read through the content resolver. On success it stores the response body as resource_id on the
 * part. On a bad URL, an I/O failure or an out-of-memory error, markUploadFailed writes 0 instead
 * and false is returned. closeQuietly and readStream are helpers for that path.
 */
package cn.m15.isms.xmpp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Log;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.attachment.Attachment;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.util.ApiConfig;
import cn.m15.util.MimeTypes;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileUploader {
	private static FileUploader instance = null;

	private FileUploader() {}
	
	public static FileUploader getInstance() {
		if (instance == null) {
			instance = new FileUploader();
		}
		return instance;
	}
	
	/**
	 * Returns true only when both the request and the response read succeed. The finally block
	 * closes the streams and disconnects on both the success and failure paths.
	 */
	public static boolean uploadFile(Attachment attachment, long partId) {
		InputStream fin = null;
		DataOutputStream out = null;
		HttpURLConnection connection = null;
		String attachId = null;
		ContentResolver resolver = IsmsApp.getInstance().getContentResolver();
		InputStream in = null;

		try {
			// The same boundary appears in the Content-Type header, before the file part and in
			// the closing delimiter, so all three must stay in step.
			String boundary = "AaB03x";
			URL url;
			String name;
			// Images go to upload_photo as field photo, audio goes to upload_sound as sound, and
			// anything else goes to upload_misc as misc.
			if (MimeTypes.isImage(attachment.mimeType)) {
				name = "photo";
				url = new URL(ApiConfig.filesUrl + "/upload_photo");
			} else if (MimeTypes.isAudio(attachment.mimeType)) { 
				name = "sound";
				url = new URL(ApiConfig.filesUrl + "/upload_sound");
			} else {
				name = "misc";
				url = new URL(ApiConfig.filesUrl + "/upload_misc");
			}

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", "iChat");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + attachment.fileName + "\"\r\n");
			out.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");
			fin = resolver.openInputStream(attachment.uri);

			byte[] buf = new byte[8 * 1024];
			// length counts 8 KB chunks, not bytes, so the stream is flushed after every fourth
			// chunk. A 100 KB file flushes at 32, 64 and 96 KB, and once more after the closing
			// boundary.
			int read, length = 0;
			fin.available();
			while ((read = fin.read(buf)) != -1) {
				out.write(buf, 0, read);
				length++;
				if (length % 4 == 0) {
					out.flush();
				}
			}

			// The CRLF ends the file data, and the two trailing dashes mark this as the last part
			// of the body.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.flush();
			out.close();

			in = connection.getInputStream();
			// The whole response body, decoded as UTF-8, is taken as the server's resource id.
			attachId = readStream(in).toString();
		} catch (MalformedURLException e) {
			Log.e("FileUploader", "Invalid URL ", e);
			e.printStackTrace();
			markUploadFailed(resolver, partId);
			return false;
		} catch (IOException e) {
			Log.e("FileUploader", "IO exception ", e);
			e.printStackTrace();
			markUploadFailed(resolver, partId);
			return false;
		} catch (OutOfMemoryError oom) {
			Log.e("FileUploader", "Oom exception ", oom);
			oom.printStackTrace();
			markUploadFailed(resolver, partId);
			return false;
		} finally {
			closeQuietly(fin);
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// store the resource id returned by the server on the part
        ContentValues values = new ContentValues();
        values.put("resource_id", attachId == null ? "0" : attachId);
        resolver.update(ContentUris.withAppendedId(PartUris.CONTENT_URI, partId), values, null, null);
        
		return true;
	}
	
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first pass appends nothing because read starts at 0. Each later pass appends what the
	 * previous read returned, until read gives -1.
	 */
	private static StringBuilder readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder builder = new StringBuilder();
		char[] buf = new char[1000];
		int read = 0;
		while (read >= 0) {
			builder.append(buf, 0, read);
			read = reader.read(buf);
		}
		
		return builder;
	}

	private static void markUploadFailed(ContentResolver resolver, long partId) {
        ContentValues values = new ContentValues();
        values.put("resource_id", Integer.valueOf(0));
        resolver.update(ContentUris.withAppendedId(PartUris.CONTENT_URI, partId), values, null, null);
	}
}
