/*
 * Background thread that sends one voucher check to the URL in the voucher_verify_url resource and
 * reports through an ActivationListener. run calls requestVerification, which builds a GET query
 * from the key, product and site ids, device and manufacturer, plus optional imei, hash and check
 * flag. The first byte of a 2xx body goes to onResult, with a digit converted to its value. A
 * non-2xx status, a missing entity or a thrown error goes to onError. cancel suppresses later
 * callbacks but does not stop the request.
 */
package com.fenlerel.msdict.registration;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import com.fenlerel.msdict.viewer.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoucherVerifier extends Thread {

	private String key;
	private String imei;
	private String hash;
	private String siteId; 
	private String productId;
	private boolean checkOnly;
	private volatile boolean cancelled;
	private ActivationListener listener;
	/**
	 * Set when a response arrives and cleared once a body byte is read; if still set afterwards,
	 * no result was produced and onError fires.
	 */
	private boolean responded;
	private final String serverUrl;
	
  public VoucherVerifier(Context context, ActivationListener listener, String key, String imei, String hash, 
  		int productId, int siteId, boolean checkOnly) {
  	this.listener = listener;
	  this.serverUrl = context.getString(R.string.voucher_verify_url);
	  this.key = key;
	  this.imei = imei;
	  this.hash = hash;
	  // Product and site ids are kept as decimal strings for the query.
	  this.productId = new Integer(productId).toString();
	  this.siteId = new Integer(siteId).toString();
	  this.checkOnly = checkOnly;
  }
	
	private void requestVerification() throws ClientProtocolException, IOException {
		String device = Build.DEVICE;
		if (device == null) {
			device = "";
		}
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null) {
			manufacturer = "";
		}
		String url1 = String.format(serverUrl + "?key=%1$s&PID=%2$s&SiteID=%3$s&platform=16&device=%4$s&manufacturer=%5$s", 
				URLEncoder.encode(key, "UTF-8"),
				URLEncoder.encode(productId, "UTF-8"),
				URLEncoder.encode(siteId, "UTF-8"),
				URLEncoder.encode(device, "UTF-8"),
				URLEncoder.encode(manufacturer, "UTF-8"));
		if (imei != null) {
			url1 += "&imei=" + URLEncoder.encode(imei, "UTF-8");
		}
		if (hash != null) {
			url1 += "&hash=" + URLEncoder.encode(hash, "UTF-8");
		}
		if (checkOnly) url1 += "&check=true";

		// Prepare a request object
		HttpGet httpget = new HttpGet(url1); 
		
		// Execute the request 
		HttpResponse response = new DefaultHttpClient().execute(httpget);
		responded = true;
		// Get hold of the response entity
		int result = -1;
		if (response.getStatusLine().getStatusCode() / 100 == 2) {
			HttpEntity entity = response.getEntity();
			// If the response does not enclose an entity, there is no need 
			// to worry about connection release
			
			if (entity != null) {
				InputStream instream = entity.getContent();
				// Only one byte is read. '3' becomes 3, a non-digit byte keeps its code, and an
				// empty body gives -1, which still reaches onResult.
				result = instream.read();
				try {
				  instream.close();
				} catch (IOException ex) {};
				responded = false;
				if (result >= '0' && result <= '9') {
					result -= '0';
				}
				
				if (!cancelled) {
					notifyResult(result);
				}
			}
		}
		
		if (responded && !cancelled) {
			if (listener != null) {
				listener.onError(new NetworkErrorException("Activation failed."));
			}
		}
	}

	private void notifyResult(int result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		// Both flags are reset at start, so a cancel made before start has no effect.
		cancelled = false;
		responded = false;
		try {
			requestVerification();
		} catch (Throwable t) {
			if (!cancelled) {
				if (listener != null) {
					listener.onError(t);
				}
			}
		}
	}


}
