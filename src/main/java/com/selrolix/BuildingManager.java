/*
 * Fetches buildings, floors and features over the SDK session's connection and passes the results
 * to app callbacks. Each network request is enqueued on SelrolixSdk.session. When the queue calls
 * back with a key, the code checks the key, writes an opcode byte, the session's request ID and
 * the arguments, then calls sendRequest to get a new key and checks that too. It then reads the
 * reply with readBuilding, readFloor or readBuildingList. Nearest-building lookups go through the
 * Events listener: requestNearestBuildings records the pending callback, and the first location,
 * whether already known or reported later, sends the query.
 */
package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BuildingManager {
	
	private Context context;
	/**
	 * A single listener instance, so the same object that is added to SelrolixSdk.storage can
	 * later be removed from it.
	 */
	protected Events events = new Events();
	
	/**
	 * userBuildingsCallback, when set, is used in place of the app callback for user and nearest
	 * lists, and it also receives provider-disabled errors. pendingCallback holds the app callback
	 * of the latest nearest or user request.
	 */
	protected BuildingListCallback userBuildingsCallback, pendingCallback;
	/**
	 * True from requestNearestBuildings until the first location is handled or the request is
	 * cancelled; it is read and written under this object's lock.
	 */
	protected boolean nearestPending;
	
	protected BuildingManager(Context context) {
		this.context = context;
	}
	
	public interface BuildingListCallback {
		public void onBuildingListReceived(Collection<Building> list);
		public void onError(SelroLixError error);
	}
	public interface BuildingCallback {
		public void onBuildingReceived(Building result);
		public void onError(SelroLixError error);
	}
	public interface FloorCallback {
		public void onFloorReceived(Floor result);
		public void onError(SelroLixError error);
	}
	public interface FeatureCallback {
		public void onFeatureReceived(String building, String floor, Feature result);
		public void onError(SelroLixError error);
	}
	
	/**
	 * Reads a floor in fixed order: a 64-bit ID shown as hex, a type byte, a level byte, a UTF
	 * name, width and height floats, then six ints each divided by 10,000,000, so 123456789
	 * becomes 12.3456789. The order must match the sender's encoding, or every later field is
	 * misread.
	 */
	protected static Floor readFloor(DataInputStream is) throws Exception {
		Floor floor = new Floor();
		floor.setFloorId(SelrolixSdk.toHex16(is.readLong()));
		floor.setType(is.readByte());
		floor.setLevel(is.readByte());
		floor.setFloorName(is.readUTF());
		floor.setWidth(is.readFloat());
		floor.setHeight(is.readFloat());
		double[] coord = new double[6];
		for (int i=0; i<6; ++i)
			coord[i] = (double) is.readInt()/10000000;
		floor.setCoordinates(coord);
		return floor;
	}

	
	/**
	 * Reads an int count and that many buildings, then passes the list to the callback; a count of
	 * zero or below gives an empty list. Any failure, including a bad key from checkKey, is
	 * instead reported as the session's error for that key.
	 */
	protected final void readBuildingList(int key, final BuildingListCallback callback) {
		try {
			SelrolixSdk.checkKey(key);
			DataInputStream is = SelrolixSdk.session.connection.getInput();
			int count = is.readInt();
	        ArrayList<Building> buildings = new ArrayList<Building>();
			for (int i=0; i<count; ++i)
		        buildings.add(readBuilding(SelrolixSdk.session.connection.getInput()));
			callback.onBuildingListReceived(buildings);
		} catch (Exception e) {
			callback.onError(SelrolixSdk.session.getError(key));
		}
	}
	// hands the results on to the app's callback on the main thread, as every other request does
	private static BuildingListCallback onMainThread(final BuildingListCallback callback) {
		return new BuildingListCallback() {
			public void onBuildingListReceived(final Collection<Building> list) {
				SelrolixSdk.runOnMainThread(new Runnable() { public void run() { callback.onBuildingListReceived(list); } });
			}
			public void onError(final SelroLixError error) {
				SelrolixSdk.runOnMainThread(new Runnable() { public void run() { callback.onError(error); } });
			}
		};
	}
	/**
	 * Reads ID, type, name and version, then the floor count. A negative count raises IOException
	 * rather than producing an empty array, and each floor that follows uses readFloor's layout.
	 */
	protected final Building readBuilding(DataInputStream is) throws Exception {
		Building building = new Building();
        building.id = SelrolixSdk.toHex16(is.readLong());
        building.type = is.readByte();
        building.name = is.readUTF();
        building.version = is.readInt();
        int floorCount = is.readInt();
        if (floorCount < 0)
        	throw new IOException("Invalid floor count: " + floorCount);
        ArrayList<Floor> floors = new ArrayList<Floor>();
        for (int i=0; i<floorCount; ++i)
        	floors.add(readFloor(is));
        building.floors = floors.toArray(new Floor[floors.size()]);
		return building;
	}
	
	/**
	 * Shared by the building and floor lookups: the reply decides which type arrives, and each
	 * caller checks the type it gets.
	 */
	private void sendIdRequest(final String id, final RequestQueue.RequestCallback callback) {
		SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
			public final void onResult(int key, Object result) {
				try {
					// Validation runs inside the queue callback, so a malformed ID is reported
					// through the callback with INVALID_KEY rather than thrown to the caller.
					SelrolixSdk.validateHexKey(id);
					SelrolixSdk.checkKey(key);
					DataOutputStream os = SelrolixSdk.session.connection.getOutput();
					DataInputStream is = SelrolixSdk.session.connection.getInput();
					os.writeByte(131);
					os.writeInt(SelrolixSdk.session.getRequestId());
					// Parses the hex ID as a BigInteger so that IDs with the top bit set still
					// fit; longValue keeps the low 64 bits, so ffffffffffffffff becomes -1.
					os.writeLong(new BigInteger(id, 16).longValue());
					// sendRequest returns a fresh key for the reply, which is checked before the
					// reply is read.
					key = SelrolixSdk.session.sendRequest(131, SelrolixSdk.session.getRequestId());
					SelrolixSdk.checkKey(key);
					// the reply tells whether the ID belongs to a building or a floor
					switch (is.readByte()) {
					case 1:
						callback.onResult(key, readBuilding(is));
						break;
					case 2:
						callback.onResult(key, readFloor(is));
						break;
					}
				} catch (WrongFormatException e) {
					callback.onResult(SelroLixError.INVALID_KEY, null);
				} catch (Exception e) {
					// Other failures pass the latest key and a null result, which the callers turn
					// into the session's error.
					callback.onResult(key, null);
				}
			}
		});
	}
	
	/**
	 * The listener is removed only while a nearest lookup is pending, but the stored callback is
	 * dropped in either case.
	 */
	public synchronized void cancelNearestBuildingsRequest() {
		if (nearestPending) {
			SelrolixSdk.storage.removeLocationListener(events);
			nearestPending = false;
		}
		pendingCallback = null;
	}
	
	public void cancelRequests() {
		// Locks on the SDK class; a failed disconnect is ignored so that the session is still
		// reset.
		synchronized (SelrolixSdk.class) {
			if (SelrolixSdk.session.isConnected()) {
				try {
					SelrolixSdk.session.connection.disconnect();
				} catch (Exception e) {}
				SelrolixSdk.session.reset();
			}
		}
	}
	
	/**
	 * Coordinates are checked before the null-callback return, so bad input is caught even when no
	 * callback is given.
	 */
	public void requestBoundBuildings(final double lat1, final double lng1, final double lat2, final double lng2, final BuildingListCallback callback) {
		SelrolixSdk.checkCoordinates(lat1, lng1);
		SelrolixSdk.checkCoordinates(lat2, lng2);
		if (callback == null) return;
		SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
			public final void onResult(int key, Object result) {
				try {
					SelrolixSdk.checkKey(key);
					DataOutputStream os = SelrolixSdk.session.connection.getOutput();
					os.writeByte(136);
					os.writeInt(SelrolixSdk.session.getRequestId());
					os.writeShort(0);
					os.writeShort(2);
					// Degrees are sent as ints scaled by 10,000,000 and truncated toward zero, so
					// 45.12345678 becomes 451234567. 180 degrees gives 1,800,000,000, which is
					// within int range.
					os.writeInt((int) (lat1*10000000));
					os.writeInt((int) (lng1*10000000));
					os.writeInt((int) (lat2*10000000));
					os.writeInt((int) (lng2*10000000));
					key = SelrolixSdk.session.sendRequest(136, SelrolixSdk.session.getRequestId());
					readBuildingList(key, onMainThread(callback));
				} catch (Exception e) {
					// Failures before the list is read, such as a bad key or a write error, land
					// here; readBuildingList reports its own failures.
					onMainThread(callback).onError(SelrolixSdk.session.getError(key));
				}
			}
		});
	}
	
	public void requestBuildingByID(String id, final BuildingCallback callback) {
		if (callback == null) return;
		sendIdRequest(id, new RequestQueue.RequestCallback() {
			public final void onResult(final int key, final Object result) {
				SelrolixSdk.runOnMainThread(new Runnable() {
					public final void run() {
						// Only key 85 counts as success. Any other key, including INVALID_KEY from
						// a malformed ID, is mapped to the session's error, and a floor reply
						// gives OBJECT_TYPE_ERROR.
						if (key != 85)
							callback.onError(SelrolixSdk.session.getError(key));
						else if (Building.class.isInstance(result))
							callback.onBuildingReceived((Building) result);
						else callback.onError(new SelroLixError(SelroLixError.OBJECT_TYPE_ERROR));
					}
				});
			}
		});
	}

	/**
	 * Always answers with an empty list on the main thread, without touching the session.
	 */
	public void requestCachedBuildings(final BuildingListCallback callback) {
		if (callback == null) return;
		SelrolixSdk.runOnMainThread(new Runnable() {
			public final void run() {
				callback.onBuildingListReceived(Collections.<Building>emptyList());
			}
		});
	}
	
	public void requestFeatureByTag(String tag, final FeatureCallback callback) {
		if ((callback == null) || (tag == null))
			return;
		SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
			public final void onResult(int key, Object result) {
				try {
					SelrolixSdk.checkKey(key);
					DataOutputStream os = SelrolixSdk.session.connection.getOutput();
					DataInputStream is = SelrolixSdk.session.connection.getInput();
					os.writeByte(166);
					os.writeInt(SelrolixSdk.session.getRequestId());
					// The SDK language is sent ahead of the tag.
					os.writeUTF(SelrolixSdk.language);
					os.writeUTF(tag);
					key = SelrolixSdk.session.sendRequest(166, SelrolixSdk.session.getRequestId());
					SelrolixSdk.checkKey(key);
					// The reply holds the building ID and the floor ID as 64-bit values, followed
					// by the feature that Floor.readFeature reads.
					final String building_id = SelrolixSdk.toHex16(is.readLong());
					final String floor_id = SelrolixSdk.toHex16(is.readLong());
					final Feature feature = Floor.readFeature();
					SelrolixSdk.runOnMainThread(new Runnable() {
						public final void run() {
							callback.onFeatureReceived(building_id, floor_id, feature);
						}
					});
				} catch (final Exception e) {
					// key was reassigned above, so it is copied into a final local that the
					// anonymous Runnable can capture.
					final int errorKey = key;
					SelrolixSdk.runOnMainThread(new Runnable() {
						public final void run() {
							callback.onError(SelrolixSdk.session.getError(errorKey));
						}
					});
				}
			}
		});
	}
	
	public void requestFloorByID(String id, final FloorCallback callback) {
		if (callback == null) return;
		sendIdRequest(id, new RequestQueue.RequestCallback() {
			public final void onResult(final int key, final Object result) {
				SelrolixSdk.runOnMainThread(new Runnable() {
					public final void run() {
						// Works like requestBuildingByID, except that here a building reply yields
						// OBJECT_TYPE_ERROR.
						if (key != 85)
							callback.onError(SelrolixSdk.session.getError(key));
						else if (Floor.class.isInstance(result))
							callback.onFloorReceived((Floor) result);
						else callback.onError(new SelroLixError(SelroLixError.OBJECT_TYPE_ERROR));
					}
				});
			}
		});
	}
	
	public void requestNearestBuildings(BuildingListCallback callback) {
		// The flag and the callback are set under the same lock that Events.onLocationChanged
		// takes, so the location handler sees both.
		synchronized (this) {
			if (callback == null) return;
			pendingCallback = callback;
			nearestPending = true;
		}
		// A known last location is handled at once; otherwise the listener waits for the first
		// update.
		Location location = SelrolixSdk.storage.getLastLocation();
		if (location != null)
			events.onLocationChanged(location);
		else SelrolixSdk.storage.addLocationListener(events);
	}
	
	/**
	 * Reports completion on the main thread without sending any request; the building IDs are not
	 * read.
	 */
	public void requestSaveOnCache(Collection<String> buildings, final ProgressCallback callback) {
		if (callback != null) {
			SelrolixSdk.runOnMainThread(new Runnable() {
				public final void run() {
					callback.onCompleted();
				}
			});

		}
	}
	
	public void requestTranslateForeignID(final String id, final Building.ResourceCallback callback) {
		if (callback == null) return;
		SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
			public final void onResult(int key, Object result) {
				try {
					SelrolixSdk.checkKey(key);
					DataOutputStream os = SelrolixSdk.session.connection.getOutput();
					DataInputStream is = SelrolixSdk.session.connection.getInput();
					os.writeByte(174);
					os.writeInt(SelrolixSdk.session.getRequestId());
					os.writeUTF(id);
					// Sends the ID as UTF and reads back one 64-bit value, shown as hex.
					key = SelrolixSdk.session.sendRequest(174, SelrolixSdk.session.getRequestId());
					SelrolixSdk.checkKey(key);
					final String translatedId = SelrolixSdk.toHex16(is.readLong());
					SelrolixSdk.runOnMainThread(new Runnable() {
						public final void run() {
							callback.onSuccess(translatedId);
						}
					});
				} catch (final Exception e) {
					final int errorKey = key;
					SelrolixSdk.runOnMainThread(new Runnable() {
						public final void run() {
							callback.onError(SelrolixSdk.session.getError(errorKey));
						}
					});
				}
			}
		});
	}

	public void requestUserBuildings(BuildingListCallback callback) {
		// Stops any nearest lookup first, which also clears pendingCallback before it is replaced.
		cancelNearestBuildingsRequest();

		synchronized (this) {
			if (callback == null) return;
			pendingCallback = callback;
		}
		
		// A set userBuildingsCallback is used as is, without the main-thread wrapper.
		final BuildingListCallback userCallback = userBuildingsCallback != null ? userBuildingsCallback : onMainThread(callback);
		if (userCallback != null) {
			SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
				public final void onResult(int key, Object result) {
					try {
						SelrolixSdk.checkKey(key);
						DataOutputStream os = SelrolixSdk.session.connection.getOutput();
						os.writeByte(135);
						os.writeInt(SelrolixSdk.session.getRequestId());
						os.writeInt(0);
						os.writeInt(0);
						key = SelrolixSdk.session.sendRequest(135, SelrolixSdk.session.getRequestId());
						readBuildingList(key, userCallback);
					} catch (Exception e) {
						// On failure the SDK is suspended before the error is reported.
						SelrolixSdk.suspend();
						userCallback.onError(SelrolixSdk.session.getError(key));
					}
				}
			});
		}
	}

	
	protected class Events implements LocationListener {
		/**
		 * Kept so that the anonymous request callback below can reach the outer manager.
		 */
		private BuildingManager manager = BuildingManager.this;

		public void onLocationChanged(Location location) {
			synchronized (manager) {
				// Only the first location after a request is used: the flag is cleared here, so
				// later updates and concurrent calls return without sending anything.
				if (manager.nearestPending && (location != null)) {
					manager.nearestPending = false;
					final double lat = location.getLatitude();
					final double lng = location.getLongitude();
					// Otherwise the callback stored by requestNearestBuildings is wrapped for the
					// main thread.
					final BuildingListCallback userCallback = manager.userBuildingsCallback != null ? manager.userBuildingsCallback : onMainThread(manager.pendingCallback);
					if (userCallback != null) {
						SelrolixSdk.session.enqueue(true, new RequestQueue.RequestCallback() {
							public final void onResult(int key, Object result) {
								try {
									SelrolixSdk.checkKey(key);
									DataOutputStream os = SelrolixSdk.session.connection.getOutput();
									os.writeByte(134);
									os.writeInt(SelrolixSdk.session.getRequestId());
									os.writeInt((int) (lat*10000000));
									os.writeInt((int) (lng*10000000));
									key = SelrolixSdk.session.sendRequest(134, SelrolixSdk.session.getRequestId());
									manager.readBuildingList(key, userCallback);
								} catch (Exception e) {
									SelrolixSdk.suspend();
									userCallback.onError(SelrolixSdk.session.getError(key));
								}
							}
						});
					}
					// The listener is removed even when no callback is available, which ends the
					// lookup.
					SelrolixSdk.storage.removeLocationListener(manager.events);
				}
			}
		}
		
		public void onProviderDisabled(String provider) {
			// Errors are reported only for providers the storage uses, and only to
			// userBuildingsCallback, directly on the calling thread.
			if ((manager.userBuildingsCallback != null) && SelrolixSdk.storage.usesProvider(provider))
				manager.userBuildingsCallback.onError(new SelroLixError(SelroLixError.LOCATION_PROVIDER_DISABLED));
		}

		public void onProviderEnabled(String provider) {}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		
	}
	
}
