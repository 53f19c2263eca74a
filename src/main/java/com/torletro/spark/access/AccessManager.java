/*
 * Decides whether an HTTP request may go ahead, acting as the access-control hook the HTTP server
 * calls. A request passes when always-allow is set, or when its passKey parameter equals the
 * stored password. Otherwise it is refused by throwing a 401 status exception rather than by
 * returning false.
 */
package com.torletro.spark.access;

import com.torletro.http.server.CLHttpStatus;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.http.server.IHttpAccessControl;
import com.torletro.spark.utilities.Logger;

public class AccessManager implements IHttpAccessControl {

    private static final String TAG = "AccessManager";
    private boolean mAlwaysAllow = false;
    private static final String AUTH_PARAM_KEYWORD = "passKey";
    private String mPassword = "";

    public AccessManager(boolean mAlwaysAllow, String mPassword) {
        super();
        this.mAlwaysAllow = mAlwaysAllow;
        this.mPassword = mPassword;
    }

    @Override
    public boolean onRemoteRequestAccessPrivilege(HttpRequest request)
            throws HttpException.HttpStatusException {
        Logger.debug(TAG, "onRemoteRequestAccessPrivilege");

        if (mAlwaysAllow) {
            return true;
        }

        String passwd = request.getParam(AUTH_PARAM_KEYWORD);
        // A missing or empty passKey fails before the comparison, so with an empty stored password
        // no request passes unless always-allow is set.
        if (passwd == null || passwd.length() == 0 || passwd.equals(mPassword) == false) {
            throw new HttpException.HttpStatusException(CLHttpStatus.HTTP_UNAUTHORIZED, "UNAUTHORIZED");
        }
        return true;
    }

    public void setAlwaysAllow(boolean mAlwaysAllow) {
        this.mAlwaysAllow = mAlwaysAllow;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public boolean isAlwaysAllow() {
        return mAlwaysAllow;
    }

    public String getPassword() {
        return mPassword;
    }

}
