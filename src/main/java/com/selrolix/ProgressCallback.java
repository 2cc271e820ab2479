/*
 * Callback for an operation; it receives integer percentage progress, completion, or a
 * SelroLixError.
 */
package com.selrolix;

public interface ProgressCallback {
    void onCompleted();

    void onError(SelroLixError error);

    void onProgress(int percent);
}
