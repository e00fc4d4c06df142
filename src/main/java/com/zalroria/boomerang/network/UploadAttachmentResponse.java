package com.zalroria.boomerang.network;

import com.zalroria.boomerang.storage.UploadedAttachment;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Receives the progress and the outcome of Network.uploadRequest for one file. The server reply
 * is read like any JsonResponse; on success its "attachmentId" names the stored upload.
 */
public abstract class UploadAttachmentResponse {

    private final File file;

    public UploadAttachmentResponse(File file) {
        this.file = file;
    }

    /**
     * Called on the main thread.
     */
    public abstract void onProgress(long bytesWritten, long total);

    protected abstract void onSuccess(UploadedAttachment attachment);

    protected abstract void onError(Exception e);

    public void onResponse(Exception error, String response, String authToken) {
        new JsonResponse() {
            @Override
            protected void onSuccess(JsonObject json) {
                UploadAttachmentResponse.this.onSuccess(
                        new UploadedAttachment(file, json.get("attachmentId").getAsString()));
            }

            @Override
            protected void onError(Exception e) {
                UploadAttachmentResponse.this.onError(e);
            }
        }.onResponse(error, response, authToken);
    }
}
