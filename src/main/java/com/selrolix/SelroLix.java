package com.selrolix;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Provides global entry point into the SelroLix system.
 *
 */
@SuppressWarnings("unused")
public class SelroLix {
    /**
     * Static, so the listener handed to the core stays referenced from Java.
     */
    static CoreEventListener coreListener;
    static boolean activated;

    private SelroLix() {
    }

    /**
     * Clears the flag and the core key, so the next ensureActivated repeats the handshake.
     */
    static void deactivate() {
        activated = false;
        SelroLixCore.jniSetActivationKey(null);
    }

    /**
     * Runs the handshake only while the flag is unset, and always answers from the core's own
     * check. The callback gets (1, SelroLixError(18)) when the core reports 0, otherwise (85,
     * null), so callers tell them apart by data being null.
     */
    static void ensureActivated(final RequestQueue.RequestCallback callback) {
        if (!activated) {
            SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
                @Override
                public void onResult(int err, Object data) {
                    // Fetched before the try, so the request key is read even when the queue
                    // reported an error.
                    byte[] activationData = SelroLixCore.jniGetRequestKey();
                    try {
                        SelrolixSdk.checkKey(err);
                        DataOutputStream output = SelrolixSdk.session.connection.getOutput();
                        DataInputStream input = SelrolixSdk.session.connection.getInput();
                        output.writeByte(0xa3);
                        output.writeInt(SelrolixSdk.session.getRequestId());
                        // Sent length-prefixed with a short; the reply key uses the same framing.
                        output.writeShort(activationData.length);
                        output.write(activationData);
                        SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(0xa3, SelrolixSdk.session.getRequestId()));
                        byte[] key = new byte[input.readShort()];
                        input.readFully(key);
                        SelroLixCore.jniSetActivationKey(key);
                        // Set before the configuration sync, so a failed sync does not repeat
                        // activation.
                        activated = true;

                        // Synchronize the core configuration file with the server's version
                        output = SelrolixSdk.session.connection.getOutput();
                        input = SelrolixSdk.session.connection.getInput();
                        output.writeByte(0xa5);
                        output.writeInt(SelrolixSdk.session.getRequestId());
                        SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(0xa5, SelrolixSdk.session.getRequestId()));
                        int serverVersion = input.readInt();
                        int clientVersion = SelroLixCore.jniGetConfigurationVersion();
                        String fileName = SelrolixSdk.dataDir + "gc_cfg.dat";
                        // Server version 0 removes the local file, and any other mismatch
                        // downloads the server's copy. Equal versions, or both 0, leave the file
                        // alone.
                        if (serverVersion == 0 && clientVersion != 0) {
                            new File(fileName).delete();
                        } else if (serverVersion != clientVersion) {
                            output.writeByte(0xa4);
                            output.writeInt(SelrolixSdk.session.getRequestId());
                            SelrolixSdk.checkKey(SelrolixSdk.session.sendRequest(0xa4, SelrolixSdk.session.getRequestId()));
                            int remaining = input.readInt();
                            // A negative size is rejected before anything is buffered.
                            if (remaining < 0) {
                                throw new SelroLixRuntimeException();
                            }
                            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                            byte[] chunk = new byte[8192];
                            // Reads exactly the announced number of compressed bytes in 8 KB
                            // chunks. If the stream ends early, an EOFException is thrown.
                            while (remaining > 0) {
                                int count = input.read(chunk, 0, Math.min(chunk.length, remaining));
                                if (count == -1) {
                                    throw new EOFException();
                                }
                                compressed.write(chunk, 0, count);
                                remaining -= count;
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(compressed.toByteArray());
                            // The payload is gzip data, inflated straight into gc_cfg.dat over the
                            // old file.
                            GZIPInputStream gzipInputStream = new GZIPInputStream(stream);
                            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
                            final int bufferSize = 100 * 1024;
                            byte[] bytes = new byte[bufferSize];
                            while (true) {
                                int bytesRead = gzipInputStream.read(bytes, 0, bufferSize);
                                if (bytesRead == -1) {
                                    break;
                                }
                                fileOutputStream.write(bytes, 0, bytesRead);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // The core reloads only after the new file is fully written and
                            // closed.
                            SelroLixCore.jniReloadConfiguration();
                        }
                    } catch (Exception ignored) {
                    }
                    // Any failure above is swallowed; the outcome rests only on
                    // jniCheckActivation.
                    Thread thread;
                    if (SelroLixCore.jniCheckActivation() == 0) {
                        thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                callback.onResult(1, new SelroLixError(18));
                            }
                        });
                    } else {
                        thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                callback.onResult(85, null);
                            }
                        });
                    }
                    // A separate thread lets this queue callback return without waiting for the
                    // caller's callback.
                    thread.start();
                }
            });
        } else {
            Thread thread;
            if (SelroLixCore.jniCheckActivation() == 0) {
                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(1, new SelroLixError(18));
                    }
                });
            } else {
                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(85, null);
                    }
                });
            }
            thread.start();
        }
    }

    /**
     * Get the BeaconsManager instance.
     *
     * @return BeaconsManager instance.
     */
    public static BeaconsManager getBeaconsManager() {
        return SelrolixSdk.getBeaconsManager();
    }

    /**
     * Get the BuildingManager instance.
     *
     * @return BuildingManager instance.
     */
    public static BuildingManager getBuildingManager() {
        return SelrolixSdk.getBuildingManager();
    }

    /**
     * Get the CalibrationManager instance.
     *
     * @return CalibrationManager instance.
     */
    public static CalibrationManager getCalibrationManager() {
        return SelrolixSdk.getCalibrationManager();
    }

    /**
     * Get the Crowdsourcing instance.
     *
     * @return Crowdsourcing instance.
     */
    public static Crowdsourcing getCrowdsourcing() {
        SelrolixSdk.checkInitialized();
        return SubCrowdsourcing.getInstance();
    }

    /**
     * Get a device ID associated with the current application.
     *
     * @param callback  callback instance which will be executed with the device ID.
     */
    public static void getDeviceID(final DeviceIDCallback callback) {
        SelrolixSdk.getDeviceId(callback);
    }

    /**
     * Get the IndoorLocalizer instance.
     *
     * @return IndoorLocalizer instance.
     */
    public static IndoorLocalizer getIndoorLocalizer() {
        return SelrolixSdk.getIndoorLocalizer();
    }

    /**
     * Get the Mapper instance.
     *
     * @return Mapper instance.
     */
    public static Mapper getMapper() {
        return SelrolixSdk.getMapper();
    }

    /**
     * Get the OutdoorLocalizer instance.
     *
     * @return OutdoorLocalizer instance.
     */
    public static OutdoorLocalizer getOutdoorLocalizer() {
        return SelrolixSdk.getOutdoorLocalizer();
    }

    /**
     * Get the RoutingsManager instance.
     *
     * @return RoutingsManager instance.
     */
    public static RoutingsManager getRoutingsManager() {
        return SelrolixSdk.getRoutingsManager();
    }

    /**
     * Get the SeamlessLocalizer instance.
     *
     * @return SeamlessLocalizer instance.
     */
    public static SeamlessLocalizer getSeamlessLocalizer() {
        return SelrolixSdk.getSeamlessLocalizer();
    }

    /**
     * Get the Tracker instance.
     *
     * @return Tracker instance.
     */
    public static Tracker getTracker() {
        return SelrolixSdk.getTracker();
    }

    /**
     * Get the UniversalLocalizer instance.
     *
     * @return UniversalLocalizer instance.
     */
    public static UniversalLocalizer getUniversalLocalizer() {
        return SelrolixSdk.getUniversalLocalizer();
    }

    /**
     * Get the SelroLix SDK version.
     *
     * @return A String instance contains SDK version.
     */
    public static String getVersion() {
        return "1.0.5508";
    }

    /**
     * Tells whether the device has got an uncalibrated magnetometer.
     *
     * @return   <code>true</code> if the device has got an uncalibrated magnetometer, and in other
     *           cases <code>false</code> is returned.
     */
    public static boolean hasUncalibratedMagnetometer() {
        return SelrolixSdk.hasUncalibratedMagnetometer();
    }

    /**
     * A SelroLix session will be started.
     *
     * @param context  an Application Context is required to access application-specific resources.
     * @param apiKey   the developer's key required for SelroLix-SDK to work.
     */
    public static void init(Context context, final String apiKey) {
        final int minApiVersion = 21;
        // Checked before any SDK state is created; API 21 is Lollipop.
        if (Build.VERSION.SDK_INT < minApiVersion) {
            throw new RuntimeException("Unsupported device Android version, it must be Lollipop or higher.");
        }
        // jniInit reads dataDir only after SelrolixSdk.initialize has run.
        SelrolixSdk.initialize(context, apiKey);
        SelroLixCore.jniInit(context, SelrolixSdk.dataDir);
        SelroLixCore.jniSetCoreListener(coreListener = new CoreEventListener());
    }

    /**
     * Background mode is disabled by default and might be enabled by calling setBackgroundMode().
     *
     * @return whether background mode is enabled.
     */
    public static boolean isBackgroundModeEnabled() {
        return SelrolixSdk.backgroundMode;
    }

    /**
     * Return the flag indicating success of the SelroLix SDK initialisation.
     *
     * @return  flag indicating success of the SelroLix SDK initialisation.
     */
    public static boolean isInitialized() {
        return SelrolixSdk.initialized;
    }

    /**
     * This is a reserved method.
     *
     * @return   always <code>true</code>.
     */
    public static boolean isOffline() {
        return true;
    }

    /**
     * SelroLix session will be closed and all resources released.
     */
    public static void releaseAll() {
        // The SDK is shut down before the native core is disposed.
        SelrolixSdk.shutdown();
        SelroLixCore.jniDispose();
    }

    /**
     * This is a request for authentication online.
     *
     * @param username  the developer's user name.
     * @param password  the developer's password.
     * @param callback  the callback instance.
     */
    public static void requestAuthentication(String username, String password, AuthenticationCallback callback) {
        SelrolixSdk.authenticate(username, password, callback);
    }

    /**
     * This is an authentication procedure in offline mode.
     *
     * @param username  the developer's user name.
     * @param password  the developer's password.
     */
    public static void setAuthentication(String username, String password) {
        SelrolixSdk.setCredentials(username, password);
    }

    /**
     * Background mode is disabled by default and might be enabled by this method.
     */
    public static void setBackgroundMode(boolean state) {
        SelrolixSdk.backgroundMode = state;
    }

    /**
     * Sets configuration parameter value.
     *
     * @param key    the parameter key.
     * @param value  the value of parameter. Set it to <code>null</code> to invalidate.
     */
    public static void setConfigurationParameter(final int key, final String value) {
        try {
            // This key is handled in Java. "true" in any case sets busy and restarts the session,
            // any other text clears busy without a restart, and null changes nothing.
            if (key == 0x386947f) {
                if (value != null) {
                    SelrolixSdk.busy = value.toLowerCase().equals("true");
                    if (SelrolixSdk.busy) {
                        SelrolixSdk.session.restart();
                    }
                }
            } else {
                // Keys that applyOption does not accept go to the core once activation has been
                // checked.
                if (!SelrolixSdk.applyOption(key, value)) {
                    // The caller blocks here until the activation callback notifies. Because the
                    // request is enqueued while this monitor is held, the callback's notify cannot
                    // run before wait has released it.
                    synchronized (SelrolixSdk.language) {
                        ensureActivated(new RequestQueue.RequestCallback() {
                            @Override
                            public void onResult(int err, Object data) {
                                if (data == null) {
                                    // Applied only when activation succeeded (data null). Both
                                    // null and the text "null" clear the parameter.
                                    SelroLixCore.jniSetConfigParameter(key, value != null && (!value.equals("null")) ? value : null);
                                }
                                synchronized (SelrolixSdk.language) {
                                    SelrolixSdk.language.notify();
                                }
                            }
                        });
                        SelrolixSdk.language.wait();
                    }
                }
            }
        } catch (Exception e) {
            // Errors, including an interrupted wait, are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Sets an instance of ConnectionListener to receive state of the SelroLix cloud connection.
     *
     * @param listener  the listener instance.
     */
    public static void setConnectionListener(ConnectionListener listener) {
        SelrolixSdk.connectionListener = listener;
    }

    /**
     * Sets the language for further SelroLix server requests.
     *
     * @param languageId  the language identifier.
     */
    public static void setLanguageId(String languageId) {
        SelrolixSdk.setLanguage(languageId);
    }

    /**
     * Sets the Wi-Fi scan rate.
     *
     * @param rate  the scan rate.
     */
    public static void setWiFiScanRate(int rate) {
        SelrolixSdk.setWiFiScanRate(rate);
    }
}
