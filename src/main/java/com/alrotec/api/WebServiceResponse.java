/*
 * Holds a response body string and HTTP status code, built either from an Apache HttpResponse or
 * from an error message. After either constructor the body is never null. The status stays 0
 * unless a real status line was read.
 */
package com.alrotec.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class WebServiceResponse {
	
	public  String response_string = null;
	public  int status_code = 0;

	/**
	 * The body is read before the status. A null response or a missing status line leaves status
	 * 0, and a null response leaves the body "".
	 */
	public WebServiceResponse(HttpResponse response)
	{
		if ( response != null )
		{
			this.response_string = stringFromResponse(response);
			StatusLine statusLine = response.getStatusLine();
			if ( statusLine != null )
			{
				this.status_code = statusLine.getStatusCode();
			}
		}
		
		if ( this.response_string == null )
		{
			this.response_string = "";
		}
	}
	
	public WebServiceResponse(String string) {
		super();
		this.response_string = string;
		if ( this.response_string == null )
		{
			this.response_string = "";
		}
	}
	
	/**
	 * Returns at most the first 200 characters, so a 350-character body yields characters 0 to
	 * 199, and an empty body yields "".
	 */
	public String toString()
	{
		if ( this.response_string != null )
		{
			int count = response_string.length();
			if ( count > 200 )
			{
				count = 200;
			}
			if ( count > 0 )
			{
				return this.response_string.substring(0, count);
			}
		}
		return "";
	}
	
	/**
	 * Decodes the entity as UTF-8 in 65536-character chunks until read returns -1; a read of 0
	 * just loops again. The stream is closed and the content consumed even on error. An
	 * IllegalStateException or IOException returns "", discarding anything already read.
	 */
	public static String stringFromResponse(HttpResponse response)
	 {
		 if ( response == null )
		 {
			 return "";
		 }
		 String responseString = "";
		
		 HttpEntity entity = response.getEntity();
		 if ( entity != null ) {
		
		     InputStream instream = null;
			 try {
				String contentString;
				try {
					instream = entity.getContent();
				    char[] buffer = new char[65536];
				    StringBuilder out = new StringBuilder();
				    Reader in = new InputStreamReader(instream, "UTF-8");
				    int read; 
				    do {
			    	  read = in.read(buffer, 0, buffer.length);
				      if (read>0) {
				        out.append(buffer, 0, read);
				      }
				    } while (read>=0);
				    Log.w("WebServiceDebug", out.toString());
				    
					contentString = out.toString();
				} finally {
					if ( instream != null )
					{
						instream.close(); 
					}
					entity.consumeContent();
				}
				// only kept once the stream was closed and the content consumed without error
				responseString = contentString;

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		 
		 return responseString; 
	 }

}
