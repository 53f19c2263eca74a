/*
 * Lists audio from the Android MediaStore external audio table as browse items, and serves cached
 * JPEG files through private URIs. It builds on the image handler, using its content resolver,
 * thumbnail map, date formatting and cache paths, and swaps in the audio table and album art URIs
 * through overridden getters. Browsing runs a cursor query and pages the rows by start index and
 * return count. Each supported row becomes a CLDLItem whose metadata holds a media res and, when
 * the row has an album id, an album art res. URLs and item ids are Base64 encoded before they
 * leave the handler.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.FileUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;

public class CLDLMediaStoreAudioHandler extends CLDLMediaStoreImageHandler {
    private static final String TAG = "CLDLMediaStoreAudioHandler";

    /**
     * getQueryUri returns this, so the query and the media URIs built below use the audio table.
     */
    private static final Uri QUERY_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Base of the album art rows; an album id is appended to it to form a thumbnail URI.
     */
    private static final Uri AlbumArtUri = Uri.parse("content://media/external/audio/albumart");
    protected static final String CACHE_FOLDER = ".cache_audio";
    /**
     * Prefix of the cache file names built by getCacheFile.
     */
    protected static final String CACHE_PREFIX = "cache_audio_";

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }

    protected Uri getAlbumArtUri() {
        return AlbumArtUri;
    }

    /**
     * Streams are served for the audio rows and thumbnails, and for their album art.
     */
    @Override
    protected boolean isSharedUri(Uri uri) {
        return super.isSharedUri(uri) || isRowUri(uri, getAlbumArtUri());
    }

    /**
     * Registers AllAudios under the key "all" and FolderClass under "folder" as sub handlers of
     * this handler.
     */
    public CLDLMediaStoreAudioHandler(Context context, String idPrefix, String name) {
        super(context, idPrefix, name, false);
        addSubHandler("all", new AllAudios());
        addSubHandler("folder", new FolderClass());
    }

    /**
     * Flat container that holds every audio row. Its browse and stream calls are passed to the
     * enclosing handler.
     */
    protected class AllAudios extends CLDLMediaStoreImageHandler.AllImages {
        protected String mIdPrefix = "all";
        protected String mName = "All Audios";

        protected AllAudios() {
            super();
        }

        /**
         * The container id is the "all" prefix, placed under the given parent.
         */
        public CLDLContainer getRootContainer(String parentId) {
            return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
        }

        public void browse(CLDLBrowseArgument browseArg, CLDLBrowseResult browseResult) {
            // Passes no selection, arguments or sort order, so the whole audio table is paged in
            // the provider's default order.
            CLDLMediaStoreAudioHandler.this.resultQuery(null, null, null, browseArg, browseResult);
        }

        public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument browseArg) {
            return CLDLMediaStoreAudioHandler.this._getItemInputStream(browseArg);
        }
    }

    /**
     * Fills browseResult with one page of audio rows. Rows outside the page are not read, and rows
     * with an unsupported MIME type are left out of the page. Total matches is set to the full
     * cursor count, with unsupported rows included.
     */
    protected void resultQuery(String selection, String[] selectionArgs, String sortOrder, CLDLBrowseArgument browseArg, CLDLBrowseResult browseResult) {
        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE
        };
        // Selection, arguments and sort order go straight to the provider, so callers choose which
        // rows come back and in what order.
        Cursor cursor = mContentResolver.query(getQueryUri(), projection, selection, selectionArgs, sortOrder);
        // No cursor (provider unavailable) lists no items.
        if (cursor == null)
            return;
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
        // the projection above and these lookups must stay in step.
        int clmId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int clmTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int clmDateAdded = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED);
        int clmDateModified = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
        int clmAlbum_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
        int clmAlbum_id_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
        int clmArtist_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int clmComposer_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER);
        int clmTrack_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
        int clmYear_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR);
        int clmDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        int clmData = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int clmSize = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
        int clmMimeType_ = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
        // Called with the audio id and album id column names before any row is read.
        updateThumbnailMap(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID);

        int totalItemCount = cursor.getCount();
        long start = browseArg.startIndex;
        // Exclusive end of the page. Example: with 10 rows, start 8 and count 5, end is 13; it is
        // clamped below to 10, so rows 8 and 9 are read.
        long end = browseArg.startIndex + browseArg.returnCount;

        // A negative end, as from a negative return count, also means reading to the last row.
        if (end > totalItemCount || end < 0)
            end = totalItemCount;

        Logger.debug(TAG, "start:" + start + ", end:" + end);

        // A negative start, or one past the last row, yields no items but still reports the total.
        if (start >= 0 && start < totalItemCount) {
            for (int i = (int) start; i < end; i++) {
                cursor.moveToPosition(i);
                String title = cursor.getString(clmTitle);
                String dateAdded = cursor.getString(clmDateAdded);
                String dateModified = cursor.getString(clmDateModified);
                String album = cursor.getString(clmAlbum_);
                String album_id = cursor.getString(clmAlbum_id_);
                String artist = cursor.getString(clmArtist_);
                String composer = cursor.getString(clmComposer_);
                String track = cursor.getString(clmTrack_);
                String year = cursor.getString(clmYear_);
                long duration = cursor.getLong(clmDuration);
                String sourcePath = cursor.getString(clmData);
                String size = cursor.getString(clmSize);
                String mimeType = cursor.getString(clmMimeType_);
                // The MediaStore row id. It names the content URI, and once Base64 encoded it
                // becomes the item id.
                String itemId = String.valueOf(cursor.getInt(clmId));
                String extension = MiscUtils.getExtension(sourcePath);

                // Get protocal information
                String protocalInfo = getProtocolInfo(mimeType, extension);
                // Skipped rows still count in the total set at the end, so a page can hold fewer
                // items than were asked for.
                if (protocalInfo == null) {
                    // Ignore the not support mimetype
                    continue;
                }

                // For example, row id 42 gives the audio table URI with "/42" appended. That URI
                // string, Base64 encoded, becomes the url of the media res.
                Uri mediaUri = Uri.withAppendedPath(getQueryUri(), itemId);

                CLDLMetadata metadata = new CLDLMetadata();
                metadata.setTitle(title);
                metadata.setDateAdd(cdsDate(dateAdded));
                metadata.setDateMod(cdsDate(dateModified));
                metadata.setClas("object.item.audioItem");
                metadata.setAlbum(album);
                metadata.setArtist(artist);
                metadata.setComposer(composer);
                metadata.setTrack(track);
                metadata.setYear(year);

                CLDLMetadata.Res res = new CLDLMetadata.Res();
                res.setTagValue("size", size);
                res.setTagValue("ext", extension);
                // The MediaStore duration column is in milliseconds; cdsDuration turns it into
                // hours:minutes:seconds.
                res.setTagValue("duration", cdsDuration(duration));
                res.setTagValue("protocolInfo", protocalInfo);
                res.setTagValue("sourcePath", sourcePath);
                res.setTagValue("url", MiscUtils.Base64EncodeString(mediaUri.toString()));

                metadata.addRes(res);

                // Use the album id to retrieve the album art
                if (album_id != null && album_id.length() > 0) {
                    // The URI is built from the album id, so all tracks of one album share the
                    // same thumbnail URL.
                    Uri thumbnailUri = Uri.withAppendedPath(getAlbumArtUri(), album_id);
                    // Add thumbnail stream
                    CLDLMetadata.Res thumbRes = new CLDLMetadata.Res();
                    thumbRes.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
                    thumbRes.setTagValue("url", MiscUtils.Base64EncodeString(thumbnailUri.toString()));
                    metadata.addRes(thumbRes);
                }

                // The item id is the Base64 encoded row id, and its parent is the container being
                // browsed.
                String encId = MiscUtils.Base64EncodeString(itemId);
                browseResult.add(new CLDLItem(encId, browseArg.id, metadata, "0"));
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        browseResult.setTotalMatches(totalItemCount);
    }

    /**
     * Maps a MIME type, compared ignoring case, to a DLNA protocolInfo string. Null means
     * unsupported, and the caller drops the row; so does a null MIME type. The extension is only
     * checked for null.
     */
    private static String getProtocolInfo(String mimetype, String extension) {
        String protocolInfo = null;

        Logger.debug(TAG, "[getProtocolInfo] Audio mimetype = " + mimetype + " -------- ext = " + extension);

        if (extension != null && mimetype != null) {
            // The checks run from top to bottom and the first match wins.
            if (mimetype.equalsIgnoreCase("audio/mp4")) {
                protocolInfo = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";
            } else if (mimetype.equalsIgnoreCase("audio/amr")) {
                protocolInfo = "http-get:*:audio/amr:*";
            } else if (mimetype.equalsIgnoreCase("audio/mpeg")) {
                protocolInfo = "http-get:*:audio/mpeg";
            } else if (mimetype.equalsIgnoreCase("audio/x-ms-wma")) {
                protocolInfo = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";
            } else if (mimetype.equalsIgnoreCase("audio/x-wav")) {
                protocolInfo = "http-get:*:audio/x-wav";
            } else if (mimetype.equalsIgnoreCase("audio/aac") ||
                       mimetype.equalsIgnoreCase("audio/aac-adts")) {
                protocolInfo = "http-get:*:audio/aac:*";
            } else if (mimetype.equalsIgnoreCase("audio/mka") ||
                       mimetype.equalsIgnoreCase("audio/x-matroska")) {
                protocolInfo = "http-get:*:audio/mka:*";
            } else if (mimetype.equalsIgnoreCase("audio/x-wav")) {
                protocolInfo = "http-get:*:audio/x-wav:*";
            } else if (mimetype.equalsIgnoreCase("application/ogg")) {
                protocolInfo = "http-get:*:audio/ogg:*";
            } else if (mimetype.equalsIgnoreCase("audio/mid")) {
                protocolInfo = "http-get:*:audio/mid:*";
            } else if (mimetype.equalsIgnoreCase("audio/midi")) {
                protocolInfo = "http-get:*:audio/midi:*";
            } else if (mimetype.equalsIgnoreCase("audio/flac")) {
                protocolInfo = "http-get:*:audio/flac:*";
            }
        }

        if (protocolInfo == null)
            Logger.debug(TAG, "[getProtocolInfo] No support audio mimetype");

        return protocolInfo;
    }

    /**
     * Leftover milliseconds are dropped, and the fields get no zero padding. Example: 3723500
     * gives 3723 seconds, which is 1 hour with 123 seconds left, then 2 minutes and 3 seconds,
     * written "1:2:3".
     */
    protected String cdsDuration(long duration) {
        long hours = duration / 1000 / 3600;
        long minutes = duration / 1000 % 3600 / 60;
        long seconds = duration / 1000 % 3600 % 60;
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Drops the first PRIVATE_URI_PREFIX_LEN characters and splits the rest on "/", skipping empty
     * tokens. The second token goes in slot 0 and the third in slot 1, and a missing token leaves
     * its slot null. Example: a remainder of "x/7/art" gives {"7", "art"}. A URI shorter than the
     * prefix length makes substring throw StringIndexOutOfBoundsException.
     */
    private String[] privateUriToIdKind(String privateUri) {
        StringTokenizer st = new StringTokenizer(privateUri.substring(PRIVATE_URI_PREFIX_LEN), "/");
        int idx = 0;
        String[] ret = new String[2];
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (idx == 1) {
                ret[0] = token;
            } else if (idx == 2) {
                ret[1] = token;
            } else if (idx > 3) {
                return ret;
            }
            idx++;
        }
        return ret;
    }

    /**
     * Example: id "7" gives the name "cache_audio_7.jpg", which the base handler's
     * getCacheFilePath turns into a path.
     */
    private String getCacheFile(String id) {
        return super.getCacheFilePath(CACHE_PREFIX + id + ".jpg");
    }

    /**
     * Serves the cached JPEG named by the id in the private URI, with its size taken from the file
     * length, or returns null when the file is absent. Opening can still throw
     * FileNotFoundException if the file cannot be read.
     */
    public UPnPItemInputStream getPrivateStream(String privateUri) throws FileNotFoundException {
        Logger.debug(TAG, "[getPRivateStream] uri:" + privateUri);

        String kindId[] = privateUriToIdKind(privateUri);
        // A null id, from a URI with too few tokens, yields the name "cache_audio_null.jpg".
        String cacheFile = getCacheFile(kindId[0]);

        Logger.debug(TAG, "[getPRivateStream] cacheFile:" + cacheFile);

        if (!FileUtils.exists(cacheFile)) {
            Logger.debug(TAG, "[getPRivateStream] cacheFile does not exist, try to gen one.");
        }

        File file = new File(cacheFile);
        if (file.exists() == false)
            return null;

        FileInputStream is = new FileInputStream(file);
        long size = file.length();
        return new UPnPItemInputStream(is, size);
    }
}
