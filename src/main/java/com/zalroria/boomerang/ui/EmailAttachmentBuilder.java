package com.zalroria.boomerang.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.network.DownloadResponse;
import com.zalroria.boomerang.storage.Attachment;
import com.zalroria.boomerang.storage.EmailedAttachment;
import com.zalroria.boomerang.storage.UploadedAttachment;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the display widgets for an attachment and manages showing downloads
 */
public class EmailAttachmentBuilder {
    /**
     * Exact, case-sensitive MIME matches. This list picks the image icon, the Pictures directory
     * and the folder name in the no-viewer toast, so those three always agree.
     */
    private static List<String> imageTypes = Arrays.asList("image/png", "image/gif", "image/jpeg", "image/jpg", "image/bmp");
    private static final String googleDocsUrl = "http://docs.google.com/viewer?url=";

    private Context context;


    /**
     * Any class wishing to handle attachment download clicks should implement this interface
     */
    public interface DownloadAttachmentClickListener {
        void onClick(EmailedAttachment attachment);
    }

    public EmailAttachmentBuilder(Context context) {
        this.context = context;
    }

    /**
     * Find a suitable icon to represent the mime type of this attachment
     * @param contentType the mime type of the attachment
     * @return a drawable's ID
     */
    private static int typeToIcon(String contentType) {
        // A null content type matches none of these checks and gets the generic icon.
        if (imageTypes.contains(contentType))
            return R.drawable.attach_img;

        if ("application/pdf".equals(contentType))
            return R.drawable.attach_pdf;

        if ("text/plain".equals(contentType))
            return R.drawable.attach_txt;

        return R.drawable.attach_generic;
    }

    /**
     * Finds a display name for this attachment. If there's no name already present, creates one
     * @param attachment an attachment
     * @return a readable filename for the attachment
     */
    private static String getDispayName(Attachment attachment) {
        String filename = attachment.getName();
        // Only null is replaced. An empty name is returned as is, and getFileName deals with it.
        if (filename != null) return filename;
        if ("text/calendar".equals(attachment.getContentType()))
            return App.getContext().getString(R.string.attachment_untitled_event);
        return App.getContext().getString(R.string.attachment_unknown_name);
    }

    /**
     * Finds the local file path at which the given attachment would be downloaded. This does _not_
     * check if the attachment is actually downloaded.
     * @param attachment an email attachment
     * @return a file for this attachment
     */
    public static File getFilePath(EmailedAttachment attachment, Context context) {
        String type;
        if (imageTypes.contains(attachment.getContentType()))
            type = Environment.DIRECTORY_PICTURES;
        else
            type = Environment.DIRECTORY_DOWNLOADS;

        File dir;

        // From Android Q on, files go to the app's own external directory for this type. Earlier
        // versions use the shared public directory of the same type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = context.getExternalFilesDir(type);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(type);
        }

        // mkdir creates only the last directory level. A failure is only logged, and the path is
        // still returned.
        if (!dir.exists()) {
            if (!dir.mkdir())
                Log.d("EmailAttachmentBuilder", "unable to create file dir");
        }
        // getFileName never returns a separator, so the file always sits directly inside dir. The
        // leading "/" has no effect on the join.
        return new File(dir, "/" + getFileName(attachment));
    }

    /**
     * Reduces the display name of an attachment to a single file name within its directory
     * @param attachment an attachment
     * @return a file name with no directory components
     */
    private static String getFileName(Attachment attachment) {
        // Backslashes become slashes so File.getName strips directory parts in either style, e.g.
        // "a\\b/c.pdf" gives "c.pdf".
        String name = new File(getDispayName(attachment).replace('\\', '/')).getName();
        // An empty name, "." or ".." would resolve to the directory itself or its parent, so the
        // unknown-name string is used instead.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name))
            return App.getContext().getString(R.string.attachment_unknown_name);
        return name;
    }

    /**
     * Builds a new attachment view for an attachment
     * @param attachment the attachment
     * @return a new attachment view
     */
    public View build(Attachment attachment) {
        // isPersistable decides the branch: persistable attachments are treated as emailed, the
        // rest as uploaded.
        if (attachment.isPersistable()) {
            EmailedAttachment emailed = attachment.asEmailed();
            return build(emailed);
        } else {
            UploadedAttachment uploaded = attachment.asUploaded();
            return build(uploaded);
        }
    }

    /**
     * Builds an attachment view for an attachment that has been uploaded. Attachments will be in
     * this state while composing an email
     * @param attachment the attachment
     * @return a new attachment view
     */
    public View build(UploadedAttachment attachment) {
        final View view = LayoutInflater.from(context).inflate(R.layout.full_email_attachment, null);
        // Uploaded attachments are already local, so no download control is shown.
        view.findViewById(R.id.attachment_download).setVisibility(View.GONE);
        ImageView thumb = view.findViewById(R.id.attachment_icon);
        TextView name = view.findViewById(R.id.attachment_name);

        Fonts.makeRegular(name);

        name.setText(getDispayName(attachment));
        thumb.setImageResource(typeToIcon(attachment.getContentType()));
        return view;
    }

    /**
     * Builds an attachment view for an emailed attachment. Download clicks are passed on to the
     * context if it is a DownloadAttachmentClickListener
     * @param attachment the attachment
     * @return a new attachment view
     */
    public View build(final EmailedAttachment attachment) {
        final View view = LayoutInflater.from(context).inflate(R.layout.full_email_attachment, null);
        ImageView thumb = view.findViewById(R.id.attachment_icon);
        TextView name = view.findViewById(R.id.attachment_name);
        TextView preview = view.findViewById(R.id.attachment_view);
        TextView download = view.findViewById(R.id.attachment_download);

        Fonts.makeRegular(name);
        Fonts.makeRegular(preview);
        Fonts.makeRegular(download);

        name.setText(getDispayName(attachment));
        thumb.setImageResource(typeToIcon(attachment.getContentType()));

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the context does not implement the listener, clicking download does nothing.
                if (context instanceof DownloadAttachmentClickListener)
                    ((DownloadAttachmentClickListener) context).onClick(attachment);
            }
        });

        return view;
    }


    /**
     * A class to perform attachment downloads and show progress. When the download is complete,
     * the downloaded file is opened in an external app via an intent.
     */
    public static class Downloader extends DownloadResponse {
        private Context context;
        private File path;
        private EmailedAttachment attachment;
        private ProgressDialog progress;

        /**
         * Fake progress runs from construction until the first real onProgress call or until it
         * reaches its cap.
         */
        private boolean isFakeInProgress = true;
        private Handler fakeHandler;
        private int fakeProgress = 0;

        public Downloader(Context context, File path, EmailedAttachment attachment) {
            this.context = context;
            this.path = path;
            this.attachment = attachment;
            this.progress = new ProgressDialog(new ContextThemeWrapper(context, ThemeManager.getDialogTheme()));
            this.progress.setMessage(context.getString(R.string.downloading_attachment, getDispayName(attachment)));
            this.progress.setIndeterminate(false);
            this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // setCancelable(false) keeps the user from dismissing the dialog; only dismissDialog
            // closes it.
            this.progress.show();
            this.progress.setCancelable(false);
            // A no-argument Handler binds to the current thread's Looper, so this constructor must
            // run on a thread with one, such as the UI thread.
            fakeHandler = new Handler();
            doFakeProgress();
        }

        /**
         * Safely dismisses the progress dialog if it's visible
         */
        private void dismissDialog() {
            try {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (IllegalArgumentException exc) {
                // the dialog can no longer be dismissed; nothing to do
            }
        }

        /**
         * Advances the progress bar by one step at random intervals to show progress during the
         * initial phase of the download, until real progress arrives
         */
        private void doFakeProgress() {
            if (!isFakeInProgress) return;
            // The flag turns off when fakeProgress is 23 before the increment, so fake progress
            // stops at 24 of 100. Ticks come every 250 to 2000 ms, so this takes roughly 6 to 48
            // s.
            isFakeInProgress = (fakeProgress < 23);
            progress.setProgress(++fakeProgress);
            // A max of 100 makes the fake values read as percentages.
            progress.setMax(100);
            fakeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doFakeProgress();
                }
            }, (int)(250 + 1750 * Math.random()));
        }

        @Override
        public void onProgress(int downloaded, int total) {
            // Stops fake ticks. An already posted tick still runs once and returns at the flag
            // check.
            isFakeInProgress = false;
            double fakeFraction = (fakeProgress / 100.0);
            // Blends from where the fake bar stopped to the real total. For example, with
            // fakeProgress 10 and total 1000, 0 bytes shows 100 and 1000 bytes shows 1000.
            int progress = (int) (total * fakeFraction + downloaded * (1 - fakeFraction));
            this.progress.setProgress(progress);
            // Keeps max at least progress when total is smaller, e.g. zero.
            this.progress.setMax(Math.max(total, progress));
        }

        @Override
        protected void onSuccess() {
            dismissDialog();
            if (!path.exists()) {
                InAppNotification.showToast(R.string.error_download_file);
                return;
            }

            Uri file = Uri.fromFile(path);
            // Asks the media scanner to index the new file so other apps can see it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file);
            App.getContext().sendBroadcast(intent);


            // The authority must match the FileProvider declared in the manifest, and path must
            // fall under its configured paths, or getUriForFile throws IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(App.getContext(), "com.zalroria.boomerang.fileprovider", path);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(fileUri, attachment.getContentType());
            // The read-grant flag lets the receiving app open the content URI.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(viewIntent);
            } catch (ActivityNotFoundException exc) {
                boolean isImage = imageTypes.contains(attachment.getContentType());
                // The folder name follows the same image-or-not choice as getFilePath.
                InAppNotification.showToast(R.string.error_download_no_app, getDispayName(attachment), isImage ? "Pictures" : "Downloads");

                String extension = attachment.getExtension();
                String mimeType = attachment.getContentType();
                App.getTracker().sendException("No activity found -- ext: " + extension
                        + "; mime: " + mimeType, exc, false);
            }


        }

        @Override
        protected void onError(Exception exc) {
            dismissDialog();
            InAppNotification.showError(R.string.error_download, exc, getDispayName(attachment));
        }
    }
}
