/*
 * Holds one process-wide root browse handler, with an empty id and name, which can carry a media
 * store sub handler under the "id_medialibrary" prefix. initGlobalCLDirectoryLibrary must run
 * before getGlobalCLDirectoryLibrary, which throws CLDLException until then.
 */
package com.torletro.spark.directory;

import android.content.Context;

import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;

public class CLDirectoryLibrary extends CLDLAbsBrowseHandler {
    public static final String MEDIA_STORE_NAME = "Media Library";
    public static final String MEDIA_STORE_PREFIX = "id_medialibrary";
    private static final String TAG = "CLDirectoryLibrary";

    private static CLDirectoryLibrary sGlobalDirLib = null;
    private static Object sGlobalDirLibLock = new Object();
    private Context mContext = null;

    /**
     * Private, so the only way to get an instance is through initGlobalCLDirectoryLibrary.
     */
    private CLDirectoryLibrary(Context context, boolean includeMediaStore) {
        super("", "");
        mContext = context;

        if (includeMediaStore)
            addSubHandler(new CLDLMediaStoreHandler(context, MEDIA_STORE_PREFIX, MEDIA_STORE_NAME));
    }

    /**
     * Only the first call creates the instance. Later calls, even with other arguments, leave it
     * as it is.
     */
    public static void initGlobalCLDirectoryLibrary(Context context, boolean includeMediaStore) {
        synchronized (sGlobalDirLibLock) {
            if (sGlobalDirLib == null)
                sGlobalDirLib = new CLDirectoryLibrary(context, includeMediaStore);
        }
    }

    public static CLDirectoryLibrary getGlobalCLDirectoryLibrary() throws CLDLException {
        synchronized (sGlobalDirLibLock) {
            if (sGlobalDirLib == null) {
                throw new CLDLException("No Global CL Directory Library has been initiated.");
            }
        }
        return sGlobalDirLib;
    }

    public static boolean isGlobalCLDirectoryLibraryInitiated() {
        boolean inited = false;
        if (sGlobalDirLib !=null )
            inited = true;

        return inited;
    }
}
