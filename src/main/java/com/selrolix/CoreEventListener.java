package com.selrolix;

final class CoreEventListener implements SelroLixCore.CoreListener {
	@Override
	public final void onRegisterEmitter(int type, String id, int rssi) {
		sck.storeParameter(type, id, rssi);
	}

	@Override
	public final void onSensorError(int status) {
		SelroLixError error;
		switch (status) {
		case 11:
			error = new SelroLixError(23);
			break;
		default:
			error = new SelroLixError(14);
			break;
		}
		SelroLix.getIndoorLocalizer().locationListener.onLocationError(error);
		if (status != 11) {
			SelroLix.getOutdoorLocalizer().locationListener.onLocationError(error);
		}
		SelroLix.getSeamlessLocalizer().indoorListener.onLocationError(error);
		if (status != 11) {
			SelroLix.getSeamlessLocalizer().outdoorListener.onLocationError(error);
		}
		SelroLix.getUniversalLocalizer().locationListener.onLocationError(error);
	}

	@Override
	public final void onUnregisterEmitter(int type, String id) {
		sck.removeParameter(type, id);
	}
}
