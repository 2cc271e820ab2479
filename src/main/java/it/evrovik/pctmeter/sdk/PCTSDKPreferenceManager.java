package it.evrovik.pctmeter.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.utils.DeviceInfoDto;

import java.util.UUID;

/**
 * The SDK settings and state, kept in the SharedPreferences "PCTSDKPreferences".
 */
public class PCTSDKPreferenceManager {
    private static final String PREFERENCES_NAME = "PCTSDKPreferences";
    private static final String MAJOR_MINOR_ID = "MajorMinorId";
    private static final String DEVICE_ID = "DeviceId";
    private static final String APPLICATION_STATUS = "ApplicationStatus";
    private static final String AUTH_TOKEN = "AuthToken";
    private static final String DEVICE_UUID = "DeviceUUID";
    private static final String CHALLENGE = "Challenge";
    private static final String DISTANCE_FILTER = "DistanceFilter";
    private static final String USER_LOCATION_PERMISSION = "UserLocationPermission";
    private static final String LAST_BEGIN_PUSH_TIME = "LastBeginPushTime";
    private static final String LAST_ATTEMPT_PUSH_TIME = "LastAttemptPushTime";
    private static final String LAST_INTERACTIONS_PUSH_TIME = "LastInteractionsPushTime";

    private final SharedPreferences preferences;

    public PCTSDKPreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getMajorMinorId() {
        return preferences.getLong(MAJOR_MINOR_ID, 0L);
    }

    public void setMajorMinorId(long id) {
        preferences.edit().putLong(MAJOR_MINOR_ID, id).apply();
    }

    public long getDeviceId() {
        return preferences.getLong(DEVICE_ID, 0L);
    }

    public void setDeviceId(long id) {
        preferences.edit().putLong(DEVICE_ID, id).apply();
    }

    public ApplicationStatus getApplicationStatus() {
        return ApplicationStatus.valueOf(preferences.getInt(APPLICATION_STATUS, ApplicationStatus.ACTIVE.toInt()));
    }

    public void setApplicationStatus(ApplicationStatus status) {
        preferences.edit().putInt(APPLICATION_STATUS, status.toInt()).apply();
    }

    public String getAuthToken() {
        return preferences.getString(AUTH_TOKEN, null);
    }

    public void setAuthToken(String token) {
        preferences.edit().putString(AUTH_TOKEN, token).apply();
    }

    /**
     * @return the id of this installation, made on the first call and kept
     */
    public String getDeviceUUID() {
        synchronized (PCTSDKPreferenceManager.class) {
            String uuid = preferences.getString(DEVICE_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                preferences.edit().putString(DEVICE_UUID, uuid).apply();
            }
            return uuid;
        }
    }

    public String getChallenge() {
        return preferences.getString(CHALLENGE, null);
    }

    public DeviceInfoDto getDeviceInfo() {
        return new DeviceInfoDto(getDeviceUUID());
    }

    /**
     * @return the maximum distance in metres of the beacons kept, negative for no limit
     */
    public double getDistanceFilter() {
        return preferences.getFloat(DISTANCE_FILTER, -1f);
    }

    public boolean getUserLocationPermission() {
        return preferences.getBoolean(USER_LOCATION_PERMISSION, false);
    }

    public void setUserLocationPermission(boolean enabled) {
        preferences.edit().putBoolean(USER_LOCATION_PERMISSION, enabled).apply();
    }

    /**
     * @return true until a device id is set
     */
    public boolean isFirstTimeLaunch() {
        return getDeviceId() <= 0;
    }

    public long getLastBeginPushTime() {
        return preferences.getLong(LAST_BEGIN_PUSH_TIME, 0L);
    }

    public void setLastBeginPushTime(long timeMillis) {
        preferences.edit().putLong(LAST_BEGIN_PUSH_TIME, timeMillis).apply();
    }

    public long getLastAttemptPushTime() {
        return preferences.getLong(LAST_ATTEMPT_PUSH_TIME, 0L);
    }

    public void setLastAttemptPushTime(long timeMillis) {
        preferences.edit().putLong(LAST_ATTEMPT_PUSH_TIME, timeMillis).apply();
    }

    /**
     * @return the time of the last successful push, in seconds since the epoch
     */
    public long getLastInteractionPushTime() {
        return preferences.getLong(LAST_INTERACTIONS_PUSH_TIME, 0L);
    }

    public void setLastInteractionsPushTime(long timeSeconds) {
        preferences.edit().putLong(LAST_INTERACTIONS_PUSH_TIME, timeSeconds).apply();
    }
}
