/*
 * Builds REST URLs and performs blocking HTTP GET or POST calls through the Apache HttpClient,
 * returning the body as a String or an InputStream. Every public send method funnels into
 * sendTextRequestForStringContent or sendTextRequestForStreamContent, which both call
 * sendTextRequest; a non-empty payload selects POST and anything else selects GET. Failures
 * surface as SparkHttpClientException, whose error code is either the HTTP status or one of that
 * class's custom codes. No state is shared between calls: each request builds its own client with
 * its own timeouts.
 */
package com.torletro.spark.httpclient;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SparkHttpClient
{
	private static final String DEBUG_TAG = "SparkHttpClient";
	/**
	 * Milliseconds; used by the overloads without a timeout argument, for both the connect and the
	 * read timeout.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT = 30000; // 30  seconds.

	public static String generateRestURL(String baseUrl,
										String pathUrl,
										HashMap<String, String> parameters)
	{
		String url = baseUrl;
		if(!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://" + url;
		}

		if(url.endsWith("/"))
		{
			url = url.substring(0, url.length()-1);
		}

		if(pathUrl.startsWith("/"))
		{
			url += pathUrl;
		}
		else
		{
			url += "/" + pathUrl;
		}

		if(parameters.size() > 0)
		{
			url += "?";
		}

		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();

			try
			{
				// The first pair follows the "?" directly; later pairs are separated by "&".
				url += (url.endsWith("?") ? "" : "&");
				url += (URLEncoder.encode( key,"utf-8") + "=" + URLEncoder.encode(value, "utf-8"));
			}
			catch( Exception e)
			{
				e.printStackTrace();
				Log.d(DEBUG_TAG,e.getMessage());
			}
		}
		Log.d(DEBUG_TAG,"generateRestURL: " + url);

		return url;
	}

	/**
	 * The overloads below differ only in which of payload, headers and timeout they fix; a null or
	 * empty payload on a POST overload still sends a GET, and any headers are then dropped.
	 */
	public static String sendGetRequest(String url) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, null, null, DEFAULT_HTTP_TIMEOUT);
	}

	public static InputStream sendGetRequestForStreamContent(String url) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, null, null, DEFAULT_HTTP_TIMEOUT);
	}

	public static String sendGetRequest(String url, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, null, null, timeout);
	}

	public static InputStream sendGetRequestForStreamContent(String url, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, null, null, timeout);
	}

	public static String sendPostRequest(String url, String payload) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, payload, null, DEFAULT_HTTP_TIMEOUT);
	}

	public static InputStream sendPostRequestForStreamContent(String url, String payload) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, payload, null, DEFAULT_HTTP_TIMEOUT);
	}

	public static String sendPostRequest(String url, String payload, HashMap<String, String> headers) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, payload, headers, DEFAULT_HTTP_TIMEOUT);
	}

	public static InputStream sendPostRequestForStreamContent(String url, String payload, HashMap<String, String> headers) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, payload, headers, DEFAULT_HTTP_TIMEOUT);
	}

	public static String sendPostRequest(String url, String payload, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, payload, null, timeout);
	}

	public static InputStream sendPostRequestForStreamContent(String url, String payload, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, payload, null, timeout);
	}

	public static String sendPostRequest(String url, String payload, Map<String,String>  headers, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStringContent(url, payload, headers, timeout);
	}

	public static InputStream sendPostRequestForStreamContent(String url, String payload, Map<String,String>  headers, int timeout) throws SparkHttpClientException
	{
		return sendTextRequestForStreamContent(url, payload, headers, timeout);
	}

	/**
	 * Passes SparkHttpClientException through unchanged so the HTTP status or network code
	 * survives; any other failure, including runtime errors from the request or a null entity,
	 * becomes ERROR_RESPONSE_FORMAT_CONVERSION (480). The caller owns the returned stream.
	 */
	protected static InputStream sendTextRequestForStreamContent(String url, String payload, Map<String,String>  headers,  int timeout) throws SparkHttpClientException
	{
		try
		{
			HttpEntity entity = sendTextRequest(url, payload, headers, timeout);
			return entity.getContent();
		}
		catch (SparkHttpClientException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.d(DEBUG_TAG, "sendTextRequestForStreamContent failed: " + e.getMessage());

			throw new SparkHttpClientException(SparkHttpClientException.ERROR_RESPONSE_FORMAT_CONVERSION, e.getMessage());
		}
	}

	protected static String sendTextRequestForStringContent(String url, String payload, Map<String,String>  headers,  int timeout) throws SparkHttpClientException
	{
		try
		{
			HttpEntity entity = sendTextRequest(url, payload, headers, timeout);
			// Reads the whole body into memory, decoding with the entity's declared charset or the
			// library default.
			return EntityUtils.toString(entity);
		}
		catch (SparkHttpClientException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.d(DEBUG_TAG, "sendTextRequestForStringContent failed: " + e.getMessage());

			throw new SparkHttpClientException(SparkHttpClientException.ERROR_RESPONSE_FORMAT_CONVERSION, e.getMessage());
		}
	}

	/**
	 * Creates a fresh DefaultHttpClient for this call, with the given timeout applied both to
	 * connecting and to waiting for data.
	 */
	protected static HttpEntity sendTextRequest(String url, String payload, Map<String,String>  headers,  int timeout) throws SparkHttpClientException
	{
		Log.d(DEBUG_TAG, "sendTextRequest, timeout: " + timeout);

		HttpResponse response;

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		try
		{
			// POST only for a non-empty payload; headers are applied to the POST only, so a GET
			// never carries them.
			if (payload != null && payload.length() != 0)
			{
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(payload));
				if(headers != null){
					for (Map.Entry<String, String> item : headers.entrySet())
					{
						httpPost.addHeader(item.getKey(),item.getValue());
					}
				}
				response = httpClient.execute(httpPost);
			}
			else
			{
				HttpGet httpGet = new HttpGet(url);
				response = httpClient.execute(httpGet);
			}

			StatusLine status = response.getStatusLine();
			int statusCode    = status.getStatusCode();

			// Only 200 counts as success; any other status, including 201 or 204, shuts down this
			// client's connections and is thrown with the status as the error code and an empty
			// message.
			if( statusCode != HttpStatus.SC_OK )
			{
				Log.e(DEBUG_TAG, "url = " + url + " status code = " + statusCode);
				httpClient.getConnectionManager().shutdown();
				throw new SparkHttpClientException(statusCode, "");
			}
		}
		catch (SparkHttpClientException e)
		{
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			// SocketTimeoutException and SocketException are both IOExceptions, so they must be
			// caught before the IOException case; a timeout maps to 408, other socket errors to
			// ERROR_NETWORK_UNREACHABLE (490), and remaining I/O errors to ERROR_IO (491).
			e.printStackTrace();

			Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());

			throw new SparkHttpClientException(HttpStatus.SC_REQUEST_TIMEOUT, e.getMessage());
		}
		catch (SocketException e)
		{
			e.printStackTrace();

			Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());

			throw new SparkHttpClientException(SparkHttpClientException.ERROR_NETWORK_UNREACHABLE, e.getMessage());
		}
		catch (IOException e)
		{
			e.printStackTrace();

			Log.d(DEBUG_TAG, "sendTextRequest failed: " + e.getMessage());

			throw new SparkHttpClientException(SparkHttpClientException.ERROR_IO, e.getMessage());
		}

		// Get hold of the response entity
		return response.getEntity();
    }
}
