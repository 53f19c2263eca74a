/*
 * Exposes the device's external video library as browsable DLNA items and serves on-demand
 * thumbnails for them. A browse request reaches resultQuery, through the "all" sub-handler or the
 * inherited folder sub-handler. resultQuery queries MediaStore, keeps only rows whose MIME type
 * and extension map to a protocol-info string, and turns each row into a CLDLItem. Each item gets
 * a main resource plus a JPEG thumbnail resource. Videos with no stored thumbnail get a private
 * cldlPrivate URI instead; getPrivateStream later resolves that URI by generating a cached JPEG
 * file the first time it is requested.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Video variant of the MediaStore image handler: it reuses the inherited query, thumbnail-map and
 * cache helpers and overrides the URIs, the row-to-item mapping and the private thumbnail stream.
 */
public class CLDLMediaStoreVideoHandler extends CLDLMediaStoreImageHandler {
    private static final String TAG = "CLDLMediaStoreVideoHandler";
    /**
     * External-storage video table; getQueryUri returns it so inherited code queries videos rather
     * than images.
     */
    private static final Uri QUERY_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri QUERY_THUMB_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    /**
     * Authority-like segment placed in private thumbnail URIs; privateUriToIdKind skips past it to
     * read the id and kind.
     */
    private static final String MEDIA_STORE_THUMBNAIL_NAME = "MediaStore.Video.Thumbnails";
    
    protected static final String CACHE_FOLDER = ".cache_video";
    /**
     * Prefix of cached thumbnail file names, so video id 42 is cached as cache_video_42.jpg via
     * getCacheFilePath.
     */
    protected static final String CACHE_PREFIX = "cache_video_";

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }

    @Override
    protected Uri getQueryThumbUri() {
        return QUERY_THUMB_URI;
    }

    /**
     * Registers two sub-handlers: "all", which lists every video, and "folder", a FolderClass
     * instance whose browsing logic comes from the superclass.
     */
    public CLDLMediaStoreVideoHandler(Context ctx, String idPrefix, String name) {
        super(ctx, idPrefix, name, false);
        this.addSubHandler("all", new AllVideos());
        this.addSubHandler("folder", new FolderClass());
    };

    /**
     * Overwritten function to handle special columns
     * @param selection - selection
     * @param selArgs - selection argunments
     * @param sort - sort by
     * @param bfArg - incoming browse argument
     * @param result - brosw result
     */
    @Override
    protected void resultQuery(String selection, String[] selArgs,
            String sort, CLDLBrowseArgument bfArg,
            CLDLBrowseResult result) {
        
        // Eleven columns; each is looked up by name below, so the order of this array does not
        // matter.
        String[] proj;
        proj = new String[5+6];
        proj[0] = Media._ID;
        proj[1] = Media.TITLE;
        proj[2] = Media.DATE_ADDED;
        proj[3] = Media.DATE_MODIFIED;
        proj[4]= Media.DATA;
        proj[5] = Media.DESCRIPTION;
        proj[6] = Media.DURATION;
        proj[7] = Media.RESOLUTION;
        proj[8] = Media.SIZE;
        proj[9] = Media.MIME_TYPE;
        proj[10] = Media.BUCKET_DISPLAY_NAME;

        Cursor cursor = mContentResolver.query(getQueryUri(), proj, selection, selArgs, sort);
        // No cursor (provider unavailable) lists no items.
        if (cursor == null)
            return;
        // getColumnIndexOrThrow cannot fail here because every looked-up name is in the projection
        // above.
        int indexId = cursor.getColumnIndexOrThrow(Media._ID);
        int indexTitle = cursor.getColumnIndexOrThrow(Media.TITLE);
        int indexDateAdded = cursor.getColumnIndexOrThrow(Media.DATE_ADDED);
        int indexDateModified = cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED);
        int indexDescription = cursor.getColumnIndexOrThrow(Media.DESCRIPTION);
        int indexDuration = cursor.getColumnIndexOrThrow(Media.DURATION);
        int indexResolution = cursor.getColumnIndexOrThrow(Media.RESOLUTION);
        int indexData = cursor.getColumnIndexOrThrow(Media.DATA);
        int indexSize = cursor.getColumnIndexOrThrow(Media.SIZE);
        int indexMimeType = cursor.getColumnIndexOrThrow(Media.MIME_TYPE);
        int indexBucket = cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
           
        // Refreshes the inherited media-id to thumbnail-id map, keyed on video ids, before the
        // loop so getThumbnailIdByMediaId sees current thumbnails.
        updateThumbnailMap(Media._ID, Thumbnails.VIDEO_ID);
        
        // Paging example: startIndex 10, returnCount 20 and 25 rows give end 30, clipped to 25, so
        // rows 10 to 24 are emitted. A start outside 0..totalCount-1 emits nothing but still
        // reports the total.
        int totalCount = cursor.getCount();
        long start = bfArg.startIndex;
        long end = start + bfArg.returnCount;
        if (end > totalCount || end < 0)
            end = totalCount;
        Logger.debug(TAG, "start:" + start + ", end:" + end);
        // totalCount counts every row, including rows later skipped for lacking protocol info, so
        // totalMatches can exceed the number of items added.
        if (start >= 0 && start < totalCount) {
            for (int i = (int) start; i < end; i++) {
                cursor.moveToPosition(i);
                String title = cursor.getString(indexTitle);
                String dateAdd = cursor.getString(indexDateAdded);
                String dateMod = cursor.getString(indexDateModified);
                String description = cursor.getString(indexDescription);
                long duration = cursor.getLong(indexDuration);
                String resoluton = cursor.getString(indexResolution);
                String sourcePath = cursor.getString(indexData);
                String size = cursor.getString(indexSize);
                String mimetype = cursor.getString(indexMimeType);
                String id = String.valueOf(cursor.getInt(indexId));
                String album = cursor.getString(indexBucket);
                // The extension comes from the file path and, together with the MIME type, selects
                // the protocol info; some MIME types are accepted only for particular extensions.
                String ext = MiscUtils.getExtension(sourcePath);
                // Skip the item that doesn't have protocol info
                String protocolInfo = getProtocolInfo(mimetype, ext);
                if (protocolInfo == null)
                    continue;
                
                // Content URI of this video row (the base URI with the numeric id appended); it is
                // Base64-encoded into the resource url below.
                Uri uri = Uri.withAppendedPath(getQueryUri(), id);
 
                
                // Later setters overwrite earlier ones, so the item ends up as
                // object.item.videoItem and its description ends with the file path.
                CLDLMetadata meta = new CLDLMetadata();
                meta.setTitle(title);
                meta.setDateAdd(cdsDate(dateAdd));
                meta.setDateMod(cdsDate(dateMod));
                meta.setClas("object.item.imageItem");
                meta.setDescription(description);
                meta.setTitle(title);
                meta.setDescription(description+"url: "+sourcePath);
                meta.setAlbum(album);
                meta.setClas("object.item.videoItem");
                
                // The main resource carries the file's size, resolution, path and a duration
                // formatted by cdsDuration.
                CLDLMetadata.Res res = new CLDLMetadata.Res();
                res.setTagValue("size", String.valueOf(size));
                // The DLNA.ORG_FLAGS field is appended to every main resource, whichever
                // protocol-info variant was chosen: to the fourth field, or as the fourth field
                // when the variant has only three.
                res.setTagValue("protocolInfo", protocolInfo + (protocolInfo.split(":").length > 3 ? ";" : ":") + "DLNA.ORG_FLAGS=01100000000000000000000000000000");
                res.setTagValue("ext", ext);
                res.setTagValue("resolution", resoluton);
                res.setTagValue("sourcePath", sourcePath);
                // Clients receive the content URI only in Base64 form, so the playback side must
                // decode it before use.
                res.setTagValue("url", MiscUtils.Base64EncodeString(uri.toString()));
                res.setTagValue("duration", cdsDuration(duration));
                meta.addRes(res);
                // res2: thumb uri
                String thumbId = getThumbnailIdByMediaId(id);
                if (thumbId != null && thumbId.length() > 0) {
                    Uri thumbUri = Uri.withAppendedPath(getQueryThumbUri(), thumbId);
                    CLDLMetadata.Res res2 = new CLDLMetadata.Res();
                    res2.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
                    res2.setTagValue("url", MiscUtils.Base64EncodeString(thumbUri.toString()));
                    meta.addRes(res2);
                } else {
                    // add one private URI res
                    String privateThumbUri = genPrivateThumbUri(cursor.getInt(indexId), Thumbnails.MINI_KIND);
                    Logger.debug(TAG, "[resultQuery] generated thumbUriString: " + privateThumbUri);
                    if (privateThumbUri != null) {
                        CLDLMetadata.Res res2 = new CLDLMetadata.Res();
                        res2.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
                        res2.setTagValue("url", MiscUtils.Base64EncodeString(privateThumbUri));
                        meta.addRes(res2);
                    }
                }              
                // The object id is the Base64 of the numeric MediaStore id, parented to the
                // container being browsed.
                String objectId  = MiscUtils.Base64EncodeString(id);
                result.add(new CLDLItem(objectId, bfArg.id, meta, "0"));
            }
        }
        
        // The cursor is closed only on the normal path; an exception thrown inside the loop skips
        // this close.
        if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
        // The early return on a null cursor skips this, so totalMatches is then not set by this
        // method.
        result.setTotalMatches(totalCount);
    }
    
    /**
     * Chooses between two protocol-info tables using the inherited mbAPIVersion20 flag. For
     * example, video/avi under the 2.0 table yields three colon fields, so resultQuery adds
     * ":DLNA.ORG_FLAGS=...". video/mp4 under the 1.0 table yields four fields, so the flags are
     * joined with ";".
     */
    private String getProtocolInfo(String mimetype, String ext) {
        Logger.debug(TAG, "[getProtocolInfo] Video mimetype = " + mimetype + " ------ Video ext = " + ext);
        // A row without MIME type is skipped, and one without extension matches no extension.
        if (mimetype == null)
            return null;
        if (ext == null)
            ext = "";
        if (mbAPIVersion20 == true) {
            return getProtocolInfo20(mimetype, ext);
        } else {
            return getProtocolInfo10(mimetype, ext);
        }
    }

    /**
     * mimetype and ext must not be null. A null result means the item is skipped.
     */
    private String getProtocolInfo10(String mimetype, String ext) {
        String info = null;
        // Comparisons ignore case for both MIME type and extension. Each accepted entry carries a
        // DLNA.ORG_PN profile name, except divx and avi, which carry DLNA.ORG_CI=0 instead.
        if (mimetype.equalsIgnoreCase("video/x-divx")) {
            info = "http-get:*:video/x-divx:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        } else if (mimetype.equalsIgnoreCase("video/3gpp")) {
            info = "http-get:*:video/3gpp:DLNA.ORG_PN=3GPP;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/3gpp2")) {
            info = "http-get:*:video/3gpp2:DLNA.ORG_PN=3GPP2;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/x-flv")) {
            info = "http-get:*:video/x-flv:DLNA.ORG_PN=FLV;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/x-mkv")) {
            info = "http-get:*:video/x-mkv:DLNA.ORG_PN=MKV;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/mpeg")) {
            // video/mpeg is advertised as video/MP1S, with the profile name taken from the
            // extension; any other extension drops the item.
            if (ext.equalsIgnoreCase("mpeg")) {
                info = "http-get:*:video/MP1S:DLNA.ORG_PN=MPEG;DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("mpg")) {
                info = "http-get:*:video/MP1S:DLNA.ORG_PN=MPG;DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("mpe")) {
                info = "http-get:*:video/MP1S:DLNA.ORG_PN=MPE;DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m1v")) {
                info = "http-get:*:video/MP1S:DLNA.ORG_PN=M1V;DLNA.ORG_OP=01";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/mpeg2")) {
            if (ext.equalsIgnoreCase("mpg2")) {
                info = "http-get:*:video/mpeg2:DLNA.ORG_PN=MPG2;DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("mpeg2")) {
                info = "http-get:*:video/mpeg2:DLNA.ORG_PN=MPEG2;DLNA.ORG_OP=01";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/quicktime")) {
            if (ext.equalsIgnoreCase("mov")) {
                info = "http-get:*:video/quicktime:DLNA.ORG_PN=MOV;DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("qt")) {
                info = "http-get:*:video/quicktime:DLNA.ORG_PN=QT;DLNA.ORG_OP=01";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/x-msvideo")) {
            info = "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        } else if (mimetype.equalsIgnoreCase("video/x-ms-wmv")) {
            info = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMV;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/x-ms-asf")) {
            info = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/mp4")) {
            info = "http-get:*:video/mp4:DLNA.ORG_PN=MP4;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/x-matroska")) {
            info = "http-get:*:video/x-matroska:DLNA.ORG_PN=MKV;DLNA.ORG_OP=01";
        } else {
            Logger.debug(TAG, "[getProtocolInfo] No support this video mimetype");
            info = null;
        }
        return info;
    }

    /**
     * Most entries here are bare three-field strings with no DLNA parameters. Both MKV MIME types
     * collapse to video/x-mkv, and video/avi is accepted alongside video/x-msvideo.
     */
    private String getProtocolInfo20(String mimetype, String ext) {
        String info = null;

        if (mimetype.equalsIgnoreCase("video/x-divx")) {
            info = "http-get:*:video/x-divx";
        } else if (mimetype.equalsIgnoreCase("video/3gpp")) {
            info = "http-get:*:video/3gpp";
        } else if (mimetype.equalsIgnoreCase("video/3gpp2")) {
            info = "http-get:*:video/3gpp2";
        } else if (mimetype.equalsIgnoreCase("video/x-flv")) {
            info = "http-get:*:video/x-flv";
        } else if (mimetype.equalsIgnoreCase("video/x-mkv") || mimetype.equalsIgnoreCase("video/x-matroska")) {
            info = "http-get:*:video/x-mkv";
        } else if (mimetype.equalsIgnoreCase("video/mpeg")) {
            if (ext.equalsIgnoreCase("mpeg")) {
                info = "http-get:*:video/mpeg";
            } else if (ext.equalsIgnoreCase("mpg")) {
                info = "http-get:*:video/mpeg";
            } else if (ext.equalsIgnoreCase("mpe")) {
                info = "http-get:*:video/mpeg";
            } else if (ext.equalsIgnoreCase("m1v")) {
                info = "http-get:*:video/mpeg";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this file extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/mpeg2")) {
            if (ext.equalsIgnoreCase("mpg2")) {
                info = "http-get:*:video/mpeg2";
            } else if (ext.equalsIgnoreCase("mpeg2")) {
                info = "http-get:*:video/mpeg2";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this file extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/quicktime")) {
            if (ext.equalsIgnoreCase("mov")) {
                info = "http-get:*:video/quicktime";
            } else if (ext.equalsIgnoreCase("qt")) {
                info = "http-get:*:video/quicktime";
            } else {
                Logger.debug(TAG, "[getProtocolInfo] No support this video extension");
                info = null;
            }
        } else if (mimetype.equalsIgnoreCase("video/x-msvideo") || mimetype.equalsIgnoreCase("video/avi")) {
            info = "http-get:*:video/avi";
        } else if (mimetype.equalsIgnoreCase("video/x-ms-wmv")) {
            // WMV and ASF are the only entries in this table that keep a DLNA.ORG_PN profile.
            info = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/x-ms-asf")) {
            info = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
        } else if (mimetype.equalsIgnoreCase("video/mp4")) {
            // A video/mp4 row whose extension is an MPEG program or transport container (mod, tod,
            // vob, mts, m2ts, m2t, ts, m1v, m2v) is advertised as video/mpeg. Any other extension,
            // including an empty one, stays video/mp4, so no mp4 row is dropped.
            if (ext.equalsIgnoreCase("mod")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("tod")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("vob")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("mts")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m2ts")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m2t")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("ts")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m1v")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else if (ext.equalsIgnoreCase("m2v")) {
                info = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else {
                info = "http-get:*:video/mp4:DLNA.ORG_OP=01";
            }
        } else if (mimetype.equalsIgnoreCase("video/ts") || mimetype.equalsIgnoreCase("video/mp2ts")) {
            info = "http-get:*:video/ts";
        } else {
            Logger.debug(TAG, "[getProtocolInfo] No support this video mimetype");
            info = null;
        }
        return info;
    }

    /**
     * Formats milliseconds as hours:minutes:seconds without zero padding, truncating fractions.
     * For example, 3725000 ms gives sec 3725, hour 1, rest 125, min 2 and seconds 5, so the result
     * is "1:2:5".
     */
    protected String cdsDuration(long msec) {
        long sec = msec / 1000;
        long hour = sec / 3600;
        long rest = sec - hour * 3600;
        long min = rest / 60;
        rest = rest % 60;
        return hour + ":" + min + ":" + rest;
    }

    /* Get thumbnail from MediaStore.Video.Thumbnails.getThumbnail()
     * kind:
     * #define MINI_KIND 1
     * #define MICRO_KIND 3 */
    
    private boolean generateVideoThumbnail(long id, int kind, String path) {
        // Returns true only if MediaStore produced a bitmap and it was written to path without an
        // exception.
        boolean ret = true;
        Bitmap bm = Thumbnails.getThumbnail(mContentResolver, id, kind, null);

        if (bm == null)
            return false;
        
        Logger.debug(TAG, "generating thumbnail to: " + path);
        // write bitmap to file
        try {
            FileOutputStream out = new FileOutputStream(path);
            // JPEG at quality 80; the file is created or overwritten at the given path.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether the write succeeded or failed, so it must not be used
            // after this method.
            if (bm != null)
                bm.recycle();
        }
        return ret;

    }

    @Override
    protected String genPrivateThumbUri(long id, int kind) {
        return "cldlPrivate://"+MEDIA_STORE_THUMBNAIL_NAME+"/"+id+"/"+kind;
    }

   

    /**
     * Cuts the first PRIVATE_URI_PREFIX_LEN characters, then splits the rest on "/". Token 1
     * becomes the id (ret[0]) and token 2 the kind (ret[1]), which matches the name/id/kind layout
     * from genPrivateThumbUri if the cut leaves the name as token 0. With fewer tokens, the
     * missing entries stay null.
     */
    private String[] privateUriToIdKind(String uri) {
        StringTokenizer st = new StringTokenizer(uri.substring(PRIVATE_URI_PREFIX_LEN),
                "/");
        int c = 0;
        String[] ret = new String[2];
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // Token 0, the thumbnail name segment, is counted but not stored.
            if (c == 1) {
                ret[0] = s;
            } else if (c == 2) {
                ret[1] = s;
            } else if (c > 3)
                break;
            c++;
        }
        return ret;
    }

    /* =========== cache thumb ============= */
    private String getCacheFile(String id) {
        // The path is resolved by the inherited getCacheFilePath from the prefixed name.
        return super.getCacheFilePath(CACHE_PREFIX+id+".jpg");        
        
    }

    /**
     * Serves a private thumbnail URI from its cache file, generating the file first when it is
     * absent.
     */
    @Override
    public UPnPItemInputStream getPrivateStream(String uri) throws FileNotFoundException {
        Logger.debug(TAG, "[getPRivateStream] uri:" + uri);
        FileInputStream in = null;
        // A non-numeric id or kind makes Long.valueOf or Integer.valueOf throw
        // NumberFormatException below.
        String[] idKind = privateUriToIdKind(uri);
        String cacheFile = getCacheFile(idKind[0]);
        Logger.debug(TAG, "[getPRivateStream] cacheFile:" + cacheFile);
        // The generator's result is not checked here; the file-existence test that follows decides
        // whether anything can be served.
        if (FileUtils.exists(cacheFile) == false) {
            Logger.debug(TAG, "[getPRivateStream] cacheFile does not exist, try to gen one.");
            generateVideoThumbnail(Long.valueOf(idKind[0]), Integer.valueOf(idKind[1]), cacheFile);
        }
        // Returns null when no cached file exists even after generation, such as when MediaStore
        // has no bitmap for the id.
        File f = new File(cacheFile);
        if (f.exists() == false)
            return null;
        in = new FileInputStream(f);
        // The stream is handed to the caller together with the file length, so the caller must
        // close it.
        long size = f.length();
        return new UPnPItemInputStream(in,size);
    }

    /**
     * Sub-handler "All Videos": a flat container that lists every video in the external library.
     */
    protected class AllVideos extends AllImages {
        protected String mIdPrefix = "all", mName = "All Videos";

        @Override
        public CLDLContainer getRootContainer(String parentId) {

            // The container id is the sub-handler prefix "all", placed under the given parent with
            // the title "All Videos".
            return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
        }

        @Override
        public void browse(CLDLBrowseArgument bfArg, CLDLBrowseResult result) {
            // No selection, arguments or sort order are passed, so every video row is listed in
            // the provider's default order and paged by bfArg.
            CLDLMediaStoreVideoHandler.this.resultQuery(null, null, null, bfArg, result);
        }

        @Override
        public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument bfArg) {
            // Item streams are opened by the outer handler's inherited _getItemInputStream.
            return CLDLMediaStoreVideoHandler.this._getItemInputStream(bfArg);
        }

    }

}
