/*
 * Serves one UPnP-style directory service under a path prefix and reports its SCPD, event and
 * control URLs. handleRequest reads the leading URI segment: "FileStream" goes to the file
 * handler, "scpd.xml" goes to a fixed SCPD reply, and anything else is left to the inherited
 * handleRequest. getRequestResponseString answers browse queries. It validates the query
 * parameters, runs the browse through the directory handler, rewrites the "url" of each item
 * resource to a FileStream link, and packs the result as the response body.
 */
package com.torletro.spark.http.directory;

import android.Manifest;
import android.os.Build;

import com.torletro.http.server.AbsSimpleStringRequestHandler;
import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.HttpResponse;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLObject;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.upnp.IHttpServiceHandler;
import com.torletro.spark.utilities.Logger;

public class HttpDirectoryHandler extends AbsSimpleStringRequestHandler implements IHttpServiceHandler
{
	private static final String TAG = "HttpDirectoryHandler";

	private static final String DL_PARAM_ACTION = "action";
	private static final String DL_PARAM_ID = "id";
	private static final String DL_PARAM_START_INDEX = "startIndex";
	private static final String DL_PARAM_REQUEST_COUNT = "requestCount";

	private static final String SCPD_HANDLER_RECOGNITION = "scpd.xml";
	
	private static final String EVENT_SUB_HANDLER_PREFIX = "Event";
	private static final String FILE_HANDLER_PREFIX = "FileStream";
	
	/*
	 * Minimal SCPD document with no actions and no state variables
	 */
	private static final String DUMMP_SCPD_STRING = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
	                                +"<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
	                                +"<specVersion>"
	                                +"    <major>1</major>"
	                                +"    <minor>0</minor>"
	                                +"</specVersion>"
	                                +""
	                                +"<actionList />"
	                                +""
	                                +"<serviceStateTable />"
	                                +"</scpd>";
	
	private PermissionCheckingProxy mPermissionCheckingProxy = null;
	
	/**
	 * Answers every request with the same fixed SCPD document, without any access control.
	 */
	private class ScpdHandler extends AbsSimpleStringRequestHandler
	{
		public ScpdHandler()
		{
			super(null /* Do not need access control in this case */);
		}
		
		@Override
		public String getRequestResponseString(HttpRequest request, String body) throws HttpException.HttpStatusException
		{
			return DUMMP_SCPD_STRING;
		}
	}
	
	private String mPrefix = null;
	private ICLDLBrowseHandler mDirBrowseHandler = null;
	private HttpDirectoryFileHandler mFileHandler = null;
	private IHttpRequestHandler mScpdHandler = null;
	
	public HttpDirectoryHandler(final String prefix, final ICLDLBrowseHandler dirBrowseHandler, IHttpAccessControl AccessControl, 
			PermissionCheckingProxy permissionCheckingProxy)
	{
		super(AccessControl);
		mPrefix = prefix;
		mPermissionCheckingProxy = permissionCheckingProxy;
		mDirBrowseHandler = dirBrowseHandler;
		// The file handler's prefix ends in the same "FileStream" segment that handleRequest
		// routes on, so the links it builds come back to this handler.
		mFileHandler = new HttpDirectoryFileHandler(mPrefix + "/" + FILE_HANDLER_PREFIX, dirBrowseHandler, AccessControl);
		mScpdHandler = new ScpdHandler();
	}
	
	public IHttpRequestHandler getScpdHandler()
	{
		return mScpdHandler;
	}
	
	@Override
	public String getScpdUrl()
	{
		return "/" + mPrefix + "/" + SCPD_HANDLER_RECOGNITION;
	}

	@Override
	public String getEventSubUrl()
	{
		return "/" + mPrefix + "/" + EVENT_SUB_HANDLER_PREFIX;
	}
	
	@Override
	public String getControlUrl()
	{
		return "/" + mPrefix + "/";
	}
	
	@Override
	public boolean handleRequest(HttpRequest request, HttpResponse response)
			throws HttpException.HttpStatusException
	{
		// Whatever segment getPrefixFromUriAndRemove returns decides the target, and the request
		// is then passed on with that segment handled by that call.
		final String prefix = request.getPrefixFromUriAndRemove();
		if (prefix.equals(FILE_HANDLER_PREFIX))
		{
			mFileHandler.handleRequest(request, response);
			return true;
		}
		else if (prefix.equals(SCPD_HANDLER_RECOGNITION))
		{
			mScpdHandler.handleRequest(request, response);
			return true;
		}
		else
		{
			return super.handleRequest(request, response);
		}
	}
	
	@Override
	public String getRequestResponseString(HttpRequest request, String body) throws HttpException.HttpStatusException
	{
		final String action = request.getParam(DL_PARAM_ACTION);
		final String objectId = request.getParam(DL_PARAM_ID);
		final String startIndexString = request.getParam(DL_PARAM_START_INDEX);
		final String requestCountString = request.getParam(DL_PARAM_REQUEST_COUNT);
		// Only a "browse" action, in any letter case, with a non-empty id is accepted; anything
		// else is a 400.
		if (action == null || action.length() == 0
				|| !action.equalsIgnoreCase("browse")
				|| objectId == null || objectId.length() == 0)
		{
			throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "Invalid arguments.");
		}
		// A missing startIndex means 0 and a missing requestCount means -1. A non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		final int startIndex = (startIndexString != null && startIndexString.length() > 0) ? Integer.valueOf(startIndexString).intValue() : 0;
		final int requestCount = (requestCountString != null && requestCountString.length() > 0) ? Integer.valueOf(requestCountString).intValue() : -1;
		
		final CLDLBrowseArgument arg = new CLDLBrowseArgument();
		final CLDLBrowseResult browseResult = new CLDLBrowseResult();
		arg.id = objectId;
		arg.fullId = objectId;
		arg.startIndex = startIndex;
		arg.returnCount = requestCount;
		try {
			// From API level 23 the browse runs only when the proxy grants WRITE_EXTERNAL_STORAGE,
			// and a denial is reported as a 404. Lower levels browse with no check.
			if (Build.VERSION.SDK_INT >= 23) {
				if (mPermissionCheckingProxy.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					mDirBrowseHandler.browse(arg, browseResult);
				} else {
					throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, "No Permission");
				}
			} else {
				mDirBrowseHandler.browse(arg, browseResult);
			}
		}
		catch (CLDLException.CLDLNoSuchObjectException e)
		{
			// An unknown object id becomes a 404 carrying the exception's message.
			throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, e.getLocalizedMessage());
		}

		final int count = browseResult.size();
		for (int i=0; i<count; i++)
		{
			final CLDLObject o = browseResult.get(i);
			// Only items get new links; other browse entries are packed unchanged.
			if (o instanceof CLDLItem)
			{
				final CLDLItem item = (CLDLItem)o;
				for (CLDLMetadata.Res res : item.getMetadata().getAllRes())
				{
					if (res == null)
					{
						continue;
					}
					
					try {
						final String extension = res.getTagValue("ext");
						// A resource with an "ext" tag gets a link ending in that extension, for
						// example ".mp3"; otherwise its link has no extension.
						if (extension != null && extension.length() > 0)
						{
							res.setTagValue("url", mFileHandler.getFileCompleteUrlWithExtension(request, res, extension));
						}
						else
						{
							res.setTagValue("url", mFileHandler.getFileCompleteUrl(request, res));
						}
					} catch (Exception e) {
						// A failure for one resource is logged and leaves that resource's url as
						// it was, and the loop goes on.
						Logger.warning(TAG, e);
					}
				}
			}
		}

		try {
			// If packing fails, the response is a 500.
			return browseResult.pack();
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, "Error when pack the result");
		}
	}
}
