/*
 * Runs a Bluetooth beacon proximity service as the Android Application: it advertises this
 * device's identity as beacons, ranges nearby beacons, records or aggregates what it sees and
 * schedules periodic uploads. onCreate restores the stored id and calls setupSDK, which picks one
 * of two modes: the id equal to FM_TEST_ID selects FM counting, where ranged beacons feed an
 * FMCoreManager, and any other positive id selects meter mode, where beacons of known UUIDs become
 * BeaconDto rows in StorageManager. initBeaconService must follow setup; it schedules WorkManager
 * sync and, on subscription, initBeaconManager binds the AltBeacon manager, whose
 * onBeaconServiceConnect installs the range handler for the mode. In meter mode a handler-driven
 * cycle, re-armed each minute by an exact alarm, rechecks permissions and re-enables advertising
 * for ten seconds. Subclasses supply the notification, settings and status callbacks through
 * abstract methods.
 */
package it.evrovik.pctmeter.sdk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import it.evrovik.pctmeter.sdk.enums.ApplicationStatus;
import it.evrovik.pctmeter.sdk.enums.Distance;
import it.evrovik.pctmeter.sdk.enums.LoggingMode;
import it.evrovik.pctmeter.sdk.exceptions.BeaconException;
import it.evrovik.pctmeter.sdk.exceptions.BluetoothAndroidVersion;
import it.evrovik.pctmeter.sdk.exceptions.BluetoothBLENotSupported;
import it.evrovik.pctmeter.sdk.fmcount.FMAreaReport;
import it.evrovik.pctmeter.sdk.fmcount.FMBeaconConfigDto;
import it.evrovik.pctmeter.sdk.fmcount.FMConst;
import it.evrovik.pctmeter.sdk.fmcount.FMCoreManager;
import it.evrovik.pctmeter.sdk.fmcount.FMStorageManager;
import it.evrovik.pctmeter.sdk.fmcount.FMSyncTrackheraWorkManager;
import it.evrovik.pctmeter.sdk.utils.BeaconDto;
import it.evrovik.pctmeter.sdk.utils.PermissionRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application object itself receives the library's region and consumer callbacks and provides
 * the WorkManager configuration; it also implements both event interfaces and forwards each event
 * to the listener registered through the update methods, logging the event when no listener is
 * set.
 */
public abstract class PCTMeterApplicationSDK extends Application implements BootstrapNotifier, BeaconConsumer, androidx.work.Configuration.Provider, PCTAnalyticEvents, PCTAreaDetectionEvents {
    final String CTAG = "PCTAPPSDK";
    private static final String TAG = "WHPCTMeter";
    /**
     * Device id that switches setupSDK and initBeaconService into FM counting mode; see isFMTest.
     */
    private static final long FM_TEST_ID = 65535;

    // Beacon Layout and uuid
    private static final String BEACON_ID = "90c3c798-bc70-11ea-b3de-0242ac130004";
    /**
     * Identifier of the beacon advertised in short windows by the resetTransmission cycle; it
     * carries zero in both minor identifiers, unlike the steady beacon, which carries the device
     * id.
     */
    private static final String BEACON_ID_INTERMITTENT = "9a695614-bc70-11ea-b3de-0242ac130004";
    /**
     * Only beacons whose first identifier equals this value are passed to the FM core manager
     * during ranging.
     */
    public static final String FMDIST_TRAKHERA_BEACON_UUID = "54480000-0002-0000-0000-000067697073";

    private static final String FMDIST_XP_MOBILE_CODE = "YOUR_XP_MOBILE_CODE";
    private static final String FMDIST_XP_APP_ID = "YOUR_XP_APP_ID";


    // For external or malformed beacon detection
    private static final String BEACON_ID_EXTERNAL   = "c52c57c2-bf57-11ea-b3de-0242ac130004";
    /**
     * Group ids, read from the second identifier, of external-UUID beacons that the meter handler
     * drops; setupSDK copies them into externalMajors.
     */
    private static final Integer[] BEACON_EXTERNAL_MAJOR_LIST = {7801,7802,7803,7804,7805,7806,7807,7808,7809,7810};

    // App permanent status notification
    private static final int PERMANENT_NOTIFICATION_ID = 2019042023;

    // Reception States receiver
    public static final String STATUS_UPDATE_RECEIVER_ACTION = "STATUS_UPDATE";

    /**
     * Advertised beacon that encodes this device's id; built in initBeaconManager and transmitted
     * by enableTransmission.
     */
    private Beacon beaconSteady;
    private Beacon beaconIntermittent;

    private BeaconManager beaconManager;
    private BeaconParser beaconParser;
    /**
     * Created lazily by enableTransmission and stopped only by stopBeaconService, so the steady
     * advertisement continues through the ten-second off periods that apply to the intermittent
     * one.
     */
    private BeaconTransmitter beaconTransmitterSteady;
    /**
     * Nulled by disableTransmission; enableTransmission recreates it when null, which is how each
     * cycle restarts the intermittent advertisement.
     */
    private BeaconTransmitter beaconTransmitterIntermittent;
    private Region beaconRegion;

    /**
     * Created in onCreate on the thread running it, so posted runnables such as resetTransmission
     * execute on that thread's looper.
     */
    private Handler mHandler;
    private static final int ALARM_MANAGER_REQUEST_CODE = 983723;
    /**
     * Kept so cancelNextAlarm can cancel the exact alarm that scheduleNextAlarm last set.
     */
    private PendingIntent nextAlarmPendingIntent;

    private StorageManager storageManager;
    private PCTSDKPreferenceManager sdkPreferenceManager;
    /**
     * Set in onCreate and read by AlarmReceiver, which reaches the running application through it.
     */
    private static PCTMeterApplicationSDK instance = null;

    private FMStorageManager fmStorageManager;

    private ApiManager apiManager;

    /**
     * Strong references that keep the registered listeners reachable, so the weak references below
     * are not cleared while a listener is set; passing null to an update method drops both.
     */
    private PCTAnalyticEvents analyticEventsKeepRef = null;
    private PCTAreaDetectionEvents areaDetectionEventsKeepRef= null;

    protected WeakReference<PCTAnalyticEvents> analyticEventsRef = new WeakReference<PCTAnalyticEvents>(null);
    protected WeakReference<PCTAreaDetectionEvents> areaDetectionEventsRef = new WeakReference<PCTAreaDetectionEvents>(null);

    /**
     * True only while a listener is registered and still reachable.
     */
    public boolean isAnalyticsEventsRefInitialized() {
        return ((analyticEventsRef != null) && (analyticEventsRef.get() != null));
    }

    public boolean isAreaDetectionEventsRefInitialized() {
        return ((areaDetectionEventsRef != null) && (areaDetectionEventsRef.get() != null));
    }

    /**
     * Sets the listener for analytic events.
     */
    public void updateAnalyticEventsRef(@Nullable PCTAnalyticEvents analyticEvents){
        Log.i(CTAG, " updateAnalyticEventsRef type:" + ((null != analyticEvents)? analyticEvents.getClass().getName() : "null" ));
        analyticEventsKeepRef = analyticEvents;
        analyticEventsRef = new WeakReference<PCTAnalyticEvents>(analyticEvents);
    }

    /**
     * Sets the listener for area detection events.
     */
    public void updateAreaDetectonEventsRef(@Nullable PCTAreaDetectionEvents areadetectionEvents){
        Log.i(CTAG, " updateAreaDetectonEventsRef type:" + ((null != areadetectionEvents)? areadetectionEvents.getClass().getName() : "null" ));
        areaDetectionEventsKeepRef = areadetectionEvents;
        areaDetectionEventsRef = new WeakReference<PCTAreaDetectionEvents>(areadetectionEvents);
    }

    @Override
    public void onAnalyticInfoEvent(@Nullable String evtClass,@Nullable String evtCode,boolean doUpload) {
        final PCTAnalyticEvents callbackRef = analyticEventsRef.get();
        // Events arriving with no listener are logged and discarded, not queued for a later
        // listener.
        if ( callbackRef != null) {
            callbackRef.onAnalyticInfoEvent(evtClass,evtCode, doUpload);
        } else {
            Log.e(CTAG , " analyticEventsRef NOT_REF " + evtClass + " " + evtCode);
        }
    }

    @Override
    public void onAreaDetectionUpdateEvent(@NonNull FMAreaReport report) {
        final PCTAreaDetectionEvents callbackRef = this.areaDetectionEventsRef.get();
        if ( callbackRef != null) {
            callbackRef.onAreaDetectionUpdateEvent(report);
        } else {
            Log.e(CTAG , " areaDetectionEventsRef NOT_REF " + report.toString());
        }
    }

    @Override
    public void onAreaDetectionErrorEvent(int errorCode, @NonNull String errorMessage, @Nullable Map<String, Object> errorInfo) {
        final PCTAreaDetectionEvents callbackRef = this.areaDetectionEventsRef.get();
        if ( callbackRef != null) {
            callbackRef.onAreaDetectionErrorEvent(errorCode, errorMessage,errorInfo);
        } else {
            Log.e(CTAG , " areaDetectionEventsRef NOT_REF EC:" + errorCode + " - " + errorMessage);
        }
    }


    private boolean isSDKInitialized_ = false;
    private boolean isFMCountMode_ = false;
    /**
     * userDevices holds this device's own id and externalMajors the ignored group ids; both filter
     * external-UUID beacons in manageMeterRangedBeaconsInRegion.
     */
    private Set<Integer> externalMajors = new HashSet<>();
    private Set<Integer> userDevices    = new HashSet<>();
    /**
     * Mirrors the persisted status so resetTransmission notifies only on a change; setupSDK
     * reloads it from preferences in meter mode.
     */
    private ApplicationStatus lastAppStatus = ApplicationStatus.ACTIVE;

    /**
     * Holds token-registration subscriptions from onNewToken; onLowMemory clears and disposes
     * them.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private PCTRuntimeStats runtimeStats_ = null;

    // FIELD FOR FM-MODE
    private FMCoreManager fmCoreManager = null;


    /**
     * Beacon configuration needed by FM mode; initBeaconService refuses to start FM mode while
     * this is null or empty.
     */
    protected List<FMBeaconConfigDto> beaconsConfig = null;

    public List<FMBeaconConfigDto> getBeaconsConfig() {
        return beaconsConfig;
    }

    /**
     * Null until onCreate has run.
     */
    public static PCTMeterApplicationSDK getInstance()
    {
        return instance;
    }

    public FMCoreManager getFMBeaconManager() {
        return fmCoreManager;
    }

    public PCTRuntimeStats runtimeStats() {
        return runtimeStats_;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before setup so AlarmReceiver and other callers can reach the application.
        instance = this;

        PCTSDKAnalytics.initialize(this);
        runtimeStats_ = new PCTRuntimeStats(this);

        mHandler = new Handler();

        sdkPreferenceManager = new PCTSDKPreferenceManager(getBaseContext());
        // With no stored id (zero or less) setup is deferred until updateMMId supplies one.
        setupSDK(sdkPreferenceManager.getMajorMinorId(),"onCreate");
    }

    public boolean isSDKInitialized() {
        return isSDKInitialized_;
    }

    /**
     * Runs once per id: the flag makes repeated calls no-ops until updateMMId clears it, and a
     * non-positive id leaves the SDK uninitialized, so initBeaconManager ignores start requests.
     */
    private void setupSDK(long deviceId,String logContext) {

        if (! isSDKInitialized_ && (deviceId > 0)) {

            if (isFMTest(deviceId)) {
                Logger.d(TAG, "setupSDK " + logContext+ "FMTEST...");

                // FM mode creates no StorageManager or ApiManager; its beacon configuration is
                // read through getBeaconsConfig when the service starts.
                isFMCountMode_ = true;
                fmStorageManager = new FMStorageManager(getBaseContext());
                // It uses "getBeaconsConfig" at initBeaconService
                beaconRegion = new Region("fmSdkRegionId",null,null,null);

            } else {
                Logger.d(TAG, "setupSDK PCTMETER...");

                isFMCountMode_ = false;

                userDevices.clear();
                // Cast to int so it can be compared with the int third identifier of external-UUID
                // beacons.
                userDevices.add((int)deviceId);

                externalMajors.addAll(Arrays.asList(BEACON_EXTERNAL_MAJOR_LIST));

                // Init API Manager
                storageManager = new StorageManager(getBaseContext());
                apiManager = new ApiManager("" ,sdkPreferenceManager);

                lastAppStatus = sdkPreferenceManager.getApplicationStatus();
                // A region with all identifiers null matches every beacon, so filtering by UUID
                // happens in the range handlers.
                beaconRegion = new Region("covidSdkRegionId",null,null,null);
            }

            isSDKInitialized_ = true;
        } else {
            Logger.d(TAG, "setupSDK wait DEVICE_ID setup...");
        }
    }

    /**
     * Stores the new major/minor id and sets up the SDK with it,
     * restarting the beacon service if requested.
     *
     * @param restartService
     */
    public void updateMMId(long mmid, boolean restartService) {
        long prevMMId = sdkPreferenceManager.getMajorMinorId();
        sdkPreferenceManager.setMajorMinorId(mmid);
        // The hook runs with the new value already stored and the previous id passed alongside it.
        onMMIdChanged(mmid, prevMMId);
        isSDKInitialized_ = false; // set up again below with the new id

        if (restartService) {
            // Stop Service
            stopBeaconService("update_id").subscribe( ()-> {
                PCTSDKAnalytics.pctMeterEvent("UPDID","newMMId:" +mmid+ "  prevMMId:" + prevMMId);
                Logger.d("WHPCTMeter", "initServiceEnabled update major minor id new:" + mmid +  " old:" + prevMMId);
                // The device id read by initBeaconService and getDeviceID is kept equal to the
                // major/minor id.
                sdkPreferenceManager.setDeviceId(mmid);
                setupSDK(mmid,"updateMMId_and_start");
                // setupSDK leaves the SDK uninitialized for ids of zero or less, so such an id
                // ends the update with the service stopped.
                if (isSDKInitialized() && (mmid > 0)) {
                    initBeaconService("update_id").subscribe(() -> {
                        PCTSDKAnalytics.pctMeterEvent("UPDIDRES","init_completed");
                    } , throwable -> {
                        PCTSDKAnalytics.pctMeterEvent("UPDIDRES","init_exception");
                    });
                } else { // device_id to 0 --> End with OK
                    PCTSDKAnalytics.pctMeterEvent("UPDIDRES","init_disabled mmid:" + mmid);
                }
            } , throwable -> {
                Logger.e("WHPCTMeter", "STOP BEACON SERVICE ERRORE");
                PCTSDKAnalytics.pctMeterEvent("UPDIDABORT","stop_exception");
            });

        }
        else {
            // A running service is left as is and keeps advertising the beacon built from the
            // previous id; only the stored ids and setup change.
            Logger.d("WHPCTMeter", "setup update major minor id new:" + mmid +  " old:" + prevMMId);
            sdkPreferenceManager.setDeviceId(mmid);
            setupSDK(mmid,"updateMMId_no_start");
            PCTSDKAnalytics.pctMeterEvent("UPDIDRES","setup id " + mmid);
        }
    }


    /**
     * Init Beacon Service
     * The beacon will be scanned only if a device id is set and the application setting is enabled
     */
    public final Completable initBeaconService(String logContext) {
        // Validation, analytics and WorkManager scheduling happen when this is called; the beacon
        // manager itself is started only when the returned Completable is subscribed, through
        // defer.
        final long deviceId = sdkPreferenceManager.getDeviceId();

        // Checks run in order: missing id, disabled app setting, then in FM mode missing
        // configuration; each returns an error Completable without touching the beacon manager.
        if (deviceId <= 0 ) {
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART", "start request IGNORED_NO_DEVICE_ID ctx:" + logContext);
            return Completable.error(new Exception("NO_DEVICE_ID"));
        }
        else if (!isAppSettingEnabled()) {
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART", "start request APP_SETTINGS_DISABLED ctx:" + logContext);
            return Completable.error(new Exception("APP_SETTINGS_DISABLED ctx:" + logContext));
        }
        if (isFMTest(deviceId)) {
            // Read once here, so the deferred start uses the list reference present at call time.
            List<FMBeaconConfigDto> fmBeaconsConfigurationLoc = getBeaconsConfig();
            if (fmBeaconsConfigurationLoc == null || fmBeaconsConfigurationLoc.size() == 0) {
                PCTSDKAnalytics.pctMeterEvent("SRVCSTART", "start request IGNORED_NO_BEACONS_CONFIGURATION ctx:" + logContext);
                return Completable.error(new Exception("NO_BEACONS_CONFIGURATION"));
            }
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART", "start request FM ctx:" + logContext + " ...");
            // Work is scheduled before the start Completable is subscribed, so it stays scheduled
            // even if the start later fails or is never subscribed.
            setupFMWorkManager();
            return Completable.defer(() -> {
                // A BeaconException thrown here reaches the subscriber as an error because defer
                // catches exceptions from its supplier.
                initBeaconManager(deviceId,fmBeaconsConfigurationLoc, FMConst.useFallBack());
                return Completable.complete();
            });
        } else {
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART", "start request METER ctx:" + logContext + " ...");
            setupMeterWorkManager();

            return Completable.defer(() -> {
                initBeaconManager(deviceId,null, false);
                return Completable.complete();
            });
        }
    }

    public final Completable registerFirebaseToken() {

        // Token fetch and server registration both run on the io scheduler; the device id is read
        // from preferences when the token arrives.
        return getToken()
                .flatMapCompletable(deviceIdAndToken -> registerOnServer(deviceIdAndToken));
    }

    private Completable registerOnServer(Pair<Long, String> deviceIdAndToken) {
        // Runs the blocking API call inside the emitter so its exceptions become onError instead
        // of escaping to the caller.
        return Completable.create(subscriber -> {
            try {
                apiManager.registerAnalyticsPushToken(deviceIdAndToken.first, deviceIdAndToken.second ,sdkPreferenceManager.getAuthToken());
                subscriber.onComplete();
            } catch (Exception je) {
                subscriber.onError(je);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    private Single<Pair<Long, String>> getToken() {
        // Bridges the Firebase instance-id task into a Single of (device id, token); an
        // unsuccessful task or a null result becomes an error.
        return Single.<Pair<Long, String>>create(emitter -> {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            // The failure listener below also fires for a failed task, so it uses
                            // tryOnError, which is ignored once this onError has already
                            // terminated the Single.
                            emitter.onError(task.getException());
                        } else {
                            if (task.getResult() != null) {
                                Long deviceId = sdkPreferenceManager.getDeviceId();
                                emitter.onSuccess(new Pair<Long, String>(deviceId, task.getResult().getToken()));
                            } else {
                                emitter.onError(new Throwable("Task getResult is null"));
                            }
                        }
                    })
                    .addOnFailureListener(e -> emitter.tryOnError(e));
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * Registers the device with the server using the stored UUID and the given challenge code; a
     * returned token is saved as the auth token and the response id is emitted. Without a code, or
     * when the server returns null, -1 is emitted.
     */
    private Single<Long> createRequest(String registeredMeterCode) {
        return Single.create(subscriber -> {
            String uuid;
            // A fresh preference manager built on the application context supplies the UUID.
            uuid = new PCTSDKPreferenceManager(getApplicationContext()).getDeviceUUID();
            if (registeredMeterCode != null) {
                PCTSDKAnalytics.pctMeterEvent("DEVREG","challenge:" + registeredMeterCode);
                JSONObject jsonResponse = apiManager.registerAnalyticsDevice(getApplicationContext(), uuid, registeredMeterCode);
                if (jsonResponse != null) {
                    if (jsonResponse.has("token")) {
                        try {
                            sdkPreferenceManager.setAuthToken(jsonResponse.getString("token"));
                        } catch (JSONException e) {
                            PCTSDKAnalytics.pctMeterEvent("DEVREGRESP"," SAVE_TOKEN_ERROR " + e.getMessage());
                            e.printStackTrace();
                            subscriber.onError(e);
                        }
                    } else {
                        PCTSDKAnalytics.pctMeterEvent("DEVREGRESP"," NO_TOKEN" );
                    }
                    // A missing id field throws JSONException here, which Single.create turns into
                    // an error for the subscriber.
                    subscriber.onSuccess(jsonResponse.getLong("id"));
                }
            } else {
                PCTSDKAnalytics.pctMeterEvent("DEVREG"," NO_challenge" );
            }
            subscriber.onSuccess(-1l);
        });
    }

    /**
     * Return BeaconManager instance active status
     *
     * @return true if Beacon Manager has been started, false otherwise
     */
    public final boolean isBeaconServiceRunning() {
        // A manager that exists but has no bound consumer, for example after stopBeaconService
        // unbinds, counts as not running.
        return beaconManager != null && beaconManager.isAnyConsumerBound();
    }

    /****
     * Init Beacon Manager
     *****/
    public final void initBeaconManager(long deviceId, List<FMBeaconConfigDto> fmBeaconsConfigurationLoc, boolean fallbackBle) throws BeaconException {
        // Setup the beacon parser layouts

        boolean isServiceRunning = isBeaconServiceRunning();

        // Start requests before setup or while already bound are only logged; the method returns
        // normally in both cases.
        if (! isSDKInitialized_) {
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART","start request IGNORED_NOT_INITIALIZED");

        }
        else if (isServiceRunning) {
            PCTSDKAnalytics.pctMeterEvent("SRVCSTART","start request IGNORED_ALREADY_RUNNING");
        }
        else {
            beaconManager = BeaconManager.getInstanceForApplication(this);
            if (isFMCountMode_) {
                // A new core manager replaces any earlier one on each start and is loaded with the
                // configuration passed in.
                fmCoreManager = new FMCoreManager(this);
                fmCoreManager.loadConfiguration(fmBeaconsConfigurationLoc,fallbackBle);
                PCTSDKAnalytics.appState("init_FMDETECT useFallback: "+ fallbackBle + " ...");


            } else {

                // REferences to intermittent Beacon
                beaconIntermittent = new Beacon.Builder()
                        .setId1(BEACON_ID_INTERMITTENT)
                        .setId2("0")
                        .setId3("0")
                        .setManufacturer(0x004C)
                        .setTxPower(-59)
                        .setDataFields(new ArrayList<Long>())
                        .build();


                // The steady beacon splits the device id across its second and third identifiers:
                // the remainder modulo 65536 as id2 and the quotient as id3. For 70000, id2 is
                // 4464 and id3 is 1; the meter handler rebuilds 4464 + 65536 × 1 = 70000.
                beaconSteady = new Beacon.Builder()
                        .setId1(BEACON_ID)
                        .setId2(String.valueOf(deviceId % 65536))
                        .setId3(String.valueOf(deviceId / 65536))
                        .setManufacturer(0x004C)
                        .setTxPower(-59)
                        .setDataFields(new ArrayList<Long>())
                        .build();
                PCTSDKAnalytics.appState("init_PCTMETER:" + beaconSteady.getId2() + "-" + beaconSteady.getId3());

                // The same layout is re-added below for ranging, so advertised and scanned beacons
                // share one frame format: a 16-byte first identifier, two 2-byte identifiers and a
                // power byte.
                beaconParser = new BeaconParser()
                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

                // The steady transmitter is left to enableTransmission, which the first
                // resetTransmission run calls if permissions are granted.
                beaconTransmitterSteady = null;
                beaconTransmitterIntermittent = new BeaconTransmitter(getBaseContext(), beaconParser);

                beaconTransmitterIntermittent.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
                beaconTransmitterIntermittent.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

                // Missing BLE or too old an Android version aborts the start with an exception;
                // the two cannot-get-advertiser results still proceed after reporting status 2
                // through onPermissionStatusChanged. Any other result skips advertising but still
                // binds the scanner below.
                int checkTransmissionSupported = BeaconTransmitter.checkTransmissionSupported(getBaseContext());

                if (checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_BLE) {
                    throw new BluetoothBLENotSupported();
                } else if (checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_MIN_SDK) {
                    throw new BluetoothAndroidVersion();
                } else if (checkTransmissionSupported == BeaconTransmitter.SUPPORTED ||
                        checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER ||
                        checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS) {
                    if (checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER ||
                            checkTransmissionSupported == BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS) {
                        /*Advertise is not supported by requirements*/
                        onPermissionStatusChanged(2);
                    }
                    // Starting the intermittent advertisement and posting resetTransmission begins
                    // the permission-check and alarm cycle.
                    beaconTransmitterIntermittent.startAdvertising(beaconIntermittent);
                    mHandler.post(resetTransmission);
                }

            }

            // Add beacon parsers
            beaconManager.getBeaconParsers().clear();
            // Clearing first keeps repeated starts from stacking duplicate parsers.
            beaconManager.getBeaconParsers().add(new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // loggingMode returns ALL unless a subclass overrides it, so library debug output is
            // on by default.
            LoggingMode mode = loggingMode();
            if (mode == LoggingMode.ALL || mode == LoggingMode.BEACON_WATCHER) {
                BeaconManager.setDebug(true);
            } else {
                BeaconManager.setDebug(false);
            }

            Log.d(CTAG, "enableForegroundServiceScanning...");
            // Scanning runs in a foreground service shown with the subclass's notification, under
            // the same id that updatePermanentNotification later reposts.
            beaconManager.enableForegroundServiceScanning(permanentNotificationBuilder().build(), PERMANENT_NOTIFICATION_ID);
            // Scheduled scan jobs are turned off so scanning stays in the foreground service.
            beaconManager.setEnableScheduledScanJobs(false);

            // Background cycles of a 600 ms scan followed by a 500 ms pause.
            beaconManager.setBackgroundBetweenScanPeriod(500);
            beaconManager.setBackgroundScanPeriod(600);

            // Binding is asynchronous; ranging starts only when the library calls
            // onBeaconServiceConnect.
            beaconManager.bind(this);

        }
    }

    public LoggingMode loggingMode() {
        return LoggingMode.ALL;
    }


    /**
     * Runs once per alarm: it reconciles the application status with the current permissions,
     * reports the permission status, re-arms the alarm for the next minute and stops the
     * intermittent advertisement ten seconds later.
     */
    private Runnable resetTransmission = new Runnable() {
        @Override
        public void run() {
            PermissionRequest permissionRequest = new PermissionRequest(getBaseContext());
            int permissionStatus = permissionRequest.checkPermissions();
            // A switch from INACTIVE to ACTIVE is persisted and reported, and only on that switch
            // is permission status 0 passed on.
            if (permissionStatus == 0) { //All the permissions are granted
                if (lastAppStatus == ApplicationStatus.INACTIVE) {
                    sdkPreferenceManager.setApplicationStatus(ApplicationStatus.ACTIVE);
                    lastAppStatus = sdkPreferenceManager.getApplicationStatus();
                    onApplicationStatusUpdated(lastAppStatus);
                    onPermissionStatusChanged(permissionStatus);
                }
                enableTransmission();
            } else { // Some permissions are not granted
                // A non-zero status is reported on every run, while the ACTIVE to INACTIVE switch
                // is persisted and reported once.
                if (lastAppStatus == ApplicationStatus.ACTIVE) {
                    sdkPreferenceManager.setApplicationStatus(ApplicationStatus.INACTIVE);
                    lastAppStatus = sdkPreferenceManager.getApplicationStatus();
                    onApplicationStatusUpdated(lastAppStatus);
                }
                onPermissionStatusChanged(permissionStatus);
            }


            // Re-arming here keeps the cycle going; each alarm reaches AlarmReceiver, which posts
            // this runnable again.
            scheduleNextAlarm();
            // Stop the transmission after the beacon has been advertised.
            mHandler.postDelayed(() -> disableTransmission() ,10000);
        }
    };

    /**
     * Stops only the intermittent advertisement; the steady transmitter keeps running until
     * stopBeaconService.
     */
    private void disableTransmission() {
        Logger.d(TAG, "Transmission stop");
        if (beaconTransmitterIntermittent != null) {
            beaconTransmitterIntermittent.stopAdvertising();
            beaconTransmitterIntermittent = null;
        }
    }

    /**
     * Each transmitter is created only when it is null and its beacon exists, so calls while
     * already advertising change nothing.
     */
    private void enableTransmission() {
        Logger.d(TAG, "Transmission start");
        if (beaconTransmitterIntermittent == null) {
            if (beaconIntermittent != null) {
                beaconTransmitterIntermittent = new BeaconTransmitter(getBaseContext(), beaconParser);
                beaconTransmitterIntermittent.startAdvertising(beaconIntermittent);
            }
        }
        if (beaconTransmitterSteady == null) {
            if (beaconSteady != null) {
                beaconTransmitterSteady = new BeaconTransmitter(getBaseContext(), beaconParser);
                beaconTransmitterSteady.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
                beaconTransmitterSteady.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
                beaconTransmitterSteady.startAdvertising(beaconSteady);
            }
        }
    }

    private String regionInfo(Region region) {
        return region.getUniqueId();
    }

    @Override
    public void didEnterRegion(Region region) {
        Logger.d(TAG, "FXX did enter region. " + regionInfo(region));
    }

    @Override
    public void didExitRegion(Region region) {
        Logger.d(TAG, "I no longer see a beacon. " + regionInfo(region));
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // State 1 is reported as INSIDE; any other value is printed with the region id.
        String stateString = state == 1 ? "INSIDE" : "OUTSIDE (" + state + ")  " + regionInfo(region);
        Logger.d(TAG, "Current region state is: " + stateString);
    }

    /**
     * Buckets the library's estimated distance in metres: up to 0.4 is IMMEDIATE, up to 2 is NEAR,
     * anything larger FAR; 1.5 gives NEAR.
     */
    private Distance evalDistance(Beacon beacon) {
        Distance beaconDistance = Distance.FAR;
        if (beacon.getDistance() <= 0.4) {
            beaconDistance = Distance.IMMEDIATE;
        } else if (beacon.getDistance() <= 2) {
            beaconDistance = Distance.NEAR;
        }
        return beaconDistance;
    }


    @Override
    public final void onBeaconServiceConnect() {
        // Called by the library after bind; removing previous notifiers keeps a rebind from
        // delivering each ranging result twice.
        beaconManager.removeAllRangeNotifiers();

        // FM handling also requires a core manager, which initBeaconManager creates only in FM
        // mode.
        if ((isFMCountMode_ ) && (fmCoreManager != null)){

            RangeNotifier fmRangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    manageFMRangedBeaconsInRegion(beacons,region);
                }
            };
            beaconManager.addRangeNotifier(fmRangeNotifier);
        }
        else {

            RangeNotifier meterRangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    manageMeterRangedBeaconsInRegion(beacons,region);
                }
            };
            beaconManager.addRangeNotifier(meterRangeNotifier);
        }
        try {
            // A ranging error is only logged; the service stays bound but delivers no results.
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
            Logger.e(TAG, "Start ranging beacon in region error", e);
        }
    }

    public final void userSendLocationPermissionChanged(boolean isEnabled) {
        // Read by the meter handler before it looks up a last known location.
        sdkPreferenceManager.setUserLocationPermission(isEnabled);
    }

    /**
     * Reposting under PERMANENT_NOTIFICATION_ID replaces the notification of the foreground
     * scanning service.
     */
    public final void updatePermanentNotification(Notification.Builder notification) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(PERMANENT_NOTIFICATION_ID, notification.build());
        }
    }

    /**
     * Stop Beacon service method
     */
    public final Completable stopBeaconService(String reason) {
        // Stop Scanning and Stop Service
        boolean beaconEnabled = isBeaconServiceRunning();
        // The log line and the SRVCSTOP event happen at call time; the stop itself waits for
        // subscription.
        Log.d("PCTAPPSDK" ,"stppBeaconService ctx:" + reason);

        PCTSDKAnalytics.pctMeterEvent("SRVCSTOP","stop request ctx:" + reason + " srvcRunning:" + beaconEnabled + " ...");

        // On subscription it stops both transmitters, cancels the pending alarm so the advertise
        // cycle ends, then stops ranging and unbinds.
        return Completable.create(emitter -> {
            Log.d("PCTAPPSDK", "stppBeaconService ctx:" + reason + " stop and disable...");
            if (beaconTransmitterSteady != null) {
                beaconTransmitterSteady.stopAdvertising();
                beaconTransmitterSteady = null;
            }
            disableTransmission();
            cancelNextAlarm();

            // Any failure here, including a manager that was never created, is logged and
            // completion is still signalled, so updateMMId proceeds.
            try {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                beaconManager.unbind(this);
            } catch (Exception e) {
                Logger.e(TAG, "Start ranging beacon in region error", e);

            }

            PCTSDKAnalytics.pctMeterEvent("SRVCST","stop request ctx:" + reason + " completed!");
            emitter.onComplete();
        });
    }

    /**
     * Cancels by the stored PendingIntent; before any alarm has been scheduled there is nothing to
     * cancel.
     */
    private void cancelNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && nextAlarmPendingIntent != null) {
            alarmManager.cancel(nextAlarmPendingIntent);
        }
    }

    private void scheduleNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        Intent alarmIntent = new Intent(getBaseContext(), PCTMeterApplicationSDK.AlarmReceiver.class);
        // The same request code and intent are used on each call, so the new PendingIntent matches
        // the previous one and the exact alarm is replaced rather than added.
        nextAlarmPendingIntent = PendingIntent.getBroadcast(getBaseContext(), ALARM_MANAGER_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        long nextVerificationTimestamp = getNextVerificationTimestamp();

        // From Android M on, setExactAndAllowWhileIdle lets the alarm fire during Doze idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextVerificationTimestamp, nextAlarmPendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextVerificationTimestamp, nextAlarmPendingIntent);
        }
    }

    public void onNewToken(String token) {
        // Skipped on first launch; otherwise the new token is registered together with the stored
        // device id.
        if (!sdkPreferenceManager.isFirstTimeLaunch()) {
            Long deviceId = sdkPreferenceManager.getDeviceId();
            Disposable disposable = registerOnServer(new Pair<>(deviceId, token))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            () -> Logger.d(TAG, "Firebase token updated"),
                            e -> Logger.e(TAG, "Firebase token update error", e));

            // Tracked so onLowMemory can dispose pending registrations.
            compositeDisposable.add(disposable);
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {

        public AlarmReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Posts rather than runs the cycle, so it executes on the handler's thread.
            instance.mHandler.post(instance.resetTransmission);
        }
    }

    /**
     * Start of the next minute in local time: 14:37:42 gives 14:38:00, 14:59 gives 15:00:00, and
     * 23:59 gives 00:00:00 on the following day, with Calendar rolling month and year as needed.
     */
    private long getNextVerificationTimestamp() {
        Calendar currentTime = Calendar.getInstance();
        int minute = currentTime.get(Calendar.MINUTE);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);

        if (minute == 59) {
            if (hour == 23) {
                hour = 0;
                currentTime.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                hour = hour + 1;
            }
            minute = 0;
        } else {
            minute = minute + 1;
        }

        currentTime.set(Calendar.HOUR_OF_DAY, hour);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);

        return currentTime.getTimeInMillis();
    }

    private void setupFMWorkManager() {
        // 15*60*1000 = 900000 ms, fifteen minutes, the shortest period WorkManager accepts for
        // periodic work.
        setupFMWorkManager( 15*60*1000l, false);
    }

    public final void setupFMWorkManager(long periodMSec, boolean forceSetup) {

        Log.d(CTAG, " setupFMWorkManager intervalMSec:" + periodMSec + "  shouldReplace:" + forceSetup);
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

        // Uploads need a connected network; the unique name keeps one schedule, which KEEP leaves
        // untouched on later calls and REPLACE, chosen by forceSetup, reschedules with the new
        // period.
        PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest.Builder(FMSyncTrackheraWorkManager.class, periodMSec, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        // Schedule the periodic upload
        WorkManager.getInstance(getBaseContext()).enqueueUniquePeriodicWork("FMSyncTrackheraWorkManager",
                (forceSetup) ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);

    }

    private void setupMeterWorkManager() {
        setupMeterWorkManager( 15*60*1000l, false);
    }

    /**
     * Same scheduling as setupFMWorkManager but under its own unique name, so meter and FM sync
     * are scheduled independently.
     */
    public final void setupMeterWorkManager(long periodMSec,boolean forceSetup) {
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

                PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest.Builder(MeterSyncTrackheraWorkManager.class, periodMSec, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints)
                        .build();
        // Schedule the periodic upload
        WorkManager.getInstance(getBaseContext()).enqueueUniquePeriodicWork("MeterSyncTrackheraWorkManager",
                (forceSetup)? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);

    }
    /**
     * Override for setting different logging mode
     */
    @NonNull
    @Override
    public final androidx.work.Configuration getWorkManagerConfiguration() {
        // WorkManager reads this configuration from the Application as its Configuration.Provider;
        // worker logging is at DEBUG level.
        return new androidx.work.Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .build();

    }

    /**
     * To be overridden when application status updates
     *
     * @param newApplicationStatus
     */
    public abstract void onApplicationStatusUpdated(ApplicationStatus newApplicationStatus);

    /**
     * To be overridden when app settings enabled/disabled
     */
    public abstract boolean isAppSettingEnabled();

    /**
     * Supplies the notification for the foreground scanning service on each start that passes
     * initBeaconManager's checks.
     */
    public abstract Notification.Builder permanentNotificationBuilder();

    /**
     * To be overridden when permission status changes
     *
     * @param permissionStatus
     */
    public abstract void onPermissionStatusChanged(int permissionStatus);

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // clear disposes the token subscriptions while leaving the container usable for later
        // ones.
        compositeDisposable.clear();
    }

    public final long getDeviceID() {

        return sdkPreferenceManager.getDeviceId();
    }

    public abstract boolean loadCSVRowsWithCSVString(String csvString);
    public abstract boolean loadCSVRowsWithAssetFileName(String cssResourceFileName);
    /**
     * Hook called by updateMMId after the new id is stored and before setup; empty by default.
     */
    public void onMMIdChanged(long mmid, long oldId) {

    }

    /**
     * Turns one ranging result into BeaconDto rows: own-UUID beacons yield the rebuilt device id,
     * external-UUID beacons yield their third identifier unless they are this device or a listed
     * group, and other UUIDs are dropped. Rows are stored and pushed on a background task.
     */
    public void manageMeterRangedBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        final List<BeaconDto> beaconDtos = new ArrayList<BeaconDto>();
        int beaconUpdated = 0;

        // Shared for the whole batch: a location is looked up while both are zero, so one fix
        // serves every later beacon, and a null location lets the next beacon try again.
        double latitude = 0;
        double longitude = 0;
        for (Beacon beacon : beacons) {
            if (beacon.getId1().toString().equals(BEACON_ID)) {
                // Inverse of the split in initBeaconManager: id2 4464 and id3 1 give 70000.
                long id = beacon.getId2().toInt() + 65536L * beacon.getId3().toInt();
                Distance distance = evalDistance(beacon);
                double minDistance = sdkPreferenceManager.getDistanceFilter();
                // A negative distance filter disables filtering; otherwise only beacons no farther
                // than the filter are kept, so a filter of 1.0 keeps 0.8 m and drops 1.2 m.
                if (minDistance < 0 || beacon.getDistance() <= minDistance) {
                    //This coordinate is captured only one if it is not zero
                    if (sdkPreferenceManager.getUserLocationPermission() && (latitude == 0) && (longitude == 0)) {
                        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                        // The passive provider returns a cached fix without requesting updates,
                        // and is queried only when a location permission is granted.
                        if (locationManager != null && (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            latitude = location == null ? 0 : location.getLatitude();
                            longitude = location == null ? 0 : location.getLongitude();
                        }
                    }
                    BeaconDto beaconDto = new BeaconDto(id, beacon.getRssi(), distance, beacon.getDistance(), latitude, longitude);
                    beaconUpdated++;
                    beaconDtos.add(beaconDto);
                }

            }
            else if (beacon.getId1().toString().equals(BEACON_ID_EXTERNAL)) {
                // Beacons advertising this device's own id are dropped before the group check.
                if (userDevices.contains(beacon.getId3().toInt())) {
                    Logger.e(TAG, "PCTMETER_EXT IGNORE USER group:" + beacon.getId2().toString() + " deviceId:" + beacon.getId3().toString());
                }
                else if (externalMajors.contains(beacon.getId2().toInt())) {
                    Logger.e(TAG, "PCTMETER_EXT IGNORE GROUP group:" + beacon.getId2().toString() + " deviceId:" + beacon.getId3().toString());
                }
                else {
                    // External beacons are identified by their third identifier alone, without the
                    // id2 part used for own-UUID beacons.
                    long id = beacon.getId3().toInt();
                    Distance distance = evalDistance(beacon);
                    double minDistance = sdkPreferenceManager.getDistanceFilter();
                    if (minDistance < 0 || beacon.getDistance() <= minDistance) {
                        //This coordinate is captured only one if it is not zero
                        if (sdkPreferenceManager.getUserLocationPermission() && (latitude == 0) && (longitude == 0)) {
                            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            if (locationManager != null && (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                latitude = location == null ? 0 : location.getLatitude();
                                longitude = location == null ? 0 : location.getLongitude();
                            }
                        }
                        BeaconDto beaconDto = new BeaconDto(id, beacon.getRssi(), distance, beacon.getDistance(), latitude, longitude);
                        beaconUpdated++;
                        beaconDtos.add(beaconDto);

                    }
                }
            }
        }

        // Stats count only batches that produced at least one row.
        if (beaconUpdated > 0) {
            runtimeStats_.updateDetected();
        }

        // Storage and push run off the ranging callback via a bolts background task; empty batches
        // skip both.
        bolts.Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (beaconDtos.size() > 0) {
                    storageManager.insertBeacon(beaconDtos);
                    MeterSyncTrackheraWorkManager.synchPush(getApplicationContext(),runtimeStats_);

                }
                return null;
            }
        });
    }

    /**
     * Feeds each beacon with the FM UUID into the core manager under one detection time; area
     * evaluation runs only when some upsert returns true, with a cutoff beaconAreaKeepSecondLimit
     * seconds back, so a limit of 30 at time T gives T − 30000 ms.
     */
    public void manageFMRangedBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        int beaconUpdated = 0;

        long detTS = new Date().getTime();
        long cutoffTS = detTS - FMConst.beaconAreaKeepSecondLimit() * 1000;

        for (Beacon beacon : beacons) {
            if (beacon.getId1().toString().equals(FMDIST_TRAKHERA_BEACON_UUID)) {
                if (fmCoreManager.upsert(beacon, detTS))
                    beaconUpdated++;
            }
        }

        if (beaconUpdated > 0) {
            runtimeStats_.updateDetected();
            fmCoreManager.evalUserArea(detTS,cutoffTS);
        }

            // Send FM Recognition
        bolts.Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                long lastPushTS = fmCoreManager.lastPushTS();
                // The push runs only when detection changed since the last push and
                // syncDataInProgressBegin returns true; the finally block pairs the end call with
                // that begin even if the push throws.
                if (fmCoreManager.isDetectionUpdated(lastPushTS) && fmCoreManager.syncDataInProgressBegin()) {
                    try {
                        FMSyncTrackheraWorkManager.synchPush(getApplicationContext(), runtimeStats_, fmCoreManager);
                    } finally {
                        fmCoreManager.syncDataInProgressEnd();
                    }
                }
                return null;
            }
        });
        }

    /**
     * Only the single id FM_TEST_ID selects FM mode.
     */
    public boolean isFMTest(long deviceID) {
        return ( deviceID == FM_TEST_ID);
    }


}
