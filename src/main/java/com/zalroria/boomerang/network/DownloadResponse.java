package com.zalroria.boomerang.network;

/**
 * Receives the progress and the outcome of Network.downloadRequest.
 */
public abstract class DownloadResponse {

    /**
     * Called on the main thread. total is -1 when the server sends no length.
     */
    public abstract void onProgress(int downloaded, int total);

    protected abstract void onSuccess();

    protected abstract void onError(Exception e);

    /**
     * The file is complete only when there is no error and success is true.
     */
    public void onComplete(Exception error, boolean success) {
        if (error != null) {
            onError(error);
        } else if (success) {
            onSuccess();
        } else {
            onError(new Exception("Download failed"));
        }
    }
}
