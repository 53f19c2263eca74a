/*
 * Checked exception carrying an integer error code, which is either an HTTP status from a response
 * or one of the custom codes declared here.
 */
package com.torletro.spark.httpclient;

public class SparkHttpClientException extends Exception
{
	protected int mErrorCode;

	public static final int ERROR_RESPONSE_FORMAT_CONVERSION = 480;

	public static final int ERROR_NETWORK_UNREACHABLE = 490;

	public static final int ERROR_IO = 491;

	public SparkHttpClientException(int errorCode, String errorMessage)
	{
		super(errorMessage);
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
