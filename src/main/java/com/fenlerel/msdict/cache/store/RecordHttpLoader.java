/*
 * Talks to the record server over HTTP: the base url plus &header returns the record count in a
 * response header, and plus &record= and an index returns one record's bytes. Each response must
 * carry the expected content type, or an IOException follows. A record response also sets
 * timestamp, which DownloadingRecordSource uses to detect a changed dictionary, and a redirect can
 * replace url for all later requests.
 */
package com.fenlerel.msdict.cache.store;

import app.log.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecordHttpLoader
{
	/**
	 * Base url that every request extends; loadRecord may replace it after a redirect.
	 */
	protected String url = null;
	protected String timestamp = null;

	public RecordHttpLoader(String url)
	{
		this.url = url;
	}

	/**
	 * 
	 * @param url
	 * @return Record Count
	 * @throws IOException 
	 */	
	private int requestRecordCount(String url) throws IOException
	{
		DebugLog.logDebug("[RecordHttpLoader] ",
				"Loading Record count:" + url);

		URL u = new URL(url);
		final int recordCount;
		
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		try
		{
			conn.connect();
			
			String contentType = conn.getContentType();
			if (contentType == null || !contentType.equals("aplication/x-msdict-header"))
				throw new IOException("Invalid server response.");
			
			// A missing or unparsable count header yields -1, and any count below 1 is rejected.
			recordCount = conn.getHeaderFieldInt("X-MSDict-Record-Count", -1);
			if (recordCount <= 0)
				throw new IOException("Invalid server response.");
			conn.getHeaderFieldInt("X-MSDict-Total-Length", 0);
		}
		finally
		{
			conn.disconnect();
		}
		
		DebugLog.logDebug("[RecordHttpLoader] ",
				"Record count loaded successfully:" + url
				+ ", RecordCount: " + recordCount + ".");
		return recordCount;
	}
	
	/**
	 * Redirects are followed by hand. When Location contains "&record=", the part before it
	 * becomes the base url, so later requests go there directly. Any other redirect fails with
	 * an IOException.
	 */
	private void loadRecord(int recordIndex, OutputStream target)
			throws IOException
	{
		DebugLog.logDebug("[RecordHttpLoader] ",
				"Loading record from: " + url + "&record=" + recordIndex);

		URL u = null;

		HttpURLConnection conn = null;
		try
		{
			while( true )
			{
				u = new URL( url + "&record=" + recordIndex );
				conn = (HttpURLConnection) u.openConnection();

				conn.setInstanceFollowRedirects( false );
				conn.connect();
				final int rc = conn.getResponseCode();
				// For example, a Location of y?d=1&record=5 sets url to y?d=1, and the request is
				// sent again there.
				if( rc >= 300 && rc < 400 )
				{
					final String location = conn.getHeaderField( "Location" );
					int p = location == null ? -1 : location.indexOf( "&record=" );
					conn.disconnect();
					if( p < 0 )
						throw new IOException( "Redirect without a record: " + location );
					url = location.substring( 0, p );
				}
				else
					break;
			}

			timestamp = conn.getHeaderField( "X-MSDict-Timestamp" );
			// A missing timestamp header becomes n/a, so such responses still compare equal to
			// each other.
			if( timestamp == null )
				timestamp = "n/a";

			final String contentType = conn.getContentType();
			if( contentType == null || !contentType.equals( "aplication/x-msdict-record" ) )
				throw new IOException( "Cannot load content-type from server or content-type wrong." );

			InputStream answerData = conn.getInputStream();
			copyStream( answerData, target );

			DebugLog.logDebug( "[RecordHttpLoader] ",
					"Record loaded successfully:" + url + "&record=" + recordIndex );
		}
		finally
		{
			if( conn != null )
			{
				conn.disconnect();
			}
		}
	}

	public void readRecord(int recordIndex, OutputStream target)
			throws IOException
	{
		loadRecord(recordIndex, target);
	}

	public int fetchRecordCount() throws IOException
	{
		return requestRecordCount(url + "&header");
	}
	
	void copyStream(InputStream input, OutputStream output) throws IOException
	{
		byte[] temp = new byte[65535];
		int read = 0;
		// Copies until read returns -1, and a read of 0 bytes just loops again; the target stream
		// is left open for the caller.
		while (read != -1)
        {
	         read = input.read(temp);
	         if (read > 0)
	         {
	             output.write(temp, 0, read);
	         }
        }
	}
	
	public String getUrl()
	{
		return url;
	}

	public String getTimestamp()
	{
		return timestamp;
	}	
}
