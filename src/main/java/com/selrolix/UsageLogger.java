package com.selrolix;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.math.BigInteger;

final class UsageLogger {
	private static UsageLogger instance = null;
	
	private boolean closed;
	private short eventMask = 0;
	private File currentFile;
	private DataOutputStream output;
	private File dataDir = new File(SelrolixSdk.dataDir);
	private int sessionStart;
	
	private UsageLogger()
	{
		openFile();
	}
	
	final synchronized void logEvent(byte eventTypeIndex) {
		if (eventMask <= 0 || eventTypeIndex < 0 || eventTypeIndex > 7) { return; }
		if (closed) { openFile(); }
		if ((1 << eventTypeIndex & eventMask) != 0) {
			int time = (int) ((System.currentTimeMillis() - 1395014400000L) / 1000);
			try {
				output.writeByte(eventTypeIndex);
				output.writeInt(time);
				output.flush();
				if (eventTypeIndex == 1) { closeFile(); }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final synchronized void applyConfig(String message) {
		short newEventMask = 0;
		String[] splits = SelrolixSdk.parseValues(message, "usage:");
		if (splits != null && splits.length == 1) {
			try {
				newEventMask = new BigInteger(splits[0], 16).shortValue();
				setEventMask(newEventMask);
				return;
			} catch (Exception e) {
				newEventMask = 0;
			}
		} else {
			newEventMask = 0;
		}
		setEventMask(newEventMask);
	}
	
	private void setEventMask(short newEventMask) {
		uploadOldFiles();
		eventMask = newEventMask;
	}
	
	private void openFile()
	{
		try {
			sessionStart = (int) (System.currentTimeMillis() / 1000);
			currentFile = new File(SelrolixSdk.dataDir + "usage_" + sessionStart + ".usg");
			output = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(currentFile, true)
			));
			closed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void closeFile()
	{
		if (closed) return;
		try {
			closed = true;
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void uploadOldFiles() {
		closeFile();
		final File[] usageFiles = new File(SelrolixSdk.dataDir).listFiles(usageFileFilter);
		new Thread(new Runnable() { public final void run() {
			synchronized(dataDir) {
				ServerConnection connection = null;
				for (File usageFile : usageFiles) {
					int numberOfRecords = (int)(usageFile.length() / 5);
					if (numberOfRecords > 0) {
						try {
							if (connection == null) { connection = new ServerConnection(true); }
							try{
								connection.getOutput().writeByte(180);
								connection.getOutput().writeInt(connection.getMessageCount());
								connection.getOutput().writeInt(numberOfRecords);
								DataInputStream stream = new DataInputStream(new FileInputStream(usageFile));
								try {
									for (int i=0; i<numberOfRecords; i++) {
										byte eventType = stream.readByte();
										int timeStamp = stream.readInt();
										connection.getOutput().writeByte(eventType);
										connection.getOutput().writeInt(timeStamp);
									}
								} finally {
									stream.close();
								}
								SelrolixSdk.checkKey(connection.readStatus());
							} catch (Exception e) {
								e.printStackTrace();
								continue; // not sent: kept for the next upload
							}
						} catch (Exception e) {
							return;
						}
					}
					usageFile.delete();
				}
				if (connection != null) {
					try { connection.disconnect(); } catch (Exception e) {}
				}
			}
		} }).start();
	}
	
	private static FilenameFilter usageFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".usg");
		}
	};
	
	static UsageLogger getInstance() {
		if (instance == null) { instance = new UsageLogger(); }
		return instance;
	}
}
