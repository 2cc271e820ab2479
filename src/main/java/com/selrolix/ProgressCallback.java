package com.selrolix;

public interface ProgressCallback {
    void onCompleted();

    void onError(SelroLixError selrolixError);

    void onProgress(int i);
}
