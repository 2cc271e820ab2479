package com.selrolix;

/**
 * Callback used to notify the app about the success or failure of an
 * authentication request.
 */
public interface AuthenticationCallback {
    /**
     * Called when the authentication succeeds.
     */
    void onSuccess();

    /**
     * If the authentication fails, an error is returned that provides information
     * on the reason for that failure.
     * @param error error description
     */
    void onError(SelroLixError error);
}
