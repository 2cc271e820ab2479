package com.selrolix;

import java.util.Collection;

/**
*
* Class that represents an error reported by the SDK
*/
public class SelroLixError {
    /**
     * The device needs a fast recalibration
     */
    public static final int FAST_CALIBRATION_REQUIRED = 0;

    /**
     * Floor not available
     */
    public static final int FLOOR_NOT_AVAILABLE = 1;

    /**
     * Access denied
     */
    public static final int DENIED = 2;

    /**
     * Localization failure
     */
    public static final int LOCALIZATION_FAILURE = 3;

    /**
     * Connection error to the Selrolix server
     */
    public static final int CONNECTION_ERROR = 4;

    /**
     * Invalid key or id
     */
    public static final int INVALID_KEY = 5;

    /**
     * Calibration check failure
     */
    public static final int CALIBRATION_CHECK_FAILURE = 6;

    /**
     * Unsupported version
     */
    public static final int UNSUPPORTED_VERSION = 7;

    /**
     * The maplines are unavailable
     */
    public static final int MAP_LINES_DENIED = 8;

    /**
     * Routing failure
     */
    public static final int ROUTING_FAILURE = 9;

    /**
     * Location provider disabled
     */
    public static final int LOCATION_PROVIDER_DISABLED = 10;

    /**
     * Calibration failure
     */
    public static final int CALIBRATION_FAILURE = 11;

    /**
     * Object type error
     */
    public static final int OBJECT_TYPE_ERROR = 12;

    /**
     * The maplines cannot be found
     */
    public static final int MAP_LINES_NOT_FOUND = 13;

    /**
     * Hardware sensors failure
     */
    public static final int SENSORS_HARDWARE_FAILURE = 14;

    /**
     * Internal storage failure
     */
    public static final int STORAGE_FAILURE = 15;

    /**
     * Invalid authentication credential
     */
    public static final int INVALID_CREDENTIAL = 16;

    /**
     * Not ready yet, the library is not ready yet
     */
    public static final int NOT_READY = 17;

    /**
     * Activation Required
     */
    public static final int ACTIVATION_REQUIRED = 18;

    /**
     * The bluetooth isn't enabled
     */
    public static final int BLUETOOTH_DISABLED = 19;

    /**
    * The Wifi isn't enabled
    */
    public static final int WIFI_DISABLED = 20;

    /**
    * The feature is not unique
    */
    public static final int NOT_UNIQUE_FEATURE = 21;

    /**
    * The floor image is corrupted
    */
    public static final int FLOOR_IMAGE_CORRUPTED = 22;

    /**
     * The user is not in the specified place
     */
    public static final int MISSING_BEACONS = 23;

    /**
     * The user needs a full calibration
     */
    public static final int FULL_CALIBRATION_REQUIRED = 30;

    /**
     * The user needs a static calibration
     */
    public static final int STATIC_CALIBRATION_REQUIRED = 31;

    /**
     * The calibration synchronization is failed
     */
    public static final int CALIBRATION_SYNCHRO_FAILS = 32;

    /**
     * Your device doesn't support the Wifi Rtt
     */
    public static final int WIFIRTT_NOT_AVAILABLE = 33;

    /**
     * Arcore is not available on this device
     */
    public static final int ARCORE_NOT_AVAILABLE = 34;

    /**
     * Core library error
     */
    public static final int CORE_ERROR = 101;

	/**
	 * Insufficient calibration
	 */
	public static final int INSUFFICIENT_CALIBRATION = 102;

	/**
	 * The host address specified isn't valid
	 */
	public static final int INVALID_HOST = 103;

	/* ============================ Fields ================================== */
    private int code;
    /**
     * Set once by the constructors; there is no setter.
     */
    private String message;
    /**
    *
    * Additional error info
    */
    Collection<String> payload;

    /* =============================== Access ================================ */

    /**
     * Error code
     */
    public int getCode() { return code; }

    /**
     * Error message
     */
    public String getMessage() { return message; }

    /**
     * Payload containing extra informations
     */
    public Collection<String> getPayload() { return payload; }

    /* ===================== Constructor and initializer ===================== */
    SelroLixError(int code) {
        this.code = code;
        // Codes without a case keep this empty message.
        this.message = "";
        payload = null;
        // The order of cases does not matter; FAST_CALIBRATION_REQUIRED is code 0 even though it
        // appears later.
        switch (code) {
        case FLOOR_NOT_AVAILABLE:
            message = "The specified building/floor is not available"; break;
        case DENIED:
            message = "Operation denied"; break;
        case LOCALIZATION_FAILURE:
            message = "Localization failure"; break;
        case CONNECTION_ERROR:
            message = "The Selrolix server is not reachable"; break;
        case INVALID_KEY:
            message = "Invalid key or id"; break;
        case CALIBRATION_CHECK_FAILURE:
            message = "Calibration check failure"; break;
        case UNSUPPORTED_VERSION:
            message = "Unsupported version"; break;
        case MAP_LINES_DENIED:
            message = "Map lines denied"; break;
        case FAST_CALIBRATION_REQUIRED:
            message = "Your device need a fast calibration"; break;
        case FULL_CALIBRATION_REQUIRED:
            message = "Your device need a full calibration"; break;
        case ROUTING_FAILURE:
            message = "Routing calculation failure, wrong parameters values"; break;
        case LOCATION_PROVIDER_DISABLED:
            message = "Location provider disabled"; break;
        case CALIBRATION_FAILURE:
            message = "Calibration failure"; break;
        case OBJECT_TYPE_ERROR:
            message = "Object type error"; break;
        case MAP_LINES_NOT_FOUND:
            message = "Map lines cannot be found"; break;
        case SENSORS_HARDWARE_FAILURE:
            message = "Hardware sensors failure"; break;
        case STORAGE_FAILURE:
            message = "Internal storage failure"; break;
        case CORE_ERROR:
            message = "Core library exception"; break;
        case INVALID_CREDENTIAL:
            message = "Invalid credential"; break;
        case NOT_READY:
            message = "Not ready"; break;
        case ACTIVATION_REQUIRED:
            message = "Activation required"; break;
        case BLUETOOTH_DISABLED:
            message = "Bluetooth disabled"; break;
        case WIFI_DISABLED:
            message = "WiFi disabled"; break;
        case NOT_UNIQUE_FEATURE:
            message = "Not unique feature"; break;
        case FLOOR_IMAGE_CORRUPTED:
            message = "Floor image corrupted"; break;
        case MISSING_BEACONS:
            message = "You are not in the specified place"; break;
        case STATIC_CALIBRATION_REQUIRED:
            message = "Your device need a static calibration"; break;
        case CALIBRATION_SYNCHRO_FAILS:
            message = "The synchronization of calibration files is failed"; break;
        case WIFIRTT_NOT_AVAILABLE:
            message = "Your device doesn't support the Wifi Rtt"; break;
        case ARCORE_NOT_AVAILABLE:
            message = "Your device doesn't support the Google Arcore"; break;
		case INSUFFICIENT_CALIBRATION:
            // These thresholds appear only in the message text; no value here enforces them.
            message = "Continue to calibrate until reaching the minimum percent (35% for fast, 60% for full, 30 seconds for leveled and static)"; break;
		case INVALID_HOST:
		    // SelrolixSdk.host is read when the error is built, so the message names the host at
		    // that moment.
		    message = "The specified host name (" + SelrolixSdk.host + ") is not valid"; break;
        }
	}

    SelroLixError(int code, String message) {
        // The code is always CORE_ERROR, whatever the caller reports. The message is appended
        // after a space, so "xyz" gives "Core library exception xyz".
        this(CORE_ERROR);
        this.message += " " + message;
    }
}
