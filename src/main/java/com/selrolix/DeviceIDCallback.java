package com.selrolix;

/**
 * An interface which can be implemented to receive the device information hash code.
 */
public interface DeviceIDCallback {
    /**
     * Called once the device info data is ready.
     *
     * @param deviceID the device information hash code
     */
    public void onDeviceInfoReady(String deviceID);

    /**
     * Called when an error occurs while collecting the device info data.
     *
     * @param error the error
     */
    public void onError(SelroLixError error);

}
