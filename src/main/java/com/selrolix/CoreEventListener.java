package com.selrolix;

final class CoreEventListener implements SelroLixCore.CoreListener {
	@Override
	public final void onRegisterEmitter(int type, String id, int rssi) {
		SelrolixSdk.storeParameter(type, id, rssi);
	}

	@Override
	public final void onSensorError(int status) {
		SelroLixError error;
		switch (status) {
		case 11:
			error = new SelroLixError(SelroLixError.MISSING_BEACONS);
			break;
		default:
			error = new SelroLixError(SelroLixError.SENSORS_HARDWARE_FAILURE);
			break;
		}
		SelroLix.getIndoorLocalizer().defaultListener.onLocationError(error);
		if (status != 11) {
			SelroLix.getOutdoorLocalizer().forwarder.onLocationError(error);
		}
		SelroLix.getSeamlessLocalizer().indoorListener.onLocationError(error);
		if (status != 11) {
			SelroLix.getSeamlessLocalizer().outdoorListener.onLocationError(error);
		}
		SelroLix.getUniversalLocalizer().listener.onLocationError(error);
	}

	@Override
	public final void onUnregisterEmitter(int type, String id) {
		SelrolixSdk.removeParameter(type, id);
	}
}
