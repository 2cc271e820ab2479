package com.selrolix;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

final class ChunkTracker {
	private static ChunkTracker instance = null;
	
	private Location lastLocation;
	private int sessionId;
	private int chunkIndex;
	private long lastRecordTime;
	private long lastSentTime;
	private File chunkFile;
	private DataOutputStream chunkStream;
	private boolean chunkOpen;
	private long currentTime;
	private boolean active;
	
	// Configuration values:
	int expiryMinutes = 0;                // 0 = never expires
	int uploadIntervalMinutes = 1;
	String uploadMode = "a";              // upload mode: a=always, w=good signal, c=charging, wc=good signal&charging, [all others]=never
	int storageLimit = 10240;             // storage limit: % of free disk or byte limit, depending on usePercentLimit; clean old files if evictOnFull is true
	boolean usePercentLimit = false;      // indicates if storageLimit is a minimum percent of free disk, or an absolute byte limit
	boolean evictOnFull = false;          // evict older chunk files if there is not enough space remaining
	int minDistance = 20;                 // 0 = record all points; min distance in centimeters between waypoints
	int minTimeInterval = 5;              // 0 = record all points; min time interval in tenths of a second between track points
	int keepaliveSeconds = 60;            // 0 = no limit; max time in seconds since the chunk start before a new chunk is started
	int maxChunkSize = 250;               // max estimated compressed chunk size in bytes before a new chunk is started
	int maxFileAgeMinutes = 10;
	HashSet<String> allowedCategories = new HashSet<String>(); // empty = take all create points
	HashSet<String> allowedSources = new HashSet<String>();    // empty = take all sources
	boolean trackingEnabled = false;
	boolean configLoaded = false;
	
	private final IntentFilter batteryStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	
	private HandlerThread uploadThread = null;
	private Handler uploadHandler = null;
	private boolean running = false;
	private File dataDir;
	private ArrayList<File> readyFiles;
	private ArrayList<File> completedFiles;
	private String lastHexId = null;
	private String lastSource = null;
	private long queuedBytes = 0;
	private long lastFailureTime = 0;
	private UploadClient uploader = null;
	private TokenEncryptor signer = null;
	
	private ChunkTracker() {
		dataDir = new File(SelrolixSdk.dataDir);
		readyFiles = new ArrayList<File>();
		completedFiles = new ArrayList<File>();
		startSession();
	}
	
	private Runnable uploadTask = new Runnable() {
		private ServerConnection connection = null;
		
		public final synchronized void run() {
			boolean shouldUpload =
				uploadMode.equals("a") ||	
					(uploadMode.equals("w") && SelrolixSdk.hasGoodSignal()) ||
					(uploadMode.equals("c") && isCharging()) ||
					(uploadMode.equals("wc") && SelrolixSdk.hasGoodSignal() && isCharging());
				
			if (!shouldUpload) {
				scheduleNext(1000);
				return;
			}
				
			synchronized (ChunkTracker.this) {
				// check if last session was closed cleanly; if not, fix and queue last incomplete file
				String savedSessionId, savedChunkId;
				synchronized(SelrolixSdk.context) {
					savedSessionId = SelrolixSdk.getSetting("session_id");
					savedChunkId = SelrolixSdk.getSetting("chunk_id");
				}
				if (!savedSessionId.isEmpty() && !savedChunkId.isEmpty() && !savedSessionId.equals("" + sessionId)) {
					int newChunkId = Integer.parseInt(savedChunkId) | 0x8000;
					File oldTrk = new File(SelrolixSdk.dataDir + "Chunk." + savedSessionId + "." + savedChunkId + ".trk");
					File oldTrkComplete = new File(SelrolixSdk.dataDir + "Chunk." + savedSessionId + "." + savedChunkId + ".trk.complete");
					File newTrkComplete = new File(SelrolixSdk.dataDir + "Chunk." + savedSessionId + "." + newChunkId + ".trk.complete");
					if (completedFiles.contains(oldTrk)) {
						oldTrk.renameTo(newTrkComplete);
						completedFiles.add(newTrkComplete);
						completedFiles.remove(oldTrk);
					} else if (completedFiles.contains(oldTrkComplete)) {
						oldTrkComplete.renameTo(newTrkComplete);
						completedFiles.add(newTrkComplete);
						completedFiles.remove(oldTrkComplete);
					}
					synchronized(SelrolixSdk.context) {
						SelrolixSdk.saveSetting("session_id", "");
						SelrolixSdk.saveSetting("chunk_id", "");
					}				
				}			
					
				deleteStaleFiles();
			}
			
			File fileToUpload = nextFileToUpload();
			
			if (fileToUpload != null && canUpload()) {
				try {
					String fileName = fileToUpload.getName();
					String[] fields = fileName.split("\\.");
					int fileSessionId = Integer.parseInt(fields[1]);
					int fileChunkId = Integer.parseInt(fields[2]);
					
					if (!uploadUrl.isEmpty()) {
						if (!uploadChunk(fileToUpload, fileSessionId, fileChunkId)) { throw new SdkException(); }
					} else {
						if (connection == null || (connection != null && !connection.isConnected())) {
							if (connection != null) { connection.disconnect(); }
							connection = new ServerConnection(true);
							if (!connection.isAccepted() && !connection.isValid()) {
								throw new SdkException();
							}
						}
						
						int fileSize = (int)fileToUpload.length();
						
						connection.getOutput().writeByte(177);
						connection.getOutput().writeInt(connection.getMessageCount());
						connection.getOutput().writeInt(fileSessionId);
						connection.getOutput().writeShort(fileChunkId);
						connection.getOutput().writeInt(fileSize);
						SelrolixSdk.writeFile(fileToUpload, connection.getOutput());
						SelrolixSdk.checkKey(connection.readStatus());
					}
					
					queuedBytes -= fileToUpload.length();
					fileToUpload.delete();
					readyFiles.remove(fileToUpload);
					lastFailureTime = 0;
					scheduleNext(1 * 1000);
					return;
				} catch (Exception e) {
					lastFailureTime = System.currentTimeMillis();
				}
			}
			scheduleNext(1 * 1000);
		}
	};
	
	final void startUploads()
	{
		synchronized (this) {
			if (uploadThread == null) {
				uploadThread = new HandlerThread("trackUploader");
				uploadThread.start();
				uploadHandler = new Handler(uploadThread.getLooper());
			}
			if (!running) {
				running = true;
				scanFiles();
				scheduleNext(1 * 1000);
			}
		}
	}
	
	final void parseConfig(String config)
	{
		synchronized (this) {
			String[] splits;
			splits = SelrolixSdk.parseValues(config, "tracking-on:");
			if (splits != null && splits.length >= 10) {
				try {
					expiryMinutes = Integer.parseInt(splits[0]);
					uploadIntervalMinutes = Integer.parseInt(splits[1]);
					uploadMode = splits[2];
					int percPos = splits[3].indexOf("%");
					if (percPos >= 0) {
						usePercentLimit = true;
						splits[3] = splits[3].substring(0, percPos);
					} else {
						usePercentLimit = false;
					}
					storageLimit = Integer.parseInt(splits[3]);
					evictOnFull = storageLimit < 0;
					storageLimit = Math.abs(storageLimit);
					minDistance = Integer.parseInt(splits[4]);
					minTimeInterval = Integer.parseInt(splits[5]);
					keepaliveSeconds = Integer.parseInt(splits[7]);
					maxChunkSize = Integer.parseInt(splits[8]);
					maxFileAgeMinutes = Integer.parseInt(splits[9]);
					allowedCategories.clear();
					for (String category : splits[6].split("\\|")) {
						if (!category.isEmpty()) { allowedCategories.add(category); }
					}
					allowedSources.clear();
					for (int i = 10; i < splits.length; i++) {
						allowedSources.add(splits[i]);
					}
					
					trackingEnabled = true;
					configLoaded = true;
				} catch (Exception e) {
					trackingEnabled = false;
					configLoaded = false;
				}
				
				splits = SelrolixSdk.parseValues(config, "tracking-svr:");
				if (trackingEnabled && splits != null && splits.length == 3 && splits[1].length() == 64) {
					configureUpload(splits[0], splits[1], splits[2]);
				} else {
					apiKey = "";
					uploadUrl = "";
				}
			} else {
				trackingEnabled = false;
				configLoaded = false;
			}
		}
	}

	private String uploadUrl = "";
	private String apiKey = "";
	
	final void configureUpload(String apiKey, String signKey, String uploadUrl)
	{
		try {
			this.apiKey = apiKey;
			this.uploadUrl = URLDecoder.decode(uploadUrl, "UTF-8");
			this.signer = new TokenEncryptor(signKey);
			this.uploader = new UploadClient();
		} catch (Exception e) {
			this.apiKey = "";
			this.uploadUrl = "";
		}
	}
	
	final boolean track(double latitudeDegs, double longitudeDegs, String source, String hexId, String category)
	{
		if (!active) { startSession(); }
		return recordLocation(latitudeDegs, longitudeDegs, source, hexId, category);
	}
	
	final void stopUploads()
	{
		if (running) {
			uploadHandler.removeCallbacks(uploadTask);
			closeSession();
			running = false;
			uploadTask.run();
		}
	}
	
	final void closeSession(){
		if (active) { closeChunkSession(); }
	}
	
	final boolean getActive() { return active; }
	final int getSessionId() { return sessionId; }
	final String getLastHexId() { return lastHexId; }
	final String getLastSource() { return lastSource; }
	
	final synchronized File nextFileToUpload()
	{
		// Zip all not zipped files
		while (completedFiles.size() > 0) {
			File file = completedFiles.remove(0);
			try {
				File zippedFile = new File(file.getAbsolutePath() + ".ready");
				SelrolixSdk.gzipFile(file, zippedFile);
				file.delete();
				queuedBytes += zippedFile.length();
				readyFiles.add(zippedFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (!hasRoom(0) && evictOnFull) { evictOldFiles(); }
		
		// Return the first file that still exists
		return firstExistingFile(readyFiles);
	}
	
	private static File firstExistingFile(ArrayList<File> files) {
		for (File file : files) {
			if (file.exists()) { return file; }
		}
		return null;
	}
	
	private boolean uploadChunk(File file, int fileSessionId, int fileChunkId)
	{
		try{
		SelrolixSdk.waitForDeviceId();
		if (ServerConnection.deviceId.isEmpty()) {
			throw new SdkException();
		}
		String content = encodeFile(file);
		String signature = signer.encrypt(content);
		JSONObject json = new JSONObject();
		json.put("Content", content);
		json.put("APIKEY", apiKey);
		json.put("DeviceId", ServerConnection.deviceId);
		json.put("SessionCode", fileSessionId);
		json.put("ChunkId", fileChunkId);
		json.put("Signature", signature);

		String response = UploadClient.send(uploadUrl, json);
		return response.equalsIgnoreCase("\"True\"");
		} catch (Exception e) {
			return false;
		}			
	}
	
	private static String encodeFile(File file) {
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteArray);
			SelrolixSdk.writeFile(file, out);
			byteArray.flush();
			out.flush();
			out.close();
			byteArray.close();
			return Base64.encodeToString(byteArray.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return null;
	}
	
	final void deleteStaleFiles()
	{
		deleteStale(completedFiles);
		deleteStale(readyFiles);
	}

	private void deleteStale(ArrayList<File> files)
	{
		long nowMillis = System.currentTimeMillis();
		for(int i=0; i<files.size();)
		{
			File file = files.get(i);
			long differenceMinutes = (nowMillis - file.lastModified()) / 1000 / 60;
			if (differenceMinutes >= maxFileAgeMinutes || file.length() == 0) {
				if (files == readyFiles) { queuedBytes -= file.length(); }
				file.delete();
				files.remove(i);
			} else {
				i++;
			}
		}
	}

	private void scheduleNext(long delayMillis)
	{
		uploadHandler.removeCallbacks(uploadTask);
		if (running) {
			uploadHandler.postDelayed(uploadTask, delayMillis);
		}
	}	
	
	private boolean recordLocation(double latitudeDegs, double longitudeDegs, String source, String hexId, String category)
	{
		if (!active) { return false; }
		
		long currentMinutes = System.currentTimeMillis() / 1000 / 60;
		currentMinutes -= 23250240; // normalize to march-17-2014 UTC midnight
		
		trackingEnabled = expiryMinutes == 0 || expiryMinutes > 0 && currentMinutes < expiryMinutes;
		
		// Determine if new point is to be written to current chunk or to start a new one:
		
		// Estimate record bytes expected after compression, as:
		// 3 (type + size prefix) + length of category (for creates) or
		// 10 (flags prefix + latitude + longitude)
		float estimatedSize = chunkStream.size() + (category != null ? category.length() + 3 : 10);
		float discountRatio = 0;
		if ((estimatedSize > 150) && (estimatedSize <= 512)) { discountRatio = (float)0.20; }
		else if ((estimatedSize > 512) && (estimatedSize <= 1024)) { discountRatio = (float)0.30; }
		else if (estimatedSize > 1024) { discountRatio = (float)0.50; }
		estimatedSize = estimatedSize - (discountRatio * estimatedSize);
		int finalEstimatedSize = (int)estimatedSize;
		
		boolean roomLeft = hasRoom(finalEstimatedSize);
		
		Location newLoc = new Location("tracker");
		newLoc.setLatitude(latitudeDegs);
		newLoc.setLongitude(longitudeDegs);
		
		boolean distanceOk = lastLocation == null || minDistance == 0 || lastLocation != null && 100.0f * lastLocation.distanceTo(newLoc) >= minDistance;
		currentTime = System.currentTimeMillis();
		boolean timeOk = minTimeInterval == 0 || lastRecordTime == 0 || (currentTime - lastRecordTime) / 100 >= minTimeInterval;
		
		String categoryName = "";
		if (category != null) {
			int startIdx = category.toLowerCase().startsWith("gips\\") ? 5 : 0;
			int endIdx = category.lastIndexOf("\\");
			categoryName = (endIdx >= 0) ? category.substring(startIdx, endIdx) : category.substring(startIdx);
		}
		boolean categoryOk = category == null || allowedCategories.isEmpty() || allowedCategories.contains("all") || !allowedCategories.contains("none") && allowedCategories.contains(categoryName);
		boolean keepaliveOk = keepaliveSeconds == 0 || lastSentTime == 0 || (currentTime - lastSentTime) / 1000 <= keepaliveSeconds;
		boolean sizeOk = finalEstimatedSize <= maxChunkSize;
		boolean sourceOk = allowedSources.isEmpty() || source != null && allowedSources.contains(source) || source == null && allowedSources.contains("outdoor");
		
		lastSource = source;

		if (!keepaliveOk || !sizeOk || !roomLeft || !trackingEnabled) { closeChunk(!roomLeft || !trackingEnabled); }
			
		if (trackingEnabled && roomLeft && ((category == null && distanceOk && timeOk && sourceOk) || (category != null && categoryOk))) {
			writeRecord(latitudeDegs, longitudeDegs, hexId, category);
			if (category == null) { lastLocation = newLoc; }
			synchronized(SelrolixSdk.context) {
				SelrolixSdk.saveSetting("session_id", "" + sessionId);
				SelrolixSdk.saveSetting("chunk_id", "" + chunkIndex);
			}
			return true;
		}
		return false;
	}
	
	private boolean hasRoom(int estimatedSize) {
		return
			storageLimit == 0 ||
			(usePercentLimit && availableStoragePercent() > storageLimit) ||
			(!usePercentLimit && queuedBytes < storageLimit && estimatedSize < storageLimit);
	}

	private static float availableStoragePercent() {
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (float)((double)stats.getAvailableBlocksLong() / stats.getBlockCountLong() * 100.0);
	}
	
	private void evictOldFiles() {
		if (!usePercentLimit) {
			int i = 0;
			while(queuedBytes >= storageLimit && i < readyFiles.size()) {
				File file = readyFiles.get(i);
				long length = file.length();
				boolean deleted = file.delete();
				if (!deleted || queuedBytes <= 0) {
					i++;
					continue;
				}
				queuedBytes -= length;
				readyFiles.remove(i);
			}
		} else {
			int i = 0;
			File dir = Environment.getExternalStorageDirectory();			
			StatFs stats = new StatFs(dir.getPath());
			long blockSize = stats.getBlockSizeLong();					
			double freeBytes = stats.getAvailableBlocksLong() * blockSize;
			double totalBytes = stats.getBlockCountLong() * blockSize;
			float currentPct = (float)((queuedBytes + freeBytes) / totalBytes * 100.0);
			if (currentPct >= storageLimit) {
				while(100.0 * (freeBytes / totalBytes) < storageLimit && i < readyFiles.size()) {
					File file = readyFiles.get(i);
					long length = file.length();
					boolean deleted = file.delete();
					if (!deleted || queuedBytes <= 0) {
						i++;
						continue;
					}
					freeBytes += length;
					queuedBytes -= length;
					readyFiles.remove(i);
				}				
			}			
		}
	}
	
	final boolean canUpload()
	{
		// Is upload interval timeout ok?
		return lastFailureTime == 0 || (System.currentTimeMillis() - lastFailureTime) / 60 / 1000 >= uploadIntervalMinutes;
	}
	
	private void scanFiles()
	{
		queuedBytes = 0;

		readyFiles.clear();
		completedFiles.clear();
		
		File[] readyItems = dataDir.listFiles(readyFileFilter);
		Arrays.sort(readyItems, SelrolixSdk.fileByModifiedComparator);
		for (File readyItem : readyItems) {
			queuedBytes += readyItem.length();
			readyFiles.add(readyItem);
		}

		File[] completedItems = dataDir.listFiles(trackingFileFilter);
		completedFiles.addAll(Arrays.asList(completedItems));
	}

	private void startSession()
	{
		if (trackingEnabled) {
			sessionId = (int)(System.currentTimeMillis() / 1000);
			chunkIndex = 0;
			active = true;
			lastLocation = null;
			lastFailureTime = 0;
			openChunk();
		} else {
			active = false;
		}
	}

	private void closeChunkSession()
	{
		closeChunk(true);
		active = false;
	}
	
	private void openChunk()
	{
		try{
			lastRecordTime = 0;
			lastSentTime = 0;
			lastHexId = null;
			lastSource = null;
			chunkFile = new File(SelrolixSdk.dataDir + "Chunk." + sessionId + "." + chunkIndex + ".trk");
			chunkStream = new DataOutputStream(new FileOutputStream(chunkFile));
			chunkOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
			chunkOpen = false;
		}
	}

	private synchronized void closeChunk(boolean closingSession)
	{
		if (!active || !chunkOpen) { return; }
		try {
			chunkStream.flush();
			chunkStream.close();
						
			if (closingSession || !trackingEnabled) {
				chunkIndex = chunkIndex | 0x8000;
				String completeFileName = SelrolixSdk.dataDir + "Chunk." + sessionId + "." + chunkIndex + ".trk.complete";
				File completeFile = new File(completeFileName);
				chunkFile.renameTo(completeFile);
				completedFiles.add(completeFile);
				chunkOpen = false;				
				active = false;
			} else {
				chunkIndex++;
				String completeFileName = chunkFile.getAbsolutePath() + ".complete";
				File completeFile = new File(completeFileName);
				chunkFile.renameTo(completeFile);
				completedFiles.add(completeFile);
				openChunk();
			}
		} catch (Exception e) {
		}
	}
	
	private synchronized void writeRecord(double latitudeDegs, double longitudeDegs, String hexId, String category)
	{
		try{
			byte secondaryFlag = 0;
			// high bit set: a flags byte follows
			short primaryFlag = (short)0x8000;

			if (lastRecordTime == 0) {
				// First record in new chunk file, write GUID and timstamp directly:
				
				lastRecordTime = currentTime;
				lastSentTime = lastRecordTime;
				if (hexId != null) {
					lastHexId = hexId;
					chunkStream.writeShort(0x0001);
					chunkStream.writeLong(new BigInteger(hexId, 16).longValue());
				} else {
					lastHexId = null;
					chunkStream.writeShort(0);
				}
				if (category != null) {
					secondaryFlag |= 0x08;
				} else {
					primaryFlag = 0;
				}
				chunkStream.writeLong(lastRecordTime);
			} else {
				// compute delta timestamp in 10 ms units; too large deltas are written
				// as a full timestamp after the flags byte
				
				long delta = (currentTime - lastRecordTime) / 10;
				if (delta >= 0x8000) {
					secondaryFlag = 0x04;
				} else {
					primaryFlag = (short)delta;
				}
				
				if (category != null) {
					primaryFlag |= 0x8000;
					secondaryFlag |= 0x08;
				}

				if (hexId == null && lastHexId != null) {
					primaryFlag |= 0x8000;
					secondaryFlag |= 0x02;
				} else if ((hexId != null && lastHexId == null) || (hexId != null && lastHexId != null && !hexId.equalsIgnoreCase(lastHexId))) {
					primaryFlag |= 0x8000;
					secondaryFlag |= 0x01;
				}
				
				lastRecordTime = currentTime;
			}
			
			chunkStream.writeShort(primaryFlag);
			
			if ((primaryFlag & 0x8000) != 0) {
				chunkStream.writeByte(secondaryFlag);
				
				if ((secondaryFlag & 0x01) != 0) {
					chunkStream.writeLong(new BigInteger(hexId, 16).longValue());
				}
				if ((secondaryFlag & 0x04) != 0) {
					chunkStream.writeLong(lastRecordTime);
				}
				if ((secondaryFlag & 0x08) != 0) {
					chunkStream.writeUTF(category);
				}
			}
			
			if ((secondaryFlag & 0x08) == 0) {
				chunkStream.writeInt((int)(latitudeDegs * 10000000.0));
				chunkStream.writeInt((int)(longitudeDegs * 10000000.0));
			}
			
			chunkStream.flush();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isCharging()
	{
		Intent batteryStatus = SelrolixSdk.context.registerReceiver(null, batteryStatusFilter);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || 
				plugged == BatteryManager.BATTERY_PLUGGED_USB || 
				plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}
	
	static synchronized ChunkTracker getInstance()
	{
		if (instance == null) { instance = new ChunkTracker(); }
		return instance;
	}

	private FilenameFilter trackingFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".trk.complete") || 
					filename.endsWith(".trk") && (
							!getActive() || (
									getActive() && !filename.contains("" + getSessionId())
							)
					);
		}
	};
	
	private FilenameFilter readyFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".trk.complete.ready");
		}
	};
}
