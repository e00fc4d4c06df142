/*
 * Loads an image from a content URI on a background thread and sets it into an ImageView on the UI
 * thread. executeParallel is the entry point.
 */
package com.zalroria.boomerang.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.zalroria.boomerang.App;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

public class ThumbnailDownloaderTask extends AsyncTask<Uri, Void, Bitmap> {

    private final ImageView imageView;
    private Uri uri;
    private Context context;

    public ThumbnailDownloaderTask(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.context = context;
    }
    @Override
    protected Bitmap doInBackground(Uri... params) {
        InputStream di;
        // Only the first URI is used.
        uri = params[0];

        try{
            di= context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // A missing file is reported to the tracker without ending the task, and decoding
            // proceeds with a null stream.
            App.getTracker().sendException("Thumbail not found", e, false);
            di=null;
        }

        try {
            // The stream is closed in finally whether decoding succeeds or throws, and close
            // failures are ignored.
            return BitmapFactory.decodeStream(di);
        } finally {
            if (di != null) {
                try {
                    di.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread, so setting the view is allowed here.
        imageView.setImageBitmap(bitmap);
    }

    public void executeParallel(Uri uri) {
        try {
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool lets
            // several thumbnails load at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
            } else {
                execute(uri);
            }
        } catch (RejectedExecutionException extEx) {
            // When the pool refuses the task, it is reported and dropped, and the ImageView keeps
            // its current image.
            App.getTracker().sendException("Rejected task execution.", extEx, false);
        }
    }
}
