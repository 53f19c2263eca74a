/*
 * checkPermission reports every permission as not granted, returning false for any name.
 */
package com.torletro.spark.http.directory;

public class PermissionCheckingProxy {
    public boolean checkPermission(String permission) {
        return false;
    }
}
