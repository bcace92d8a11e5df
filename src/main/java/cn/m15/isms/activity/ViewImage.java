/*
 * Shows one image loaded from the file path in the "localpath" intent extra. The bitmap is decoded
 * in onCreate, shown in the image view and recycled in onDestroy. If the file is missing, decoding
 * runs out of memory or the path is null, a default picture is shown instead.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import cn.m15.isms.R;

public class ViewImage extends Activity {
    private String logTag = "ViewImage";
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        // getExtras is null when the intent has no extras, so callers must put "localpath" on the
        // intent.
        String localpath = this.getIntent().getExtras().getString("localpath");
        bitmap = loadBitmap(localpath);
        imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRecycled check prevents recycling twice.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Falls back to the default picture when the file can't be read or decoded.
    private Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Lets the system drop the decoded pixels under memory pressure and decode them again from
        // the shared input when they are needed.
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap result = null;
        InputStream is = null;
        try {
            // A null path makes the File constructor throw NullPointerException, which the third
            // catch handles.
            Uri uri = Uri.fromFile(new File(path));
            is = getContentResolver().openInputStream(uri);
            result = BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException ex) {
            Log.w(logTag, ex.getMessage(), ex);
            result = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
        } catch (OutOfMemoryError ex) {
            Log.w(logTag, ex.getMessage(), ex);
            result = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
        } catch (NullPointerException ex) {
            Log.w(logTag, ex.getMessage(), ex);
            result = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
        } finally {
            // The stream is closed on every path, and a failure to close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.w(logTag, ex.getMessage(), ex);
                }
            }
        }
        // decodeStream returns null for data it cannot decode, and that case also falls back to
        // the default picture.
        return result != null ? result : BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
    }
}
