/*
 * Declares the Java side of a native library. A static initializer loads the library, and every
 * operation is a static native method. The nested interfaces are the callback and result types
 * handed to those methods: listeners for the start calls, and output objects for the route,
 * position and building queries. No instance state is kept here; the only fields are compile-time
 * constants. Reading those constants does not initialise the class, so the library is loaded when
 * the class is first initialised, for example by the first native call.
 */
package com.selrolix;

class SelroLixCore {

	// ======================= Global constants ================================
	static final byte MODE_RUNNING = 0;
	static final byte MODE_UPDATE_ATTITUDE = 1;
	/**
	 * 255 is above Byte.MAX_VALUE, so this constant is an int; storing it in a Java byte would
	 * wrap it to -1.
	 */
	static final int ANY_FLOOR = 255;

	// ==================== Static initialization ==============================
	static {
		// Runs once, when the class is initialised and before any native method here can execute.
		// If the library cannot be found, UnsatisfiedLinkError is thrown, and later uses of the
		// class fail with NoClassDefFoundError.
		System.loadLibrary("SelroLixCore");
	}

	/**
	 * Each start method takes the callback object for its session, while the matching stop methods
	 * take no arguments.
	 */
	static native void jniSetCoreListener(CoreListener listener);
	static native void jniStartIndoorLocalization(IndoorListener listener, int mode);
	static native void jniStopIndoorLocalization();
	static native void jniStartOutdoorLocalization(OutdoorListener listener);
	static native void jniStopOutdoorLocalization();
	static native void jniStartUniversalLocalization(UniversalListener listener);
	static native void jniStopUniversalLocalization();
	static native void jniStartCrowdsourcing(CrwsrcListener listener, String pathToVisual);
	static native void jniStopCrowdsourcing();
	static native void jniSetMap(String mapName);

	/**
	 * Passed as the first argument of jniLoadBuilding.
	 */
	@SuppressWarnings("WeakerAccess")
	interface BuildingLoader { void loadBuilding(String buildingCode, String address, String country, int minZoom, int maxZoom); void loadFloor(String buildingCode, String floorCode, int floorId, float width, float height, double[] georeference); }
	@SuppressWarnings({"WeakerAccess", "unused"})
	interface CoreListener { void onRegisterEmitter(int type, String mac, int status); void onUnregisterEmitter(int type, String mac); void onSensorError(int type); }
	/**
	 * RouteResult is the output argument of jniFindRoute, jniFindRoutes, jniFindUniversalRoute,
	 * jniGetGuidanceRoute and jniRequestTilesForUniversalRouting. All five are declared void, and
	 * so are the methods here.
	 */
	@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
	interface RouteResult {
		void addRouteNode(int floor_id_pairs, float ratios, float x0, float y0, double lat0, double lon0);
		void addRoute(int index, float totalLength);
		void addInvalidPoint(int status);
		void onTileRequest(int x, int y, int z);
	}
	/**
	 * Passed to jniComputeIndoorPositions, which also returns a boolean of its own.
	 */
	@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
	interface IndoorResult { void addPosition(int timestamp, float x, float y, double latitude, double longitude); void addAttitude(int timestamp, float s, float sx, float sy, float sz); }
	@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
	interface IndoorListener { void onReady(); void onPosition(int floorId, float x, float y, double latitude, double longitude, byte err, float intError, int timestamp); void onDirection(int distance, int leftRight, float turnAngle, float turnAmount, float overlappedPercent, float overlappedDistance, float angleToDest, float coverage); void onFloorChange(int floorId); }
	@SuppressWarnings({"WeakerAccess", "unused"})
	interface OutdoorListener { void onReady(); void onPosition(int timestamp, double latitude, double longitude, byte status, float horizontalAccuracy, int numSatellites); void onMessage(int messageType, int code, String message); void onTileRequest(int x, int y, int z); }
	@SuppressWarnings({"WeakerAccess", "unused"})
	interface UniversalListener { void onReady(); void onPosition(int floorId, double latitude, double longitude, float precision, int numSatellites, float phi, int timestamp); void onTileRequest(int x, int y, int z); void onMapRequest(String address); void onBuildingChange(String openMapsAddress); void onFloorChange(int floor); }
	/**
	 * Passed to jniStartCrowdsourcing together with a path string.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"}) interface CrwsrcListener { void onFileReady(String fileName); }

	static native void jniInit(Object context, String address);
	static native void jniRequestTilesForUniversalRouting(RouteResult output, double left, double top, double right, double bottom);
	static native void jniAddTileForUniversalRouting(String fileName, int x, int y, int z);
	static native void jniAddTileFile(String fileName, int x, int y, int z);
	static native void jniAddMapForUniversalRouting(String fileName, String address);
	static native void jniAddMapFile(String fileName, String address);

	static native boolean jniSetDestination(int ratios, float x, float y, byte[] referenceKey);
	static native void jniGetGuidanceRoute(RouteResult output);
	static native boolean jniComputeIndoorPositions(IndoorResult output);
	static native void jniSwitchFloor(int floorID);
	static native int jniCheckActivation();
	static native int jniSetActivationKey(byte[] key);
	static native void jniSetConfigParameter(int key, String value);
	static native void jniFindUniversalRoute(RouteResult output, String buildingA, int floorIdA, double latitudeA, double longitudeA, String buildingB, int floorIdB, double latitudeB, double longitudeB, byte[] referenceKey);
	static native void jniFindRoute(RouteResult output, String address, int floorIdA, float x0,  float y0, int floorNumberB, float xx, float yy, byte[] referenceKey);
	static native void jniFindRoutes(RouteResult output, String address, int floorIdA, float x0,  float y0, int[] floorNumbersB, float[] xx, float[]yy, byte[] referenceKey);
	static native float jniReadAttitude(float[] data, float[] magnDeclinationAndDeviation);
	static native float jniReadDirectionOfTravel(float[] data);

	static native void jniReloadConfiguration();
	static native void jniUpdateGuidance();
	static native void jniCancelDestination();
	/**
	 * Quaternion components are declared in the order q2, q1, q0, q3, so callers must pass them in
	 * that order, not q0 to q3.
	 */
	static native void jniWriteAttitude(int timestamp, int state, float q2, float q1, float q0, float q3);
	static native void jniWritePose(int timestamp, int state, float[] data);
	static native void jniWriteInertialSensorData(int type, int timestamp, float dat1, float dat2, float dat3);
	static native void jniWriteEnvironmentalSensorData(int type, int timestamp, float data);
	static native void jniWriteVirtualSensorData(int type, int timestamp, int data);
	static native void jniWriteRadioSensorData(int type, int timestamp, byte[] data);

	static native void jniWriteLocation(int timestamp, int locProvider, double latitude, double longitude, float altitude, float horizontal, float vertical, float speed);
	static native void jniWriteNMEA(int timestamp, String data);
	static native void jniWritePosition(int timestamp, int confidence, float east, float north, float antiliveornummeter);

	static native int jniGetBuildNumber();
	/**
	 * Parameters are addressed by short keys. jniSetParameter reports its outcome as a boolean,
	 * and jniGetParameter returns the value as an int.
	 */
	static native boolean jniSetParameter(short parameter, int value);
	static native int jniGetConfigurationVersion();
	static native int jniGetTileVersion(String address);
	static native int jniGetParameter(short parameter);
	static native byte[] jniGetRequestKey();
	static native String jniGetBuildName();
	static native void jniResetMessage(int type);
	static native void jniDispose();

	static native boolean jniComputeCalibration(int sensorType, double lat, double lon, byte[] url);
	static native int jniCheckCalibration();

	static native void jniLoadBuilding(BuildingLoader universe, String address);

	/**
	 * Declared as a short to match the parameter-id type of jniGetParameter and jniSetParameter.
	 */
	static final short PARAM_GET_MAP_SEARCH_RAY = 3;
}
