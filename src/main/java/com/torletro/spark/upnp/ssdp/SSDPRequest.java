/*
 * Packet whose parsing constructors also require a start line of at least three
 * whitespace-separated tokens, stored as method, target and HTTP version, and throw BAD_REQUEST
 * otherwise; the no-argument constructor, used for building outgoing messages, skips this check.
 */
package com.torletro.spark.upnp.ssdp;

import java.io.InputStream;
import java.util.StringTokenizer;

public class SSDPRequest extends SSDPPacket {
	private static final String TAG = "SSDPRequest";

	private String mMethod;
	private String mTarget;
	private String mHttpVersion;

	public SSDPRequest() {
		super();
	}

	public SSDPRequest(String buffer) throws SSDPException {
		super(buffer);
		parseStatusLine();
	}
	
	public SSDPRequest(InputStream inputStream) throws SSDPException {
		super(inputStream);
		parseStatusLine();
	}

	private void parseStatusLine() throws SSDPException {
		if ((mStatusLine == null) || (mStatusLine.length() == 0))
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "missing status line");
		// Example: "M-SEARCH * HTTP/1.1" gives method M-SEARCH, target * and version HTTP/1.1;
		// tokens past the third are ignored.
		StringTokenizer st = new StringTokenizer(mStatusLine);
		if (!st.hasMoreTokens())
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		mMethod = st.nextToken();
		if (!st.hasMoreTokens())
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		mTarget = st.nextToken();
		if (!st.hasMoreTokens())
			throw new SSDPException(TAG, SSDPErrorCode.BAD_REQUEST, "bad status line");
		mHttpVersion = st.nextToken();
	}
}
