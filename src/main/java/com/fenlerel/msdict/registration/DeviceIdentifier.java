/*
 * Supplies a stable device identifier and keeps the inherited activation entry table in storage.
 * The identifier comes from the telephony device id, else the Wi-Fi MAC address, reduced to its
 * digits, else a saved preference, else eight random digits. It is cached and saved alongside the
 * entries. resetState loads the entries from the private file .mssnDatabase, falling back to a
 * .nomedia file on external storage, and saveState writes both copies. checkLimit compares a value
 * with the 12-bit DeviceCodes.computeHash of the identifier.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdentifier extends ActivationState {

	/**
	 * -1 means not yet computed; computeHash yields 0..4095, so any computed value is
	 * non-negative.
	 */
	private int cachedHash = -1;

	private String deviceId = null;
	/**
	 * True when the id came from telephony; writeTo then stores only the marker "IMEI" instead of
	 * the id itself.
	 */
	private boolean usingImei;
	
	Context appContext;
	
	public DeviceIdentifier(Context context) {
		appContext = context;
	}
	
	/**
	 * Path of the external copy of the entry database: a .nomedia file in a dot-prefixed folder
	 * named after the package.
	 */
	private final File getNoMediaFile() {
		return new File(Environment.getExternalStorageDirectory().getPath() 
				+ "/Android/data/." + appContext.getPackageName() + "/.nomedia");
	}

	/**
	 * Drops every non-digit character, e.g. the MAC fragment "00:1A:2B" becomes "0012".
	 */
	private static String keepDigits(String deviceId) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<deviceId.length(); i++) {
			char ch = deviceId.charAt(i);
			if (ch >= '0' && ch <= '9')
				sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Moves to the next source whenever the previous one gave null or nothing left after
	 * stripping: hardware id, then the saved preference, then random digits. The returned flag is
	 * always the hardware reader's, even when a later source supplied the id.
	 */
	public static Pair<String, Boolean> resolveDeviceId(Context context) {
		Pair<String, Boolean> result = readHardwareId(context);
		boolean usingImei = false;
		
		String deviceId = null;
		if (result != null) {
			deviceId = result.first;
			usingImei = result.second;
		}
		// filter-out any dashes or other decores
		if (deviceId != null) {
			deviceId = keepDigits(deviceId);
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = readPreferenceId(context);
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = generateRandomId();
		}
		return new Pair<String, Boolean>(deviceId, usingImei);
	}
	
	private static String generateRandomId() {
		StringBuilder sb = new StringBuilder();
		// Eight digits, each 0-9, from a clock-seeded Random; the value persists only once
		// getDeviceIdentifier stores it.
		Random rand = new Random(System.currentTimeMillis()); 
		int count = 8;
		for (int i=0; i<count; i++) {
			sb.append(rand.nextInt(10));
		}
		return sb.toString();
	}
	
	public static Pair<String, Boolean> readHardwareId(Context context) {
		String deviceId = null;
		boolean usingImei = false;
		// The do/while(false) lets break skip straight to the Wi-Fi fallback when there is no
		// telephony service or no phone radio.
		do {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager == null) {
				break;
			}
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				break;
			}

			String stringInfo = "Device type is " + manager.getPhoneType();

			try {
				// getDeviceId can throw, e.g. SecurityException without permission; any throwable
				// leaves deviceId null.
				deviceId = manager.getDeviceId();
			}
			catch (Throwable t) {}
			stringInfo = "Device id from phone is |" + deviceId + "|";
			// An id with no digits counts as absent, so the MAC address is tried instead.
			if (deviceId != null && keepDigits(deviceId).length() == 0) {
				deviceId = null;
			}
			if (deviceId != null) {
				usingImei = true;
			}
		} while (false);

		// usingImei ends true only for a telephony id. The MAC path leaves it false, and deviceId
		// can still be null if Wi-Fi gives nothing.
		if (deviceId != null) {
			if (deviceId.length() != 0) {
				usingImei = true;
			}
		}
		else {
			// fall back to the Wi-Fi MAC address
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				try {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo != null) {
						deviceId = wifiInfo.getMacAddress();
						String stringInfo = "Mac address is |" + deviceId + "|";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		String stringInfo = "Device id is |" + deviceId + "|";

		return new Pair<String, Boolean>(deviceId, usingImei);
	}

	/**
	 * Same telephony lookup as readHardwareId, but with no exception catch and no MAC fallback.
	 * readFrom uses it to recognise a stored id that equals the current phone id.
	 */
	public static String readPhoneId(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		if (manager != null) {
	    if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String stringInfo = "Device type is " + manager.getPhoneType();

				deviceId = manager.getDeviceId();
				stringInfo = "Device id from phone is |" + deviceId + "|";
				if (deviceId != null && keepDigits(deviceId).length() == 0) {
					deviceId = null;
				}
			}
		}
		return deviceId;
	}

	/**
	 * Ignores context and returns the in-memory id, which readFrom or storeDeviceId set.
	 */
	private String cachedDeviceId(Context context) {
		return deviceId;
	}
	
	/**
	 * Saving persists the chosen id with the entries; saveState writes nothing while entries is
	 * null.
	 */
	private void storeDeviceId(String deviceId, boolean usingImei) {
		this.deviceId = deviceId;
		this.usingImei = usingImei;
		saveState();
	}

	private static String readPreferenceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenlerel.office.rs", 
				Context.MODE_PRIVATE);
		// Returns an empty string when the preference is absent, which resolveDeviceId treats as
		// missing.
		String id = prefs.getString("deviceId", "");
		return id;
	}
	
	public boolean hasDeviceId() {
		return deviceId != null; 
	}
	
	@Override
	public String getLabel() {
		return getDeviceIdentifier(appContext);
	}
	
	@Override
	void resetState() {
		// Clears entries, then reads the private file. readFrom leaves entries null on any read
		// error, and that null triggers the external copy.
		synchronized (this) {
			entries = null;
			// try our private memory file
			try {
				FileInputStream input = appContext.openFileInput(".mssnDatabase");
				readFrom(input);
			} catch (FileNotFoundException e) {
			}
			
			// if that fails, attempt the global memory file
			if (entries == null) {
				File noMedia = getNoMediaFile();
				if (noMedia.exists()) {
					try {
						FileInputStream input = new FileInputStream(noMedia);
						readFrom(input);
					} catch (FileNotFoundException e) {
					}
				}
			}
		}
	}

	@Override
	void saveState() {
		// Deletes and rewrites the external copy, then the private one; each write's failure is
		// ignored separately, so one copy can succeed without the other.
		synchronized (this) {
			if (entries != null) {
				File noMedia = getNoMediaFile();
				noMedia.getParentFile().mkdirs();
				noMedia.delete();
				
				try {
					FileOutputStream stream = new FileOutputStream(noMedia);
					writeTo(stream);
				} catch (Throwable t) {}
				
				try {
					FileOutputStream stream = appContext.openFileOutput(".mssnDatabase", 0);
					writeTo(stream);
				} catch (Throwable t) {}			
			}
		}
	}

	@Override
  boolean checkLimit(int limit) {
	  ensureHashComputed();
		return limit == cachedHash;
  }

	protected short toUnsigned(byte signed) {
		// Maps a signed byte to 0..255, e.g. -1 becomes 255.
		return (short) ((short) signed & (short) 0x00FF);
	}
	
	void ensureHashComputed() {
		if (cachedHash < 0) {
			String deviceId = getDeviceIdentifier(appContext);
			if (deviceId.length() <= 0)
				throw new IdentifierException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
			int hash = DeviceCodes.computeHash(deviceId);
			// The cast keeps the value, since the hash is at most 4095.
			cachedHash = (short) hash;
		}
	}
	
	/**
	 * Resolves and stores only when no non-empty id is cached, so the first call may write both
	 * database files.
	 */
	public String getDeviceIdentifier(Context context) {
		String deviceId = cachedDeviceId(context);
		boolean usingImei = false;
		if (deviceId == null || deviceId.length() == 0) {
			Pair<String, Boolean> result = resolveDeviceId(context);
			deviceId = result.first;
			usingImei = result.second;

			storeDeviceId(deviceId, usingImei);
			String stringInfo = "Filtered device Id is |" + deviceId + "|";
		}
		return deviceId;
	}
	
	static public class IdentifierException extends RuntimeException {
		IdentifierException(String msg) { super(msg); }
	}
	
	/**
	 * Reads: int count; then per entry the type, group and index bytes, four key bytes and an int
	 * day; then an optional UTF id. A truncated file raises an IOException and leaves entries
	 * null. A missing trailing id is ignored.
	 */
	void readFrom(FileInputStream stream) {
		entries = null;
		DataInputStream input = null;
		try {
			input = new DataInputStream(stream);
			int count = input.readInt();
			entries = new Vector<EntryData>(count, 3);
			for (int i=0; i<count; i++) {
				EntryData entry = new EntryData();
				entry.type = toUnsigned(input.readByte());
				entry.group = toUnsigned(input.readByte());
				entry.index = toUnsigned(input.readByte());
				entry.result.words[0] = toUnsigned(input.readByte());
				entry.result.words[1] = toUnsigned(input.readByte());
				entry.result.words[2] = toUnsigned(input.readByte());
				entry.result.words[3] = toUnsigned(input.readByte());
				entry.day = input.readInt();
				entries.addElement(entry);
			}
			try {
				deviceId = input.readUTF();
				if (deviceId != null) {
					// The marker means the id came from telephony, so it is read afresh from the
					// device rather than from the file.
					if (deviceId.equals("IMEI")) {
						Pair<String, Boolean> result = resolveDeviceId(appContext);
						deviceId = result.first;
						usingImei = result.second;
					}
					else {
						// A stored id equal to the current phone id is flagged as
						// telephony-sourced, so the next save writes the marker instead.
						String phoneId = readPhoneId(appContext);
						if (phoneId != null && deviceId.equals(phoneId)) {
							usingImei = true;
						}
					}
				}
			} catch (Exception e) {
			}
		} catch (FileNotFoundException e) {
			entries = null;
		} catch (IOException e) {
			entries = null;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) { }
			if (stream != null) 
				try {
					stream.close();
				} catch (IOException e2) { }
		}
	}

	synchronized void writeTo(FileOutputStream stream) {
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(stream);
			// Counts the non-null slots first, because the stored count must match the number of
			// records written.
			int count = 0;
			for (int i=0; i<entries.size(); i++) {
				if (entries.elementAt(i) != null) {
					++count;
				}
			}
			output.writeInt(count);
			for (int i=0; i<entries.size(); i++) {
				if (entries.elementAt(i) != null) {
					EntryData entry = entries.elementAt(i);
					output.writeByte(entry.type & 0xFF);
					output.writeByte(entry.group & 0xFF);
					output.writeByte(entry.index & 0xFF);
					output.writeByte(entry.result.words[0] & 0xFF);
					output.writeByte(entry.result.words[1] & 0xFF);
					output.writeByte(entry.result.words[2] & 0xFF);
					output.writeByte(entry.result.words[3] & 0xFF);
					output.writeInt(entry.day);
				}
			}
			// When deviceId is null no trailing string is written; readFrom tolerates its absence.
			if (deviceId != null) {
				if (usingImei) {
					output.writeUTF("IMEI");
				}
				else {
					output.writeUTF(deviceId);
				}
			}
			output.close();
			stream.close();
			return;
		} catch (IOException e) {
		}
		// writing failed: close everything and drop the private database
		if (output != null)
			try {
				output.close();
			} catch (IOException e) { }
		if (stream != null) 
			try {
				stream.close();
			} catch (IOException e2) { }
		// Reached on any IOException, whichever stream was being written, so the private file is
		// deleted even during the external write.
		appContext.deleteFile(".mssnDatabase");
	}
	
	public void clearStorage() {
		try {
			getNoMediaFile().delete();
			appContext.deleteFile(".mssnDatabase");
		} catch (Throwable t) {}		
	}
}
