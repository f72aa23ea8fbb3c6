/*
 * Lists mounted storage paths and keeps a display label for each. getStoragePaths first asks
 * StorageManager for its volume list by reflection. If that fails, or simple is requested, it
 * falls back to primary external storage, plus removable mounts parsed from the mount command's
 * output unless simple is set. Each listing replaces the static label map that getVolumeLabel
 * reads, and labels not in the map are built from the last path segment. The reflection helpers
 * catch any Throwable and return a fixed default.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageVolumes
{
	/**
	 * Each listing replaces this whole map; it stays null until the first listing.
	 */
	private static Map<String, VolumeInfo> volumeLabels;

	/**
	 * These are tried in order, and the first one found in a mount line marks where its path
	 * starts.
	 */
	static final String[] removablePrefixes = { "/mnt/", "/Removable/",
			"/storage/" };

	/**
	 * The primary external storage path is cached on first use; mount parsing skips it because it
	 * is already listed.
	 */
	private static String externalStoragePath;

	/**
	 * Destroys the process only if exitValue throws, which means it is still running; every error
	 * is ignored.
	 */
	private static void destroyProcess(Process process)
	{
		try
		{
			if (process != null)
			{
				try
				{
					process.exitValue();
				} catch (IllegalThreadStateException e)
				{
					// process is still running
					process.destroy();
				}
			}
		} catch (Throwable e1)
		{
		}
	}

	private static ArrayList<String> collectVolumePaths(Context context)
	{
		// A null return here or from readVolumeList makes getStoragePaths fall back.
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (storageManager == null)
			return null;
		if (externalStoragePath == null)
			externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Object[] vl = readVolumeList(storageManager);
		if (vl != null)
		{
			final ArrayList<String> list = new ArrayList<String>();

			Map<String, VolumeInfo> myLabels = new HashMap<String, VolumeInfo>(vl.length + 5);
			for (int i = 0; i < vl.length; i++)
			{
				Object v = vl[i];
				if (v == null)
					continue;
				String volPath = getVolumePath(v);
				String volDescription = getVolumeDescription(context, v);
				boolean volMounted = isVolumeMounted(storageManager, volPath);

				// With no description, getVolumeLabel is used; it reads the previous map or builds
				// a name from the path.
				if (volDescription == null || volDescription.length() == 0)
				{
					if (volPath != null && volMounted)
						volDescription = getVolumeLabel(volPath);
				}

				// Only volumes that have a path and a label and are mounted are listed.
				if (volPath != null && volDescription != null && volMounted)
				{
					boolean volRemovable = isVolumeRemovable(v);
					VolumeInfo volInfo = new VolumeInfo();
					volInfo.label = volDescription;
					boolean volPrimary = volPath.equals(externalStoragePath);
					list.add(volPath);
					myLabels.put(volPath, volInfo);
				}
			}

			volumeLabels = myLabels;
			return list;
		}
		else
			return null;
	}

	/**
	 * When simple is true, both reflection and mount parsing are skipped.
	 */
	public synchronized static ArrayList<String> getStoragePaths(Context context, boolean simple) {
		ArrayList<String> list;
		HashMap<String, VolumeInfo> labels;

		if (!simple)
		{
			list = collectVolumePaths(context);
			// A non-null list is returned even when it is empty.
			if (list != null)
				return list;
		}

		list = new ArrayList<String>();
		labels = new HashMap<String, VolumeInfo>(1);

		if (externalStoragePath == null)
			externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

		String storageState = Environment.getExternalStorageState();
		// Read-only media also counts as mounted; the primary path is labelled with R.string.n0.
		if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			list.add(externalStoragePath);

			VolumeInfo volInfo = new VolumeInfo();
			volInfo.label = context.getText(R.string.n0).toString();
			labels.put(externalStoragePath, volInfo);
		}

		if (simple)
		{
			volumeLabels = labels;
			return list;
		}

		Process process = null;
		InputStream inputStream = null;
		try
		{
			// stderr is merged into the output, and the output is read only when mount exits with
			// 0.
			process = new ProcessBuilder().command("mount")
					.redirectErrorStream(true).start();
			if (process.waitFor() == 0)
			{
				inputStream = process.getInputStream();
				StringBuilder buffLineSb = new StringBuilder();
				byte[] buff = new byte[4 * 1024];
				int readedCount = 0;
				do
				{
					// Reads 4 KB chunks and stops after any read that does not fill the buffer. A
					// read of -1 adds nothing.
					readedCount = inputStream.read(buff);
					for (int i = 0; i < readedCount; ++i)
					{
						// Each byte becomes one char, so only single-byte text maps correctly.
						char c = (char) buff[i];
						if (c == '\n')
						{
							parseMountLine(list, labels, buffLineSb.toString());
							buffLineSb.delete(0, buffLineSb.length());
						}
						else
						{

							buffLineSb.append(c);
						}
					}
				} while (readedCount == buff.length);
				// A final line with no newline is still parsed.
				if (buffLineSb.length() > 0)
					parseMountLine(list, labels, buffLineSb.toString());
			}
		} catch (Throwable ex)
		{
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Throwable e)
				{
				}
			}
		}

		destroyProcess(process);

		volumeLabels = labels;

		return list;
	}

	public synchronized static String getVolumeLabel(String path)
	{
		if (volumeLabels != null)
		{
			VolumeInfo volumeInfo = volumeLabels.get(path);
			if (volumeInfo != null)
				return volumeInfo.label;
		}

		// composing label
		String name = path.substring(path.lastIndexOf('/') + 1);
		// For example, "/storage/ext_sd" becomes "ext_sd", then "ext sd", then "Ext sd". A path
		// ending in '/' leaves an empty name, and substring(0, 1) then throws.
		name = name.replace('_', ' ').trim();
		name = name.substring(0, 1).toUpperCase(Locale.ENGLISH)
				+ name.substring(1);

		return name;
	}

	/**
	 * The description is resolved from getDescriptionId as a resource first, then from
	 * getDescription. Text starting with '@' is looked up as a resource name.
	 */
	static private String getVolumeDescription(Context context, Object volume)
	{
		String volDescription = null;
		try
		{
			Class<?> volumeClass = volume.getClass();
			Method m = volumeClass.getMethod("getDescriptionId");
			int descrId = (Integer) m.invoke(volume);
			volDescription = context.getString(descrId);
		} catch (Throwable e)
		{
		}
		if (volDescription != null && volDescription.length() != 0)
			return volDescription;

		try
		{
			volDescription = (String) volume.getClass().getMethod("getDescription").invoke(volume);
		} catch (Throwable e)
		{
			// Returns null when getDescription is not available.
			return volDescription;
		}
		try
		{
			if (volDescription.startsWith("@"))
			{
				// The name after '@' is looked up in the android package; 0 means it was not
				// found, so the raw text is kept.
				int res = context.getResources().getIdentifier(volDescription.substring(1), null, "android");
				if (res != 0)
					volDescription = context.getString(res);
			}
		} catch (Throwable e)
		{
		}
		return volDescription;
	}

	static private Object[] readVolumeList(StorageManager storageManager)
	{
		Object[] vl;
		try
		{
			Method method = storageManager.getClass().getMethod("getVolumeList");
			vl = (Object[]) method.invoke(storageManager);
		} catch (Throwable e)
		{
			// Returns null when getVolumeList cannot be called.
			vl = null;
		}
		return vl;
	}

	static private String getVolumePath(Object volume)
	{
		String path;
		try
		{
			Method m = volume.getClass().getMethod("getPath");
			path = (String) m.invoke(volume);
		} catch (Throwable e)
		{
			path = null;
		}
		return path;
	}

	static private boolean isVolumeMounted(StorageManager storageManager, String path)
	{
		boolean ret;
		try
		{
			Method method = storageManager.getClass().getMethod("getVolumeState", String.class);
			String volState = (String) method.invoke(storageManager, path);
			// Mounted and read-only both count; any failure, including a null state, gives false.
			ret = volState.equals(Environment.MEDIA_MOUNTED) || volState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		} catch (Throwable e)
		{
			ret = false;
		}
		return ret;
	}

	static private boolean isVolumeRemovable(Object volume)
	{
		boolean ret;
		try
		{
			Class<?> volumeClass = volume.getClass();
			Method m = volumeClass.getMethod("isRemovable");
			Boolean b = (Boolean) m.invoke(volume);
			ret = b;
		} catch (Throwable e)
		{
			// Defaults to true when isRemovable cannot be called.
			ret = true;
		}
		return ret;
	}

	private static void parseMountLine(final ArrayList<String> list, HashMap<String, VolumeInfo> labels, String line)
	{
		// Only lines with one of these filesystem tokens are used, and those mentioning asec or
		// apk are skipped.
		if (line.contains(" vfat ") || line.contains(" texfat ")
				|| line.contains(" tntfs "))
		{
			if (line.contains("asec") || line.contains("apk"))
				return;

			int start = -1;
			// An earlier prefix wins even if a later one appears first in the line.
			for (int i = 0; i < removablePrefixes.length; ++i)
				if ((start = line.indexOf(removablePrefixes[i])) != -1)
					break;

			if (start == -1)
				return;

			// The path runs to the next space, so "/dev/block/vold/179:1 /storage/sdcard1 vfat rw"
			// gives "/storage/sdcard1".
			int end = line.indexOf(' ', start);
			if (end == -1)
				return;
			String volumePath = line.substring(start, end);

			if (volumePath.equals(externalStoragePath))
				return;

			list.add(volumePath);

			VolumeInfo volInfo = new VolumeInfo();
			// This reads the previous static map, because the map being built is published only
			// afterwards.
			volInfo.label = getVolumeLabel(volumePath);
			labels.put(volumePath, volInfo);
		}
	}

	static class VolumeInfo
	{
		public String	label;
	}
}
