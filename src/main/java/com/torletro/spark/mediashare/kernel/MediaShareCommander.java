/*
 * Routes HTTP requests to handlers keyed by the prefix that each request reports, through a static
 * map shared by every instance.
 */
package com.torletro.spark.mediashare.kernel;

import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpCommander;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.utilities.Logger;

import java.util.HashMap;

public class MediaShareCommander implements IHttpCommander
{
	private static final String TAG = "MediaShareCommander";

	/**
	 * Static, so registrations from earlier commanders remain visible; adding a prefix again
	 * replaces its handler.
	 */
	private static final HashMap<String, IHttpRequestHandler> mHandlers =
					new HashMap< String, IHttpRequestHandler>();

    public MediaShareCommander() {
        super();
    }

    public void addHandler(String prefix, IHttpRequestHandler hanlder)
    {
        Logger.debug(TAG, "[addHandler]");
        mHandlers.put(prefix, hanlder);
    }

    public IHttpRequestHandler createRequestHandler(HttpRequest request)
        throws HttpException.HttpStatusException
    {
        String prefix = request.getPrefixFromURI();

        // Returns null when no handler matches; the prefix is removed from the request only on a
        // match, so the chosen handler sees the rest of the URI.
        IHttpRequestHandler handler = mHandlers.get(prefix);

        if( handler != null )
        {
            request.getPrefixFromUriAndRemove();
        }
        return handler;
    }
}
