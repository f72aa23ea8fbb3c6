/*
 * Keeps one process-wide record of the app's registration and trial state, created once the lookup
 * index is ready. load() restores the record from an encrypted private file, then from copies on
 * the storage volumes, then from DeviceIdentifier activation data, and otherwise starts a fresh
 * trial. It then writes the record back to every location and may start a server check whose
 * result arrives in ServerCallbackImpl. Trial days are whole days since the epoch from today(),
 * and consumeDays keeps the count from growing when the clock moves. Most state changes run
 * synchronized on the instance and end with save().
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import com.fenlerel.msdict.viewer.catalog.DictionaryCatalog;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

public class RegistrationManager {
	
	/**
	 * Status codes are stored as ints in the saved record; any value other than
	 * STATE_NOT_REGISTERED also makes a key string follow in that record.
	 */
	private static final int STATE_NOT_REGISTERED = 0;
    private static final int STATE_WRONG_KEY = 1;
    private static final int STATE_REGISTERED = 2;
    private static final int STATE_REGISTERED_OFFLINE = 3;
    private static final int STATE_OFFICE_PRODUCT = 4;

    private int status;				// application status
    private String key;				// registration key
    private boolean registered;		// value to decide if the status is activated
    private String extra;
    private String deviceSerial;
    /**
     * Set by load when a recomputed hash differs from deviceHash while the device is registered
     * online; it stays until the server callback adopts it as deviceHash.
     */
    private String pendingId;		// newly computed device hash awaiting confirmation
    private String deviceHash;		// hashed device identifier
    private int savedDays; 			// first time the user used the dict product
    /**
     * Holds the day index from today(); remainingDays() sets it to -1 once the count reaches zero,
     * so later calls keep returning zero.
     */
    private int expiryDay;			// day the trial started, -1 once it ran out
    /**
     * consumeDays compares today() against this value to find out whether the clock moved
     * backwards.
     */
    private int lastDay;			// last recorded system day
    private int remainingDays;		// remaining days of the trial period
    
    private boolean needsRefresh;	// device hash has to be recomputed
    /**
     * Stored in milliseconds; isExpired treats a gap of more than one day in either direction as
     * stale.
     */
    private long lastCheck;			// last server synchronization date
    
    private boolean premium;
    private int counter;
    private int version;			// code version
    /**
     * Read from the record's format field, or 0 when the record has none, which makes updateStatus
     * request a hash refresh; writeState always writes 3.
     */
    private int attempts = 3;		// stored data format version
    
    /**
     * kind comes from usageRevenue and flag from usageKind; both are passed to VoucherVerifier
     * through getKind and getFlag.
     */
    private final int kind;
    private final int flag;
    private final int initialDays;
    
    /**
     * Holds the application context weakly, and callers return or skip saving when it has been
     * cleared.
     */
    private WeakReference<Context> contextRef;
	
    /**
     * Builds "<path>/<dirSuffix>/.nomedia", adding a slash only when needed, so "/sdcard" and
     * "/sdcard/" give the same file. dirSuffix must already be set by initCrypto.
     */
    private final File noMediaFile(Context context, String path)
    {
        String dir2 = path;
        if (!dir2.endsWith("/"))
            dir2 += "/";
        return new File(dir2 + dirSuffix + "/.nomedia");
    }

    /**
     * Build.SERIAL only exists from API level 9, so older devices return null and computeDeviceId
     * moves on to a random id.
     */
    private String serialNumber(Context context)
    {
        String result;
        if (Build.VERSION.SDK_INT >= 9)
            result = Build.SERIAL;
        else
            result = null;

        return result;
    }

    /**
     * Only the first call creates the instance, and later calls are ignored along with their
     * arguments. Callbacks queued by start() run after the instance is assigned, so getInstance()
     * is non-null inside onReady, and the list is then emptied.
     */
    public static void init(Context context, int initialDays, short usageRevenue, short usageKind, short usageFlag)
    {
        if (instance == null)
        {
            instance = new RegistrationManager(context.getApplicationContext(), initialDays, usageRevenue, usageKind, usageFlag);
            if (pendingCallbacks.size() > 0)
            {
                for (RegistrationCallback callback : pendingCallbacks)
                    callback.onReady();
                pendingCallbacks.clear();
            }
        }
    }

	/**
	 * remainingDays starts at initialDays and lastDay at 0. load may overwrite both from the
	 * stored record or from the legacy preferences.
	 */
	private RegistrationManager(Context context, int initialDays, short usageRevenue, short usageKind, short usageFlag) {
		this.contextRef = new WeakReference<Context>(context);
		this.initialDays = initialDays;
        this.lastDay = 0;
        this.remainingDays = initialDays;
        this.kind = ((int) usageRevenue);
        this.flag = ((int) usageKind);
        load(usageRevenue, usageKind, usageFlag);
	}
    
    /**
     * initCrypto must run first, because readState and noMediaFile depend on the cipher, key and
     * dirSuffix it sets. Each fallback source runs only when the one before it produced nothing.
     */
    private void load(short usageRevenue, short usageKind, short customerSite)
    {
        synchronized (this)
        {
            Context context = (Context) contextRef.get();
            if (context == null)
                return;

            initCrypto(context);
            boolean readingSuccess = loadFromStorage(context);
            if (!readingSuccess)
                readingSuccess = checkPreviousRegistration(context);
            if (!readingSuccess)
                readingSuccess = checkNewRegistration(context, usageRevenue, usageKind, customerSite);
            logStatus(readingSuccess);
            // The version read from the record is always replaced by the current app version code
            // before the next save.
            version = AppUtils.getVersionCodeQuietly(contextRef.get());
            // No source had data, so a fresh trial starts today. attempts is set to 3 so
            // updateStatus does not ask for a hash refresh.
            if (!readingSuccess)
            {
                deviceHash = computeDeviceId(context);
                this.expiryDay = today();
                this.lastDay = today();
                this.registered = false;
                this.status = STATE_NOT_REGISTERED;
                this.key = null;
                this.attempts = 3;
                this.deviceSerial = (String) DeviceIdentifier.resolveDeviceId(context).first;
            }
            else
            {
                // After a successful load, deviceHash can only be null when the state came from
                // one of the two activation checks, because neither of them sets it.
                if (deviceHash == null)
                {
                    deviceHash = computeDeviceId(context);
                    this.attempts = 3;
                }
                if (deviceSerial == null)
                    deviceSerial = (String) DeviceIdentifier.resolveDeviceId(context).first;
            }

            // A lastDay of 0 means no day was ever recorded, for example when the preferences or
            // an older record held nothing.
            if (lastDay == 0)
                this.lastDay = today();

            // When savedDays was never stored, the trial start day is used, or today when the
            // trial has already run out (expiryDay is -1).
            if (savedDays == 0)
            {
                if (this.expiryDay == -1)
                    this.savedDays = today();
                else
                    this.savedDays = this.expiryDay;
            }

            updateStatus(context);
            // If the recomputed hash matches, the refresh is simply dropped. If it differs and the
            // device is not registered online, the new hash is taken at once. For an online
            // registration the old hash stays and pendingId is kept, so scheduleServerCheck
            // reports both and onResult performs the swap.
            if (needsRefresh)
            {
                this.pendingId = computeDeviceId(context);
                if (!pendingId.equals(deviceHash))
                {
                    if (!registered || status != STATE_REGISTERED)
                    {
                        this.deviceHash = pendingId;
                        this.needsRefresh = false;
                        this.pendingId = null;
                    }
                }
                else
                {
                    this.needsRefresh = false;
                    this.pendingId = null;
                }
            }

            // The record is saved before the server check, so any hash taken above is persisted
            // even if the check never answers.
            save(context);
            scheduleServerCheck(context);

        }

    }
    
    // static entry points that initialize the manager once the lookup index is ready
    
    public static void start(Context context) {
    	RegistrationManager.start(context, null);
    }

	/**
	 * Before init, the callback is queued and the instance is built now or once the lookup index
	 * at 0 is available. After init, the callback runs right away on the caller's thread. If start
	 * is called twice before init, both callbacks are queued and each runs once.
	 */
	public static void start(Context context, RegistrationCallback callback) {
        if(RegistrationManager.getInstance() == null) {
            if(callback != null) {
                pendingCallbacks.add(callback);
            }

            LookupManager lookupManager = LookupManager.getInstance(context);
            if(lookupManager.hasIndex()) {
                RegistrationManager.initFromLookup(context);
            } else {
            	lookupManager.lookupAtWithCallback(0, new Runnable() {
                    @Override public void run() {
                    	RegistrationManager.initFromLookup(context);
                    }
                });
            }
        }
        else if(callback != null) {
            callback.onReady();
        }
    }

    public interface RegistrationCallback {
        void onReady();
    }
	
    /**
     * Accepts exactly 13 ASCII digits. For example, "1234567890123" passes, while "123456789012a"
     * and any 12-digit string fail.
     */
    public static boolean isValidKey(final String targetKey)
    {
        final boolean decimalLength = 13 == targetKey.length();
        if (decimalLength)
        {
            int i;
            char decimal =0;
            for (i = 0; i < targetKey.length(); i++)
            {
            	decimal = targetKey.charAt(i);
            	
                if ((decimal < '0' || decimal > '9'))
                {
                	return false;
                }
            }

            return true;
        }

        return false;
    }
    
    private boolean isExpired()
    {
        // abs also treats a lastCheck that lies ahead of the clock by more than 86,400,000 ms (one
        // day) as stale.
        return Math.abs(System.currentTimeMillis() - lastCheck) > 86400000;
    }
    
    private boolean loadFromStorage(Context context)
    {
        // In legacy mode the four day counters come from TrialPrefs, and readState skips those
        // fields because the file does not hold them.
        if(useLegacy) {
        	expiryDay = TrialPrefs.getFirstDay(contextRef.get(), today());
        	savedDays = TrialPrefs.getInstallDay(contextRef.get(), savedDays);
        	lastDay = TrialPrefs.getPreviousActiveDay(contextRef.get(), lastDay);
        	remainingDays = TrialPrefs.getTrialDaysLeft(contextRef.get(), remainingDays);
        }
        // deviceHash serves as the success marker. It is cleared here, and readState also clears
        // it on any read failure.
        this.deviceHash = null;
        
        try
        {
            // The private app file is tried first. A missing file just falls through to the
            // storage copies.
            readState(context, context.openFileInput(".mssnDatabase2"));
        }
        catch (FileNotFoundException e)
        {
        }
        if (this.deviceHash == null)
        {
        	Iterable<String> paths = StorageVolumes.getStoragePaths(context, false);
        	
        	 Iterator<String> iterator = paths.iterator();
        	 
        	 // Each storage copy is tried in turn, and the loop stops at the first copy that
        	 // yields a hash.
        	 while(iterator.hasNext()) {
        		 String path = iterator.next();
	            File noMedia = noMediaFile(context, path);
	            if (noMedia.exists())
	            {
	                try
	                {
	                    readState(context, new FileInputStream(noMedia));
	                }
	                catch (FileNotFoundException e)
	                {
	                }
	                if (this.deviceHash != null)
	                    break;
	            }
	            
	        }
        }
        
        return this.deviceHash != null;
    }

	/**
	 * Fields are read in the same order writeState writes them: hash, expiryDay (non-legacy),
	 * registered, status, key (when status is not 0), version, format, and then blocks that depend
	 * on the format, followed by optional trailing fields. Any failure in the required part nulls
	 * deviceHash, but fields already read keep their new values.
	 */
	private void readState(Context context, FileInputStream fis)
    {
        InputStream is = fis;
        DataInputStream dis = null;
        try
        {
            Cipher cipher = this.cipher;
            if (cipher != null)
                try
                {
                    // Mode 2 is Cipher.DECRYPT_MODE. If initialising the cipher fails, the file is
                    // read as plain bytes.
                    cipher.init(2, secretKey);
                    is = new CipherInputStream(fis, this.cipher);
                }
                catch (Throwable localThrowable)
                {
                    is = fis;
                }
            dis = new DataInputStream(is);
            deviceHash = dis.readUTF();
            if(!useLegacy)
            	expiryDay = dis.readInt();
            registered = dis.readBoolean();
            status = dis.readInt();
            if (status != STATE_NOT_REGISTERED)
                key = dis.readUTF();
            version = 0;
            // set when the stored data has no version field
            int i = 1;
            try
            {
            	version = dis.readInt();
                i = 0;
            } catch (Throwable localThrowable)
            {
            }

            attempts = 0;
            if (i == 0)
                try
                {
                	attempts = dis.readInt();
                }
                catch (Throwable localThrowable3)
                {
                }

            // Format 1 added needsRefresh and lastCheck, format 2 the serial, and format 3 premium
            // and counter. Older records keep the current values, or get a freshly resolved
            // serial.
            if (attempts >= 1)
            {
                needsRefresh = dis.readBoolean();
                lastCheck = dis.readLong();
            }
            if (attempts >= 2)
                deviceSerial = dis.readUTF();
            else
                deviceSerial = (String) DeviceIdentifier.resolveDeviceId(context).first;
            if (attempts >= 3)
            {
                premium = dis.readBoolean();
                counter = dis.readInt();
            }
            
            // Each trailing field is read in its own try, so a record written without them still
            // loads and keeps the current in-memory values.
            if(!useLegacy) {
            	try {
            		savedDays = dis.readInt();
            	} catch(Exception e) {}
            	
            	try {
            		lastDay = dis.readInt();
            	} catch(Exception e) {}
            	
            	try {
					remainingDays = dis.readInt();
				} catch(Exception e) {}
            }
            
            try {
            	extra = dis.readUTF();
            }
            catch (Exception e) {}
        }
        catch (Throwable localThrowable1)
        {
            deviceHash = null;
        } finally
        {
        	// Each stream layer is closed separately, so one failed close does not stop the
        	// others.
        	if (dis != null)
        		try
        		{
        			dis.close();
        		}
        		catch (IOException localIOException4)
        		{
        		}
        	if ((is != fis) && (is != null))
        		try
        		{
        			is.close();
        		}
        		catch (IOException localIOException3)
        		{
        		}
        	if (fis != null)
        		try
        		{
        			fis.close();
        		}
        		catch (IOException localIOException2)
        		{
        		}

        }
    }
    
    /**
     * Reports success only when ActivationFile says the device is activated and DeviceIdentifier
     * holds a device id. State is then set to STATE_OFFICE_PRODUCT with an empty key, and
     * deviceHash is left for load to compute.
     */
    private boolean checkPreviousRegistration(Context context)
    {
        boolean result = false;
        if (ActivationFile.isActivated(context))
        {
            DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
            deviceIdentifier.init(DeviceCodes.version, (short) initialDays);
            if (deviceIdentifier.hasDeviceId())
            {
                result = true;
                registered = true;
                status = STATE_OFFICE_PRODUCT;
                key = "";
            }
        }
        return result;
    }
    
    /**
     * Returns true whenever a device id exists, even when validation fails. In that case the state
     * becomes unregistered, with the trial starting today. The identifier's label becomes
     * deviceSerial before its storage is cleared.
     */
    private boolean checkNewRegistration(Context context, short usageRevenue, short usageKind, short usageFlag)
    {
        boolean result = false;
        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
        deviceIdentifier.init(DeviceCodes.version, (short) initialDays);
        if (deviceIdentifier.hasDeviceId())
        {
            deviceIdentifier.update(usageRevenue, usageKind, usageFlag);
            deviceIdentifier.validate();
            if (deviceIdentifier.isValid())
            {
                key = DeviceCodes.formatCode(deviceIdentifier.getCurrentResult());
                registered = true;
                status = STATE_REGISTERED_OFFLINE;
            }
            else
            {
                key = null;
                registered = false;
                status = STATE_NOT_REGISTERED;
            }
            result = true;
            expiryDay = today();
            deviceSerial = deviceIdentifier.getLabel();
            deviceIdentifier.clearStorage();
        }
        return result;
    }
    
    /**
     * Product and site values come from the lookup counts unless a callback interface supplies its
     * own. The maximum index range becomes the trial length, and 7 is passed as usageFlag. The
     * short casts wrap any value above 32767.
     */
    private static void initFromLookup(Context context)
    {
    	LookupManager lookupManager;
        lookupManager = LookupManager.getInstance(context);
        int revenueScheme;
        int customerSite;
        if (lookupManager.hasIndex())
        {
        	revenueScheme = lookupManager.getPendingCount();
        	customerSite = lookupManager.getDownloadCount();
            int initialTrial = lookupManager.getMaxIndexRange();
            DictionaryCatalog.ProductSite callbackInfo = lookupManager.getCallbackInterface();
            if (callbackInfo != null)
            {
            	revenueScheme = callbackInfo.getProductId();
            	customerSite = callbackInfo.getSiteId();
            }
            
            init(context, (short)initialTrial, (short) revenueScheme, (short) customerSite, (short) 7);
        }
    }
    
    /**
     * Runs only for an online registration (STATE_REGISTERED) when a hash change is pending or the
     * last check is over a day old. The verifier gets the old hash as the active id and the new
     * one as the server id.
     */
    private void scheduleServerCheck(Context context)
    {
        boolean result = registered && status == STATE_REGISTERED && (pendingId != null || isExpired());
        if (result)
        {
        	VoucherVerifier verifier = new VoucherVerifier(context, new ServerCallbackImpl(), key, getActiveId(), getServerId(), getKind(), getFlag(), true);
            verifier.start();
        }
    }
    
    private void logStatus(boolean reading)
    { 
        if (reading)
        {
            boolean isRegistered = registered;
        }
    }
    
    /**
     * In legacy mode the day counters go to TrialPrefs and a backup is requested even when there
     * is no hash. The file copies are written only once deviceHash is set.
     */
    private void save(Context context)
    {
    	if(useLegacy) {
    		TrialPrefs.setFirstDay(contextRef.get(), expiryDay);
    		TrialPrefs.setInstallDay(contextRef.get(), savedDays);
    		TrialPrefs.setPreviousActiveDay(contextRef.get(), lastDay);
    		TrialPrefs.setTrialDaysLeft(contextRef.get(), remainingDays);
    		MSBackupAgent.requestBackup(context);
    	}
        
        if (this.deviceHash == null)
            return;

        try
        {
            // Mode 0 is Context.MODE_PRIVATE, so the file is overwritten and private to the app.
            writeState(context.openFileOutput(".mssnDatabase2", 0));
        }
        catch (FileNotFoundException localFileNotFoundException)
        {
        }
        
        Iterable<String> paths = StorageVolumes.getStoragePaths(context, false);
        Iterator<String> it = paths.iterator();
        
        // On each storage volume the directory is created, the old copy is deleted, and a new copy
        // is written. A failure on one volume is ignored, and the loop moves on to the next.
        while(it.hasNext()) {
        	String path = it.next();
        		
            File noMedia = noMediaFile(context, path);
            noMedia.getParentFile().mkdirs();
            noMedia.delete();
            try
            {
                writeState(new FileOutputStream(noMedia));
            }
            catch (FileNotFoundException localFileNotFoundException1)
            {
            }
        }
    }

	private void writeState(FileOutputStream fileOutputStream) {
		DataOutputStream out;
        out = null;
        OutputStream os = fileOutputStream;
        CipherOutputStream cos = null;
        try
        {
            Cipher cipher = this.cipher;
            if (cipher != null)
                try
                {
                    // Mode 1 is Cipher.ENCRYPT_MODE. If initialising the cipher fails, os stays
                    // the plain file stream and the record is written unencrypted.
                    cipher.init(1, secretKey);
                    cos = new CipherOutputStream(fileOutputStream, this.cipher);
                    os = cos;
                }
                catch (Throwable localThrowable)
                {
                }

            out = new DataOutputStream(os);
            out.writeUTF(deviceHash);
            if(!useLegacy)
            	out.writeInt(expiryDay);
            out.writeBoolean(registered);
            out.writeInt(status);
            if (status != STATE_NOT_REGISTERED)
                out.writeUTF(key);
            out.writeInt(version);
            // The format is always written as 3 and all three optional blocks follow, so readState
            // reads every one of them back.
            out.writeInt(3);
            out.writeBoolean(needsRefresh);
            out.writeLong(lastCheck);
            out.writeUTF(deviceSerial);
            out.writeBoolean(premium);
            out.writeInt(counter);
            
            if(!useLegacy) {
                out.writeInt(savedDays);
                out.writeInt(lastDay);
                out.writeInt(remainingDays);
            }
            
            try {
            	// writeUTF throws on a null extra. That exception is caught here, so the field is
            	// simply left out, and readState tolerates its absence.
            	out.writeUTF(extra);
            }
            catch (Exception e) {}
            
            // Closing the DataOutputStream also closes the CipherOutputStream, which writes the
            // final cipher block. Without this close an encrypted file would be cut short.
            out.close();
        }
        catch (Throwable e1) {
        	if(out != null) try {
				out.close();
			} catch (IOException e) {}
        }
    }
    
    private void updateStatus(Context context)
    {
        // Only records without a format field (attempts 0) force the device hash to be recomputed
        // in load.
        if((attempts < 1)) {
        	needsRefresh = true;
        }
    }
    
    /**
     * Hashes the ASCII bytes with SHA-1 and Base64-encodes the result with flags 10 (URL_SAFE |
     * NO_WRAP). The 20-byte digest becomes 28 characters with no '/' or newline, so it can be used
     * as a directory name.
     */
    private String sha1Base64(String input)
    {
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        try {
			messageDigest.update(input.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return Base64.encodeToString(messageDigest.digest(), 10);
    }
    
    /**
     * i is the day count computed by remainingDays. If today is before lastDay, the stored count
     * drops by one; for example, a stored count of 10 returns 9. If i exceeds the stored count,
     * the days since lastDay are subtracted instead; for example, stored 5 with lastDay 100 and
     * today 102 returns 3. Otherwise i is stored. A zero or negative i returns 0 without changing
     * state.
     */
    private int consumeDays(int i)
    {
        synchronized (this)
        {
        	int day = today();
        	int result = i;
        	
            if (i > 0)
            {
                if (day < this.lastDay)
                {
                    result = this.remainingDays - 1;
                    this.remainingDays = result;
                }
                else if (i > this.remainingDays)
                {
                    if (day != this.lastDay)
                        remainingDays -= day - this.lastDay;
                    result = this.remainingDays;
                }
                else
                    this.remainingDays = i;
                // Only a positive count updates lastDay and saves, so an expired trial no longer
                // rewrites the record on every call.
                this.lastDay = day;
                Context context = (Context) contextRef.get();
                if (context != null)
                    save(context);
            }
            else
            {
                if (i < 0)
                    result = 0;
            }
            return result;
        }
    }
    
    private void initCrypto(Context context)
    {
        // The storage directory name is "." followed by the hashed package name, so it is hidden
        // and differs for each package.
        dirSuffix = "." + sha1Base64(context.getPackageName());
        byte[] key = "STORAGE_KEY_PLACEHOLDER".getBytes();
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, giving a 128-bit AES key. If MD5 is unavailable, the raw bytes
            // are used as the key.
            key = digest.digest(key);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            key = spec.getEncoded();
        }
        catch (Throwable localThrowable1)
        {
        }
        this.secretKey = new SecretKeySpec(key, "AES");
        try
        {
            // If AES is unavailable, cipher stays null, and both readState and writeState then
            // work on plain bytes.
            this.cipher = Cipher.getInstance("AES");
        }
        catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
        {
        }
        catch (NoSuchPaddingException localNoSuchPaddingException)
        {
        }
    }
    
    /**
     * Tries, in order, the telephony id, the Wi-Fi MAC, Build.SERIAL and finally a random UUID,
     * then returns only the hash. When only the UUID is available, every call gives a different
     * hash, so load's refresh always sees a change.
     */
    private String computeDeviceId(Context context)
    {
        String deviceId = telephonyId(context);
        if (deviceId == null)
            deviceId = macAddress(context);
        if (deviceId == null)
            deviceId = serialNumber(context);
        if (deviceId == null)
            deviceId = randomId(context);
        String message = "Device Id is |" + deviceId + "|";
        return sha1Base64(deviceId);
    }
    
    private String randomId(Context context)
    {
        return UUID.randomUUID().toString();
    }
    
    public static int today()
    {
        // Counts whole UTC days since the epoch; for example, 86,400,000 ms gives day 1 and
        // 86,399,999 ms gives day 0.
        return (int) (System.currentTimeMillis() / 86400000);
    }
    
    private String telephonyId(Context context)
    {
        String id;
        try
        {
            id = null;
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so devices without a phone radio
            // skip this source. Any exception, such as a missing permission, also yields null.
            if (tm != null && tm.getPhoneType() != 0)
            {
                String type = "Device type is " + tm.getPhoneType();
                id = tm.getDeviceId();
                String message = "Device id from phone is |" + id + "|";
            }
        }
        catch (Throwable e)
        {
            id = null;
        }
        return id;
    }
    
    public static RegistrationManager getInstance() {
        return instance;
    }
    
    private String macAddress(Context context) {
        String deviceId;
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (manager != null)
        {
            WifiInfo info;
            deviceId = null;
            try
            {
            	info = manager.getConnectionInfo();
                String message;
                if (info != null)
                {
                    deviceId = info.getMacAddress();
                    message = "Mac address is |" + deviceId + "|";
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            deviceId = null;
        }
        return deviceId;
    }
    
    /**
     * Reads exactly the first 13 bytes of the classpath resource "/Resources/key". Any non-digit,
     * including end of stream (-1), returns null, so a result always passes isValidKey.
     */
    public String readKeyFile() {
        InputStream is = null;
        String result = null;
        try {
        	Class<? extends RegistrationManager> cl = getClass();
        	String resLocation = "/Resources/key";
        	
            is = cl.getResourceAsStream(resLocation);
            if(is != null) {
            	StringBuilder sb = new StringBuilder(13);
            	
            	for(int i = 0; i < 13; ++i) {
            		int c = is.read();
            		
            		if(c < '0' || c > '9') return null;
            		
            		sb.append((char)c);
            	}
            	
                if (sb.length() == 13) result = sb.toString();
            }
        }
        catch(Throwable t) {
        } finally {
        	if(is != null) {
        		try {
					is.close();
				} catch (Throwable e) {
				}
        	}
        }
        
        return result;
    }

	/**
	 * True means the day counters go to TrialPrefs and are left out of the file record. Reading
	 * and writing must use the same value, because it changes the record layout.
	 */
	boolean useLegacy = true;
	private String dirSuffix;
	private SecretKeySpec secretKey;
	private Cipher cipher;
	private static RegistrationManager instance;

	/**
	 * Filled by start() before the instance exists, and drained and cleared by init().
	 */
	public static List<RegistrationCallback> pendingCallbacks = new ArrayList<RegistrationManager.RegistrationCallback>();

	public int getKind() {
		synchronized (this) {
			return kind;
		}
	}

	public int getFlag() {
		synchronized (this) {
			return flag;
		}
	}

	/**
	 * Calls remainingDays(), which can also update and save state. In offline mode that returns
	 * -1, so an unregistered user counts as exhausted.
	 */
	public boolean isTrialExhausted() {
		synchronized (this) {
			return !registered && remainingDays() <= 0;
		}
	}

	public synchronized boolean isRegistered() {
		return registered;
	}

	public synchronized boolean isPremium() {
		return premium;
	}

	/**
	 * Only the key's format is checked here. A 13-digit key sets STATE_REGISTERED, so the server
	 * check in the next load's scheduleServerCheck covers it; anything else sets STATE_WRONG_KEY,
	 * and registered follows from the status.
	 */
	public void setKey(String key) {
		synchronized (this) {
			this.key = key;

			if (isValidKey(key))
				status = STATE_REGISTERED;
			else
				status = STATE_WRONG_KEY;
			
			registered = status == STATE_REGISTERED;
			
			Context context = (Context) contextRef.get();
            if (context != null) save(context);
		}
	}
	
	/**
	 * Stored as the record's trailing string on the next write, which happens right here.
	 */
	public void setExtra(String extra) {
		this.extra = extra;
		Context context = contextRef.get();
		save(context);
	}

	public int remainingDays() {
		synchronized (this) {
			// Offline mode returns -1 without touching the trial state.
			if (LookupManager.getInstance(contextRef.get()).isOfflineMode())
				return -1;
			
			int day = today();
            int daysLeft;
            final int usageValid = expiryDay;

            // Days left is initialDays minus the days since expiryDay. For example, 30 days
            // starting on day 100, checked on day 110, gives 20. A today earlier than the start
            // day gives 0.
            if (usageValid >= 0 && day >= usageValid)
            	daysLeft = initialDays - (day - usageValid);
            else 
            	daysLeft = 0;
            if (daysLeft < 0)
            	daysLeft = 0;
            // The first time the count hits zero, the start day is replaced with -1 and saved.
            // Every later call then computes 0, including after a clock set back before the start
            // day.
            if (daysLeft == 0 && usageValid != -1) {
            	this.expiryDay = -1;
            	Context context = (Context) contextRef.get();
            	if (context != null) save(context);
            }

            return consumeDays(daysLeft);
		}
	}

	/**
	 * Counts whole days from savedDays to today().
	 */
	public int getElapsedDays() {
		return today() - getSavedDays();
	}

	public String getDeviceHash() {
		return deviceHash;
	}

	/**
	 * While a hash change is pending, the server sees the new hash; otherwise it sees the current
	 * one.
	 */
	public String getServerId() {
		synchronized (this) {
			return (pendingId == null) ? deviceHash : pendingId;
		}
	}

	public int getSavedDays() {
		return savedDays;
	}

	/**
	 * Non-null only while a change is pending, and then it is the old hash the server already
	 * knows.
	 */
	public synchronized String getActiveId() {
		return pendingId == null ? null : deviceHash;
	}
	
	 /**
	  * Receives the VoucherVerifier result that scheduleServerCheck asked for, with the instance's
	  * lock held while it runs.
	  */
	 class ServerCallbackImpl implements ActivationListener {

        @Override
		public void onResult(int result)
        {
            synchronized (RegistrationManager.this)
            {
                Context context = contextRef.get();
                if (context == null)
                    return;

                // A pending hash is adopted whatever the result. A nonzero result then clears the
                // registration.
                if (pendingId != null)
                {
                    deviceHash = pendingId;
                    needsRefresh = false;
                    pendingId = null;
                }
                if (result != 0)
                {
                    status = STATE_NOT_REGISTERED;
                    key = null;
                    registered = false;
                }
                // Recording the check time keeps isExpired from starting another check within the
                // next day. onError leaves lastCheck unchanged, so the next load tries again.
                lastCheck = System.currentTimeMillis();
                save(context);
            }
        }

        @Override
		public void onError(Throwable err)
        {
        }
    }
}
