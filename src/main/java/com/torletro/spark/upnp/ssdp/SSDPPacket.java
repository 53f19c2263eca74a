/*
 * Holds an HTTP-style SSDP message as a start line and a header map whose keys are stored
 * upper-case, so lookups ignore case. parse reads from a stream or a string, takes the first line
 * as the start line and splits each later line at its first colon into a trimmed key and value.
 * getData writes the message back out with CRLF line ends. Subclasses set the start line and
 * headers to build outgoing messages.
 */
package com.torletro.spark.upnp.ssdp;

import com.torletro.spark.utilities.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SSDPPacket {
	private static final char CHAR_CR = '\r';
	private static final char CHAR_LF = '\n';

	protected String mStatusLine = null;
	private HashMap<String, String> mParams = new HashMap<String, String>();
	private static final String TAG = "SSDPPacket";

	public SSDPPacket() {}

	public SSDPPacket(InputStream inputStream) {
		parse(inputStream);
	}

	public SSDPPacket(String buffer) {
		parse(buffer);
	}

	public void parse(InputStream inputStream) {
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		String firstLine = readLine(bis);
		if (firstLine == null)
			return;
		mStatusLine = firstLine;
		// readLine drops CR, stops at LF or end of stream and returns an empty string at the end,
		// so a blank line or end of input ends the header loop.
		String line = readLine(bis);
		while (line != null && line.length() > 0) {
			int colonIndex = line.indexOf(':');
			// A line without a colon, or starting with one, ends parsing; headers read so far are
			// kept.
			if (colonIndex <= 0)
				return;

			String key = line.substring(0, colonIndex);
			String value = line.substring(colonIndex + 1, line.length());
			try {
				setParam(key.trim(), value.trim());
			} catch (SSDPException e) {
				Logger.warning(TAG, e);
			}
			line = readLine(bis);
		}
	}

	public void parse(String buffer) {
		StringReader bis = new StringReader(buffer);
		LineNumberReader reader = new LineNumberReader(bis);
		try {
			String firstLine = reader.readLine();
			if (firstLine == null)
				return;
			mStatusLine = firstLine;
			String line = reader.readLine();
			while (line != null) {
				int colonIndex = line.indexOf(':');
				// A blank line has no colon, so parsing also stops at the empty line after the
				// headers and ignores anything after it.
				if (colonIndex <= 0)
					return;

				String key = line.substring(0, colonIndex);
				String value = line.substring(colonIndex + 1, line.length());
				try {
					setParam(key.trim(), value.trim());
				} catch (SSDPException e) {
					Logger.warning(TAG, e);
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getData() {
		StringBuilder data;
		// With no start line the output begins with a bare CRLF.
		if (mStatusLine == null)
			data = new StringBuilder();
		else
			data = new StringBuilder(mStatusLine);

		data.append("\r\n");
		// Header order follows HashMap iteration, not insertion; each line is written as KEY:value
		// with no space, e.g. NT:upnp:rootdevice.
		for (Iterator<Map.Entry<String, String>> iter = getParams().entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			data.append(entry.getKey()).append(":").append(entry.getValue()).append("\r\n");
		}
		data.append("\r\n");
		return data.toString();
	}

	public String getParam(String key) {
		return mParams.get(key.toUpperCase());
	}

	public boolean hasParam(String key) {
		return mParams.containsKey(key.toUpperCase());
	}

	public void setParam(String key, String value) throws SSDPException {
		if ((key == null) || (key.length() == 0))
			throw new SSDPException(TAG, SSDPErrorCode.INVALID_ARGUEMENT, "Invalid argument: name");
		mParams.put(key.toUpperCase(), value);
	}

	public HashMap<String, String> getParams() {
		// Returns the live map; entries put through it skip the upper-casing.
		return mParams;
	}

	public String getStatusLine() {
		return mStatusLine;
	}

	public void setStatusLine(String statusLine) {
		mStatusLine = statusLine;
	}

	private String readLine(BufferedInputStream inputStream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1];
		int c = -1;
		try {
			c = inputStream.read(b);
			// read returns 1 per byte and -1 at end of stream, so the loop runs until LF or end.
			while ((c > 0) && (b[0] != CHAR_LF)) {
				if (b[0] != CHAR_CR)
					bos.write(b[0]);
				c = inputStream.read(b);
			}
		} catch (InterruptedIOException iioe) {
		} catch (IOException ioe) {
			Logger.warning(TAG, ioe);
		}
		return bos.toString();
	}
}
