package com.selrolix;

/**
 *  An interface for receiving a file.
 */
public interface FileCallback {
    /**
     * Called once the requested file is received.
     *
     * @param fileName the path to created file in storage
     */
    public void onFileReceived(String fileName);
    /**
     * Called when an error occurs while collecting the file data.
     *
     * @param error error object
     */
    public void onError(SelroLixError error);
    /**
     * To report data progress update.
     *
     * @param percent the progress
     */
    public void onProgress(int percent);
}
