/*
 * Groups the checked exceptions that DeviceKernel throws when its HTTP server cannot start or
 * stop; both extend BaseException, so one clause can catch either.
 */
package com.torletro.spark.mediashare.kernel;

public class MediaShareKernelExceptions
{
    public static class BaseException extends Exception
    {
    	public BaseException(String message)
        {
    		super(message);
    	}
    }

    public static class HttpServerStartFailedException extends BaseException
    {
    	public HttpServerStartFailedException(String message)
        {
    		super(message);
    	}
    }

    public static class HttpServerStopFailedException extends BaseException
    {
    	public HttpServerStopFailedException(String message)
        {
    		super(message);
    	}
    }
}
