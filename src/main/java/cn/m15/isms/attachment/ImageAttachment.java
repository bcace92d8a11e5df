/*
 * Resolves an image uri to a file path, MIME type, file name and pixel size when constructed, then
 * re-encodes the image as a smaller JPEG copy on demand. The constructor decodes only the image
 * bounds. compressToJpeg later decodes the full bitmap again from uri and scales it using the
 * stored width and height, so those fields must already be set. saveThumbnail writes a copy
 * bounded to 120 pixels and returns its path. saveToImageDir writes a copy bounded to 1024 pixels
 * and points uri and filePath at it. Both copies are named after fileName, so two sources with the
 * same name overwrite each other's copies.
 */
package cn.m15.isms.attachment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cn.m15.isms.provider.ProviderHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageAttachment extends Attachment {
	private static final String thumbnailDir = Environment
			.getExternalStorageDirectory().getPath() + "/isms/thumbnail/";

	private static final String imageDir = Environment
			.getExternalStorageDirectory().getPath()
			+ "/isms/image/";
	/**
	 * Filled from the bounds decode in the constructor; they stay 0 if the stream cannot be
	 * opened.
	 */
	private int imageWidth;
	private int imageHeight;

	public ImageAttachment(Context context, Uri dataUri)  {
		super(context, dataUri);
		if (context == null || dataUri == null) {
			throw new IllegalArgumentException();
		}

		String scheme = dataUri.getScheme();
		if (scheme.equals("content")) {
			Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
					dataUri, null, null, null, null);
			if (cursor == null) {
				throw new IllegalArgumentException("Query on " + dataUri
						+ " returns null result.");
			}
			try {
				// Exactly one row is required; an empty result or several matches are rejected the
				// same way.
				if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
					throw new IllegalArgumentException("Query on " + dataUri
							+ " returns 0 or multiple rows.");
				}
				filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				mimeType = cursor.getString(cursor
						.getColumnIndexOrThrow("mime_type"));
			} finally {
				cursor.close();
			}
		} else if (scheme.equals("file")) {
			filePath = dataUri.getPath();

			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
			// If the URL-style lookup finds no extension (for example when the path contains a
			// space), the text after the last dot is used instead, so "/sdcard/my pic.png" still
			// gives "png".
			if (TextUtils.isEmpty(extension)) {
				int sepIndex = filePath.lastIndexOf('.');
				if (sepIndex >= 0) {
					extension = filePath.substring(sepIndex + 1);
				}
			}
			mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
		}

		// A missing or unknown type falls back to image/jpeg, so mimeType is never empty after
		// construction.
		if (TextUtils.isEmpty(mimeType)) {
			this.mimeType = "image/jpeg";
		}
		// With no path (a null _data column, or another scheme) the uri's last segment names it.
		this.fileName = filePath == null ? dataUri.getLastPathSegment()
				: filePath.substring(filePath.lastIndexOf('/') + 1);
		// Spaces become underscores because this name is reused as the file name of the copies
		// written under thumbnailDir and imageDir.
		this.fileName = fileName.replace(' ', '_');
		
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(dataUri);
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Only the dimensions are read, so no pixel memory is allocated here.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, option);
			this.imageWidth  = option.outWidth; 
			this.imageHeight = option.outHeight;
		} catch (FileNotFoundException e) {
			Log.e("Mms/image","IOException caught while opening stream", e);
		} finally {
			if(in !=null){
				try{
					in.close();
				}catch(IOException e){
					Log.e("Mms/image","IOException caught while closing stream", e);
				}
			}
		}
	}

	
	/*
	 * saveThumbnail
	 * 将图片保存为长宽在120之内的缩略图,保存在isms/thumbnail/目录下，可以方便聊天窗口展示。
	 * */
	public final String saveThumbnail() {
		String dest = thumbnailDir + fileName;
	    File file = new File(dest); 
	    File dirFile = file.getParentFile();   
	    // The directory is created on first use; if it is missing and cannot be created, no file
	    // is written and null is returned.
	    if(!dirFile.exists()&&!dirFile.mkdirs()){  
	    	return null; 
	    } 
	    
		byte[] data = compressToJpeg(120);
		if (data == null) {			
			return null;
		}
		
		if(writeBytes(dest, data)){
			return dest;
		}else{
			return null;
		}
	}

	/*
	 * compressToJpeg
	 * 将图片压缩为长宽在 imageSize 之内的JPEG数据。
	 * */
	private  byte[] compressToJpeg(float imageSize){
		Bitmap bitmap=null;
		byte[] data = null;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, null);
			// The longer side is scaled down to imageSize and the other side keeps the ratio.
			// Example: 800x600 with imageSize 120 gives a ratio of 6.67 and a size of 120x90. A
			// 300x1000 image with imageSize 1024 is not scaled. Square images go through the
			// height branch.
			if (imageWidth > imageHeight) {
				if (imageWidth > imageSize) {
					float ratio = imageWidth / imageSize;
					int resizeWidth = (int) imageSize;
					// The floor of 1 keeps very thin images from scaling to a zero-pixel side.
					int resizeHeight = Math.max(1, (int) (imageHeight / ratio));
					bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth,resizeHeight, true);
				}
			} else {
				if (imageHeight > imageSize) {
					float ratio = imageHeight / imageSize;
					int resizeWidth = Math.max(1, (int) (imageWidth / ratio));
					int resizeHeight = (int) imageSize;
					bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
				}
			}
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			//此处做了一定压缩使图片小一些。
			bitmap.compress(Bitmap.CompressFormat.JPEG, 66, os);
			data = os.toByteArray();
			return data;
		} catch (FileNotFoundException ex) {
			Log.e("Mms/image",ex.getMessage(),ex);
		}catch(OutOfMemoryError e){
			Log.e("Mms/image",e.getMessage(),e);
		}catch(NullPointerException ne){
			// This catch also covers decodeStream returning null for undecodable data; every
			// failure path ends with a null return.
			Log.e("Mms/image",ne.getMessage(),ne);
		}finally {
			if(in !=null){
				try{
					in.close();
				}catch(IOException e){
					Log.e("Mms/image",e.getMessage(),e);
				}
			}
		}
		return null;
	}
/*
 * 将字节数组byte[] 写入文件 path
 * 
 * */
	private static boolean writeBytes(String path, byte[] data){
		// Returns true only if the file could be opened and fully written. The extra close in
		// closeQuietly after the explicit close is harmless.
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(path);
			os.write(data);
			os.close();
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(os);
		}
		return true; 
	}
	private static void closeQuietly(Closeable stream){
		try{
			if(stream !=null){
				stream.close();
			}
		}catch(Throwable t){}
	}
	
	/*
	 * 将图片压缩到1024之内，保存在 isms/image目录。
	 * */
	public final void saveToImageDir(){
		// The image is compressed before the directory check, so the work is lost if the directory
		// cannot be created.
		byte[] data = compressToJpeg(1024);
		String dest = imageDir + fileName;
		File file = new File(dest);
        File dirFile = file.getParentFile();   
        if( !dirFile.exists() && !dirFile.mkdirs() ){  
        	return;
        }
        // uri and filePath are replaced only after a successful write; otherwise the attachment
        // still refers to the original source.
        if(data != null && writeBytes(dest, data)){
			uri = Uri.fromFile(new File(imageDir+fileName));
			filePath = imageDir + fileName;
        }
	}
}
