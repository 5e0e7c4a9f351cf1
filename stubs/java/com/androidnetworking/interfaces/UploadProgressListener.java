// Stand-in for Fast Android Networking's upload progress callback, written for this app:
// FormActivity passes it as a lambda { bytesUploaded, totalBytes -> } to follow an image upload.
package com.androidnetworking.interfaces;

/**
 * Called on the main looper each time a part of the request body has been written to the
 * connection, with the bytes written so far and the body's total length.
 */
public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
