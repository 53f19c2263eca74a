/*
 * Pairs an HttpURLConnection with the response code already obtained from it, and reads the
 * response body on demand as a single string.
 */
package com.torletro.remotecontrol_free;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpRequestInfo {
    public HttpURLConnection mHttpUrlConnection;
    public int mResponseCode;

    HttpRequestInfo(HttpURLConnection httpUrlConnection, int responseCode) {
        mHttpUrlConnection = httpUrlConnection;
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResultString() {
        // A missing connection yields "", the same result as an empty body.
        if (mHttpUrlConnection == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();

        try {
            InputStreamReader isr = new InputStreamReader((InputStream) mHttpUrlConnection.getContent());
            BufferedReader reader = new BufferedReader(isr);

            // readLine strips line terminators, so lines are joined with no separator: a body
            // "a\nb" comes back as "ab".
            while (true) {
                String readLine = reader.readLine();
                if (readLine != null) {
                    result.append(readLine);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            // On an I/O error, the text read so far, possibly empty, is returned instead of an
            // exception.
            e.printStackTrace();
        }

        return result.toString();
    }
};
