/*
 * Groups media store sub handlers for images, video and audio under one id prefix and friendly
 * name, with one flag per kind that records whether it is loaded. Enabling a kind builds a new sub
 * handler whose id matches the constant that disabling later removes, so the ids in the constants
 * and in the enable calls must stay the same. The three-argument constructor enables all three
 * kinds.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.utilities.Logger;

public class CLDLMediaStoreHandler extends CLDLAbsBrowseHandler {
    private static final String TAG = "CLDLMediaStoreHandler";

    private static final String MEDIA_IMAGE_ID = "image";
    private static final String MEDIA_VIDEO_ID = "video";
    private static final String MEDIA_AUDIO_ID = "audio";
    private static final String MEDIA_IMAGE_NAME = "Image";
    private static final String MEDIA_VIDEO_NAME = "Video";
    private static final String MEDIA_AUDIO_NAME = "Audio";

    private Context mContext = null;
    private boolean mLoadImage = false;
    private boolean mLoadVideo = false;
    private boolean mLoadAudio = false;

    public CLDLMediaStoreHandler(Context context, String idPrefix, String friendlyName) {
        this(context, idPrefix, friendlyName, true, true, true);
    }

    /**
     * The context is stored before the enable calls because each one passes it to the new sub
     * handler.
     */
    public CLDLMediaStoreHandler(Context context, String idPrefix, String friendlyName, boolean enableImage, boolean enableVideo, boolean enableAudio) {
        super(idPrefix, friendlyName);
        mContext = context;

        if (enableImage)
            enableImageHandler();
        if (enableVideo)
            enableVideoHandler();
        if (enableAudio)
            enableAudioHandler();
    }

    public boolean isImageHandlerLoaded() {
        return mLoadImage;
    }

    public boolean isVideoHandlerLoaded() {
        return mLoadVideo;
    }

    public boolean isAudioHandlerLoaded() {
        return mLoadAudio;
    }

    /**
     * Each call builds and adds a new image handler under the id "image".
     */
    public void enableImageHandler() {
        Logger.debug(TAG, "[enableImageHandler]");
        addSubHandler(new CLDLMediaStoreImageHandler(mContext, MEDIA_IMAGE_ID, MEDIA_IMAGE_NAME));
        mLoadImage = true;
    }

    /**
     * Removes by the id given at enable time, and clears the flag whatever removeSubHandler finds.
     */
    public void disableImageHandler() {
        Logger.debug(TAG, "[disableImageHandler]");
        removeSubHandler(MEDIA_IMAGE_ID);
        mLoadImage = false;
    }

    public void enableVideoHandler() {
        Logger.debug(TAG, "[enableVideoHandler]");
        addSubHandler(new CLDLMediaStoreVideoHandler(mContext, MEDIA_VIDEO_ID, MEDIA_VIDEO_NAME));
        mLoadVideo = true;
    }

    public void disableVideoHandler() {
        Logger.debug(TAG, "[disableVideoHandler]");
        removeSubHandler(MEDIA_VIDEO_ID);
        mLoadVideo = false;
    }

    public void enableAudioHandler() {
        Logger.debug(TAG, "[enableAudioHandler]");
        addSubHandler(new CLDLMediaStoreAudioHandler(mContext, MEDIA_AUDIO_ID, MEDIA_AUDIO_NAME));
        mLoadAudio = true;
    }

    /**
     * Counterpart of enableAudioHandler; it removes the sub handler registered under "audio".
     */
    public void disableAudeoHandler() {
        Logger.debug(TAG, "[disableAudeoHandler]");
        removeSubHandler(MEDIA_AUDIO_ID);
        mLoadAudio = false;
    }
}
