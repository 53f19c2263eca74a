/*
 * Streams a directory item's bytes over HTTP, honouring a Range header when one is sent.
 * handleRequest opens the item through the browse handler by the id taken from the URI, turns the
 * Range header into a list of half-open Ranges, and sets the status, length and type headers
 * before any body byte is written. It then copies each range to the socket in blocks. When there
 * are several ranges, it writes them as a multipart/byteranges body and opens the item again for
 * each part. getFileCompleteUrl and getFileCompleteUrlWithExtension build the links that lead back
 * to this handler.
 */
package com.torletro.spark.http.directory;

import android.util.Log;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.HttpResponse;
import com.torletro.http.server.HttpUtils;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.http.server.IHttpRequestHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class HttpDirectoryFileHandler implements IHttpRequestHandler
{
	private static final String TAG = "HttpDirectoryFileHandler";
	
	private String mPrefix = null;
	private ICLDLBrowseHandler mDirBrowseHandler = null;
	private IHttpAccessControl mAccessControl = null;
	
	/**
	 * Half-open span: start is inclusive and end is exclusive, so size() is end - start. For
	 * example, "bytes=0-99" becomes Range(0, 100) with size 100, written back as "0-99".
	 */
	private static class Range
	{
		public long start;
		public long end;
		
		public Range(long start, long end)
		{
			this.start = start;
			this.end = end;
		}
		
		public long size()
		{
			return end - start;
		}
		
		@Override
		public String toString()
		{
			// first-byte-pos "-" last-byte-pos, both inclusive, as in Content-Range
			return start + "-" + (end - 1);
		}
	}
	
	public HttpDirectoryFileHandler(final String prefix, final ICLDLBrowseHandler dirBrowseHandler, final IHttpAccessControl accessControl)
	{
		mPrefix = prefix;
		mDirBrowseHandler = dirBrowseHandler;
		mAccessControl = accessControl;
	}
	
	private static final int BLOCK_SIZE = 2048;
	
	@Override
	public boolean handleRequest(HttpRequest request, HttpResponse response) throws HttpException.HttpStatusException
	{
		// The access check runs before the URI is looked at, and only when an access control was
		// given.
		if (mAccessControl != null)
		{
			mAccessControl.onRemoteRequestAccessPrivilege(request);
		}

		final String uri = request.getUri();
		// The only check is that the URI contains a slash; a URI without one is answered with 400.
		final int slashPos = uri.lastIndexOf('/');
		if (slashPos < 0) throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "Invalid request");
		
		final String objectId = request.getPrefixFromURI();
		
		Logger.debug(TAG, "id=" + objectId);
		
		// A null stream means the browse handler has no such item, and that becomes a 404.
		UPnPItemInputStream stream = getUPnPItemInputStream(objectId);
		if (stream == null)
		{
			throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_NOT_FOUND, "NOT_FOUND: specified resource is not found: " + objectId);
		}
		
		final ArrayList<Range> ranges;
		final String byteRange = request.get("Range");
		if (byteRange != null)
		{
			/*
			 * HTTP request with Byte Range feature
			 */
			ranges = parseRangeHeader(byteRange, stream.size());
			// parseRangeHeader drops every unusable token, so an empty list means nothing in the
			// header fits the item. For example, "bytes=2000-" on a 1000-byte item gives an empty
			// list and a 416.
			if (ranges == null || ranges.size() == 0)
			{
				throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_REQUESTED_RANGE_NOT_SATISFIABLE, "None of the range-specifier values in the Range request-header field overlap the current extent of the selected resource");
			}
		}
		else
		{
			ranges = null;
		}
		
		final ArrayList<Range> finalRanges;
		// With no Range header the whole item is sent as one range, [0, size), and the status is
		// left as it was.
		if (ranges == null)
		{
			finalRanges = new ArrayList<Range>();
			finalRanges.add(new Range(0, stream.size()));
		}
		else
		{
			finalRanges = ranges;
		}
		final byte[] boundary;
		// For example, "bytes=0-99" on a 1000-byte item gives 206, "Content-Range: bytes
		// 0-99/1000" and a Content-Length of 100.
		if (finalRanges.size() == 1)
		{
			response.setContentLength(finalRanges.get(0).size());
			if (ranges != null)
			{
				// One range asked for: its bytes alone, as partial content.
				response.status = CLHttpStatus.HTTP_PARTIAL_CONTENT;
				response.set("Content-Range", "bytes " + finalRanges.get(0).toString() + "/" + stream.size());
			}
			boundary = null;
		}
		else
		{
			// The current Unix time is used as the boundary text, so the separator changes from
			// one response to the next.
			final String boundaryString = String.valueOf(MiscUtils.getCurrentUnixtime());
			response.setContentType("multipart/byteranges; boundary=" + boundaryString);
			response.status = CLHttpStatus.HTTP_PARTIAL_CONTENT;
			
			response.set("Accept-Ranges", "bytes");
			// The delimiter is CRLF, "--", the boundary text, then CRLF. A 10-character boundary
			// gives 16 bytes, so two parts of 100 bytes add up to 16 + (16 + header + 100) * 2 for
			// the Content-Length.
			boundary = ("\r\n--" + boundaryString + "\r\n").getBytes();
			// The body is, for each range, a delimiter, its part header and its bytes, then the
			// closing delimiter, which is as long as the others.
			long contentLength = boundary.length;
			for (Range range : finalRanges)
			{
				contentLength += boundary.length + partHeader(range, stream.size()).length + range.size();
			}
			response.setContentLength(contentLength);
		}

		// Headers are final from here on, so every length must already be computed above.
		OutputStream os = startResponse(response);
		byte[] block = new byte[BLOCK_SIZE];
		try {
			for (Range range : finalRanges)
			{
				if (boundary != null)
				{
					Log.d(TAG, "write sock: boundary");
					Logger.debug(TAG, "sending boundary");
					os.write(boundary, 0, boundary.length);
					os.flush();

					Logger.debug(TAG, "sending content range");
					block = partHeader(range, stream.size());
					os.write(block, 0, block.length);
					os.flush();
				}
					
				// Each range starts on a freshly opened stream, so skipping range.start moves from
				// the beginning of the item to the first byte of the range.
				stream.skip(range.start);
				
				long size = range.size();
				int len;
				// Each pass reads at most one block. For example, a 5000-byte range with 2048-byte
				// blocks is read as 2048, 2048 and 904 bytes. The loop stops when the range is
				// used up or a read returns nothing.
				do {
					Log.d(TAG, "read: from " + stream.current() + " for " + (int)((size > block.length) ? block.length : size) + "bytes");
					len = stream.read(block, 0, (int)((size > block.length) ? block.length : size));
					Log.d(TAG, "write sock");
					if (len > 0) {
						try {
							os.write(block, 0, len);
							os.flush();
						} catch (IOException e) {
							e.printStackTrace();
							// A socket failure while writing the body is raised as a 500 status
							// exception instead of being logged.
							throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, e);
						}
					}
					size -= len;
				} while (len > 0 && size > 0);

				stream.close();
				// Setting stream to null keeps the finally block from closing it a second time.
				// For a multipart body it then holds the stream opened for the next range, which
				// is closed in finally after the last part.
				stream = null;
				if (boundary != null) {
					// A multipart response reopens the item for the next range
					stream = getUPnPItemInputStream(objectId);
				}
			}
			
			if (boundary != null)
			{
				final int boundaryLength = boundary.length;
				// Replacing the trailing CRLF with "--" turns the delimiter into the closing
				// "--boundary--" without changing its length, which matches the count made for
				// Content-Length.
				boundary[boundaryLength - 1] = '-';
				boundary[boundaryLength - 2] = '-';
				os.write(boundary, 0, boundaryLength);
			}
			os.flush();
		} catch (IOException e1) {
			Logger.warning(TAG, e1);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// Always reports the request as handled once the headers are committed.
		return true;
	}
	
	private OutputStream startResponse(HttpResponse response) throws HttpException.HttpStatusException
	{
		return response.getSendContentStream();
	}
	
	public String getFileCompleteUrl(HttpRequest request, CLDLMetadata.Res res) throws Exception
	{
		return getFileCompleteUrlWithExtension(request, res, null);
	}

	/**
	 * The link is the prefix, "/", the res "url" tag and an optional "." plus extension, completed
	 * against the request's local root URL. For example, prefix "dl/FileStream", tag "42" and
	 * extension "mp3" give "dl/FileStream/42.mp3".
	 */
	public String getFileCompleteUrlWithExtension(HttpRequest request, CLDLMetadata.Res res, String extension) throws Exception
	{
		return HttpUtils.completeUrl(request.localRootUrl, mPrefix + "/" + res.getTagValue("url") + (extension == null ? "" : "." + extension));
	}
	
	/**
	 * Only the id is set on the browse argument; the browse handler decides which stream, if any,
	 * backs it.
	 */
	private UPnPItemInputStream getUPnPItemInputStream(String objectId) throws HttpException.HttpStatusException
	{
		CLDLBrowseArgument arg = new CLDLBrowseArgument();
		arg.setId(objectId);
		return mDirBrowseHandler.getItemInputStream(arg);
	}
	
	/**
	 * The header of one part of a multipart/byteranges body, as written and as counted in its
	 * Content-Length.
	 */
	private static byte[] partHeader(Range range, long itemSize)
	{
		return ("Content-range: bytes " + range.toString() + "/" + itemSize + "\r\n\r\n").getBytes();
	}
	
	/**
	 * Never returns null. For example, "bytes=0-99,-50" on a 1000-byte item gives [0,100) and
	 * [950,1000). Positions beyond long range fail to parse and are skipped.
	 */
	private ArrayList<Range> parseRangeHeader(String range, long fileSize)
	{
		/*
		 * This implementation of parsing Range header is a simplified version of
		 * RFC2616-14.35.1.
		 */
		ArrayList<Range> rangeSet = new ArrayList<Range>();
		// Headers that do not start with "bytes" or have no '=' give an empty list, which
		// handleRequest answers with 416.
		if (range.startsWith("bytes"))
		{
			long start, end;
			final int equalSignPos = range.indexOf('=');
			if (equalSignPos > 0)
			{
				final String actualRanges = range.substring(equalSignPos + 1).trim();
				// Tokens are kept in the order given, and overlaps and duplicates are not merged.
				StringTokenizer st = new StringTokenizer(actualRanges, ",");
				while (st.hasMoreTokens())
				{
					try {
						final String token = st.nextToken().trim();
						final int dash = token.indexOf('-');
						
						if (dash == 0)
						{
							// suffix-byte-range-spec
							if (token.length() < 1) continue;
							// A suffix longer than the item is clamped to 0. For example, "-5000"
							// on a 1000-byte item gives [0, 1000).
							start = Math.max(0, fileSize - Long.valueOf(token.substring(1)));
							end = fileSize;
						}
						else if (dash < 0)
						{
							// A token with no dash is skipped.
							continue;
						}
						else if (dash != token.length() - 1)
						{
							// byte-range-spec
							start = Long.valueOf(token.substring(0, dash));
							// The last position is inclusive in the header, so "0-99" becomes end
							// 100.
							end = Long.valueOf(token.substring(dash + 1)) + 1;
						}
						else
						{
							// byte-range-spec without last-byte-pos
							start = Long.valueOf(token.substring(0, token.length() - 1));
							end = fileSize;
						}
						
						/*
						 * Both first-byte-pos and last-byte-pos must be within the resource
						 */
						if (start < 0 || start > end || start > fileSize || end > fileSize) continue;
						rangeSet.add(new Range(start, end));
					} catch (NumberFormatException e) {
						// invalid, just ignore
						continue;
					}
				}
			}
		}
		
		return rangeSet;
	}
}
