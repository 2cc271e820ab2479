package com.selrolix;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class ServerConnection {
	static String deviceId = "";
	private IdleTrackingOutputStream output;
	private DataInputStream input;
	private Socket socket;
	private int messageCount;
	private long idleTimeout;
	private Handler handler;
	private HandlerThread handlerThread;
	private boolean closed;
	private ConnectionCloser closeTask;
	private String response;
	byte status;
	boolean fullHandshake;

	final class IdleTrackingInputStream extends FilterInputStream {
		private ServerConnection owner;

		protected IdleTrackingInputStream(InputStream in) {
			super(in);
			owner = ServerConnection.this;
		}

		private void onRead(int count) {
			if (count > 0) {
				owner.resetIdleTimer();
			}
		}

		@Override
		public final int read() throws IOException {
			int c = super.read();
			onRead(c < 0 ? c : 1);
			return c;
		}

		@Override
		public final int read(byte[] b) throws IOException {
			int count = super.read(b);
			onRead(count);
			return count;
		}

		@Override
		public final int read(byte[] b, int off, int len) throws IOException {
			int count = super.read(b, off, len);
			onRead(count);
			return count;
		}
	}

	final class IdleTrackingOutputStream extends DataOutputStream {
		private ServerConnection owner;

		public IdleTrackingOutputStream(OutputStream out) {
			super(out);
			owner = ServerConnection.this;
		}

		@Override
		public final synchronized void write(int b) throws IOException {
			super.write(b);
			owner.resetIdleTimer();
		}

		@Override
		public final synchronized void write(byte[] b, int off, int len)
				throws IOException {
			super.write(b, off, len);
			owner.resetIdleTimer();
		}
	}

	final class ConnectionCloser implements Runnable {
		private ServerConnection owner;

		private ConnectionCloser() {
			super();
			owner = ServerConnection.this;
		}

		@Override
		public final void run() {
			try {
				owner.disconnect();
			} catch (Exception | Error e) {

			}
		}
	}

	ServerConnection(boolean fullHandshake) throws Exception {
		this.fullHandshake = fullHandshake;
		messageCount = 0;
		handlerThread = new HandlerThread("connector");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		closeTask = new ConnectionCloser();
		closed = false;
		try {
			connect();
		} catch (Exception e) {
			handlerThread.quitSafely();
			if (socket != null) {
				socket.close();
			}
			throw e;
		}
	}

	private static void handleStatus(int statusCode) {
		if (statusCode == 5) {
			SelroLix.deactivate();
		}
	}

	private void connect() throws Exception {
		while (true) {
			Location location = SelrolixSdk.storage.getLastLocation();

			socket = new Socket();
			socket.connect(new InetSocketAddress(SelrolixSdk.host,
					SelrolixSdk.port.intValue()), 5000);
			socket.setSoTimeout(5000);
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			output = new IdleTrackingOutputStream(socket.getOutputStream());
			output.writeUTF("GiPS");
			output.writeShort(0x8003);
			int flags = !SelrolixSdk.isDefaultKey ? 0x1 : 0;
			if (!fullHandshake) {
				flags |= 0x4;
			}
			if (location != null) {
				flags |= 0x8;
			}
			output.writeShort(flags);

			if (!SelrolixSdk.isDefaultKey) {
				SSLSocketFactory factory = createSslSocketFactory();
				SSLSocket ssl = (SSLSocket) factory.createSocket(socket,
						SelrolixSdk.host, SelrolixSdk.port, true);
				HostnameVerifier hv = HttpsURLConnection
						.getDefaultHostnameVerifier();
				SSLSession s = ssl.getSession();
				if (!hv.verify(SelrolixSdk.host, s)) {
					socket.close();
					throw new SSLHandshakeException("Invalid hostname: "
							+ s.getPeerPrincipal());
				}
				socket = ssl;
				output = new IdleTrackingOutputStream(socket.getOutputStream());
			}
			input = new DataInputStream(new IdleTrackingInputStream(
					socket.getInputStream()));
			output.writeShort(2);
			output.writeShort(0x1584);
			output.write(SelrolixSdk.key);

			// Device Id
			output.writeUTF(getDeviceId());
			// Device info
			if (!fullHandshake) {
				output.writeUTF(buildDeviceInfo());
			}
			if (location != null) {
				int latitude = (int) (location.getLatitude() * 1e7), longitude = (int) (location
						.getLongitude() * 1e7);
				output.writeInt(latitude);
				output.writeInt(longitude);
			}
			status = input.readByte();
			idleTimeout = 30000;
			if (status == 0x55) {
				break;
			}
			response = input.readUTF().toLowerCase();
			if (!isValid()) {
				handleStatus(status);
				socket.close();
				return;
			}
			applyIdleTimeout();
			if (!applyRedirect()) {
				break;
			}
			// Redirected: drop this socket and connect to the new server
			socket.close();
		}
		requestDeviceId();
		SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.ESTABLISHED);
	}

	private boolean applyRedirect() {
		String[] tokens = SelrolixSdk.parseValues(response, "redirect:");
		if (tokens != null) {
			if (tokens.length == 1) {
				if (!SelrolixSdk.host.equals(tokens[0])) {
					SelrolixSdk.host = tokens[0];
					return true;
				}
			} else if (tokens.length >= 2) {
				int port = Integer.parseInt(tokens[1]);
				if (!SelrolixSdk.host.equals(tokens[0])
						|| SelrolixSdk.port.intValue() != port) {
					SelrolixSdk.host = tokens[0];
					SelrolixSdk.port = port;
					return true;
				}
			}
		}
		return false;
	}

	private boolean applyIdleTimeout() {
		String[] tokens = SelrolixSdk.parseValues(response, "idle:");
		if (tokens != null && tokens.length == 1) {
			try {
				idleTimeout = Integer.parseInt(tokens[0]) * 1000;
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	private static SSLSocketFactory createSslSocketFactory() {
		try {
			String ca = "MIIC4TCCAcmgAwIBAgIQX+KuiNqdp5pCHe8Muw5v/TANBgkqhkiG9w0BAQsFADATMREwDwYDVQQDDAhHaVBTdGVjaDAeFw0xOTEwMjIxMjUyMjFaFw00NjEwMjIxMzAyMjFaMBMxETAPBgNVBAMMCEdpUFN0ZWNoMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAncRQnk+NFTWwdAI4gX4bMNOTqy+YaepOjZc8l+V3A+qf6rrZXGh/+lIbCQfItNQprTADXO4/UmSfyKevD1+9UPsCyKnFvi+JcEC3nXb3Psovgyc7UodGanYYaaIRwqSzU5FYkeBK4vXU578Kml7kwC2OgeLRQ/oxAPF8pc87CxsbstpCj4TZGUpvbfiVHYH+RPA8HmPGUqllNDlz0iMjheDORIgOl14cp4GxR1jx7B8wIkbAnfPkgVP5kqLTuwFQqTkTCeXHO5wYmUM3nbdNCyQlrwQHW6R3n0cdZMVi/uT/VYr+hFm5Pq7MwVYrPR/aij613X76cHxHANMdwQDMzQIDAQABozEwLzAOBgNVHQ8BAf8EBAMCAgQwHQYDVR0OBBYEFFNN/iayJ2p6q701gQY8G5WgeF45MA0GCSqGSIb3DQEBCwUAA4IBAQCCMYt15mK0P5Uo1R4CaQRrHjhVNxrlON4+pZZO6bSvwn9+OttZFG7+pn2qZBTlG15sMKmOhNi92/GZrMqc6UuYetDaV9W78NAhy9dr8NmsoIbSn73YvVssBNknhK6XUThetzSDjvkKbwTjGa9oMfbfbysyLFGshm+1dYQh9fUF7JRiH/9D/ZcK5CSWyZGQKY9sIfPwLXiqzJl8N46C1YWXYzDKwS6oKoX5AxsBL8fWcSOln9xWQdzIbMptadCuVagyHjjCfvv2/cdtF7frj4ZWZoO14CrEs8pWo4iYGTPWSiJpMOexUDkJnTGGpkVDttaPAuQ/tQCTrNL6s7EHzC5a";

			byte[] caBinary = Base64.decode(ca, Base64.DEFAULT);
			InputStream is = new ByteArrayInputStream(caBinary);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate caCertificate = cf.generateCertificate(is);
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", caCertificate);
			// Create a TrustManager that trusts the CAs inside the
			// KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			SecureRandom rand = new SecureRandom();
			context.init(null, tmf.getTrustManagers(), rand);
			return context.getSocketFactory();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static String deviceInfo;

	private static String buildDeviceInfo() {
		if (deviceInfo == null) {
			StringBuilder s = new StringBuilder();
			s.append("M0|Android|" + Build.MANUFACTURER + "|" + Build.MODEL
					+ "|" + Build.VERSION.RELEASE + "|"
					+ Build.VERSION.SDK_INT + "|" + Build.ID + "|"
					+ Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.DISPLAY);
			String A = SelrolixSdk.sensorLogger.getAccelerometerName();
			String M = SelrolixSdk.sensorLogger.getMagnetometerName();
			String G = SelrolixSdk.sensorLogger.getGyroscopeName();
			String P = SelrolixSdk.sensorLogger.getPressureName();
			String T = SelrolixSdk.sensorLogger.getTemperatureName();
			String H = SelrolixSdk.sensorLogger.getHumidityName();
			if (A != null) {
				s.append("|A#" + A);
			}
			if (M != null) {
				s.append("|M#" + M);
			}
			if (G != null) {
				s.append("|G#" + G);
			}
			if (P != null) {
				s.append("|P#" + P);
			}
			if (T != null) {
				s.append("|T#" + T);
			}
			if (H != null) {
				s.append("|H#" + H);
			}
			deviceInfo = s.toString();
		}
		return deviceInfo;
	}

	private static String cachedDeviceId;

	private static String getDeviceId() {
		if (cachedDeviceId == null) {
			Context context = SelrolixSdk.context; // indispensabile per accedere
											// agli id
			String filename = SelrolixSdk.dataDir + "this.id";
			File file = new File(filename);
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(filename);
					Properties prop = new Properties();
					try {
						prop.load(fis);
					} finally {
						fis.close();
					}
					if (prop.containsKey("deviceId")) {
						return prop.getProperty("deviceId");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Android ID
			String androidId = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId != null && !androidId.equals("9774d56d682e549c")) {
				cachedDeviceId = "AID:" + androidId;
				return cachedDeviceId;
			}
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				String mac = wifiManager.getConnectionInfo().getMacAddress();
				if (mac != null && !mac.equals("02:00:00:00:00:00")) {
					cachedDeviceId = "MAC:" + mac;
					return cachedDeviceId;
				}
			}
			try {
				Random rnd = new SecureRandom();
				Properties prop = new Properties();
				cachedDeviceId = "RND:" + Math.abs(rnd.nextLong());
				prop.setProperty("deviceId", cachedDeviceId);
				FileOutputStream fos = new FileOutputStream(filename);
				try {
					prop.store(fos, "Device");
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				cachedDeviceId = "NOID";
			}
		}
		return cachedDeviceId;
	}

	private synchronized void resetIdleTimer() {
		handler.removeCallbacks(closeTask);
		if (!closed && idleTimeout > 0) {
			handler.postDelayed(closeTask, idleTimeout);
		}
	}

	final String requestDeviceId() throws Exception {
		if (deviceId.isEmpty()) {
			output.writeByte(0x8F);
			output.writeInt(messageCount);
			if (readStatus() == 0x55) {
				deviceId = SelrolixSdk.toHex16(input.readLong());
				SelrolixSdk.saveSetting("device_id", deviceId);
			}
		}
		return deviceId;
	}

	public final void setTimeout(int millis) throws Exception {
		socket.setSoTimeout(millis);
	}

	public final String getResponse() {
		return response;
	}

	public final DataInputStream getInput() {
		return input;
	}

	public final DataOutputStream getOutput() {
		return output;
	}

	public final int getMessageCount() {
		return messageCount;
	}

	public final boolean isConnected() {
		boolean hasSocket = socket != null, connected = hasSocket
				&& socket.isConnected(), outputOpen = hasSocket
				&& !socket.isOutputShutdown(), inputOpen = hasSocket
				&& !socket.isInputShutdown(), open = hasSocket
				&& !socket.isClosed(), networkConnected = SelrolixSdk
				.isNetworkConnected(), goodSignal = SelrolixSdk.hasGoodSignal();
		return connected && outputOpen && inputOpen && open
				&& networkConnected && goodSignal;
	}

	public final boolean isAccepted() {
		return status == 0x55;
	}

	public final boolean isValid() {
		return status == 0x5A;
	}

	public final int readStatus() throws Exception {
		input.readUnsignedByte();
		input.readInt();
		int status = input.readUnsignedByte();
		messageCount++;
		handleStatus(status);
		return status;
	}

	public final synchronized void disconnect() throws Exception {
		if (socket != null && socket.isClosed()) {
			// already disconnected, or rejected in the handshake: no CLOSED event
			handlerThread.quitSafely();
			return;
		}
		if (socket != null && socket.isConnected()) {
			try {
				output.writeByte(0x40);
			} catch (Exception e) {
			}
			socket.close();
		}
		handler.removeCallbacks(closeTask);
		handlerThread.quitSafely();
		SelrolixSdk.dispatchConnectionEvent(ConnectionEvent.CLOSED);
	}

	final void beginStream() {
		closed = true;
		resetIdleTimer();
	}

	final void endStream() {
		closed = false;
		resetIdleTimer();
	}
}
