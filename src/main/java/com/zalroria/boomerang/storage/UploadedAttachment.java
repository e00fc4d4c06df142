package com.zalroria.boomerang.storage;

import android.os.Bundle;

import java.io.File;

/**
 * A local file the user attached while composing, after it was uploaded. The server knows it by
 * the attachment id it returned for the upload, which the draft sends when the email goes out.
 */
public class UploadedAttachment extends Attachment {
    private static final String FILE_BUNDLE = "file";
    private static final String ATTACHMENT_ID_BUNDLE = "attachment-id";

    private final File file;
    private final String attachmentId;

    public UploadedAttachment(File file, String attachmentId) {
        this.file = file;
        this.attachmentId = attachmentId;
    }

    public UploadedAttachment(Bundle bundle) {
        this.file = new File(bundle.getString(FILE_BUNDLE));
        this.attachmentId = bundle.getString(ATTACHMENT_ID_BUNDLE);
    }

    public File getFile() {
        return file;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean isPersistable() {
        return false;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(FILE_BUNDLE, file.getAbsolutePath());
        bundle.putString(ATTACHMENT_ID_BUNDLE, attachmentId);
        return bundle;
    }
}
