/*
 * Exposes the device's MediaStore image table as a browsable tree of containers and items, and
 * opens streams on their bytes. The constructor empties and recreates a cache folder, then can
 * register two sub handlers: a flat listing of every image and a per-bucket folder listing. Both
 * list items through resultQuery, which turns one page of cursor rows into items carrying a
 * full-image and a thumbnail resource, and both stream through _getItemInputStream, which decodes
 * a Base64 id into a file path, a private thumbnail uri or a content uri. Thumbnail ids come from
 * a lock-guarded map that resultQuery refreshes at a throttled rate. Private thumbnail uris are
 * served from JPEG files generated on demand into the cache folder.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.FileUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Every query, content uri and ownership check reads its table only through getQueryUri and
 * getQueryThumbUri, so overriding those two getters retargets the lookups; column names stay those
 * of MediaStore.Images.
 */
public class CLDLMediaStoreImageHandler extends CLDLAbsBrowseHandler {

	private static final String TAG = "CLDLMediaStoreImageHandler";
	
	/**
	 * With a null context both fields stay null: getCacheDirPath then returns null, and the browse
	 * and stream paths, which all call mContentResolver, need a non-null context.
	 */
	protected Context mContext = null;
	protected ContentResolver mContentResolver = null;
	
	private static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Source of the table uri for every query, for the content uris built in resultQuery and for
	 * the check in isSharedUri.
	 */
	protected Uri getQueryUri () {
		return QUERY_URI;
	}

	private static final Uri QUERY_THUMB_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	protected Uri getQueryThumbUri () {
		return QUERY_THUMB_URI;
	}

	/**
	 * Cache files sit in this subfolder of the context cache dir and are named prefix plus id plus
	 * ".jpg", so id 42 gives "cache_image_42.jpg".
	 */
	protected static final String CACHE_FOLDER = ".cache_image";
	protected static final String CACHE_PREFIX = "cache_image_";
	
	protected static final String FILE_URI_PREFIX = "file://";
	private static final int FILE_URI_PREFIX_LEN = FILE_URI_PREFIX.length();
	// "cldlPrivate://"
	protected static final String PRIVATE_URI_PREFIX = "cldlPrivate://";
	protected static final int PRIVATE_URI_PREFIX_LEN = PRIVATE_URI_PREFIX.length();
	// "MediaStore.Images.Thumbnails"
	private static final String MEDIA_STORE_IMAGE_THUMBNAIL =
		"MediaStore.Images.Thumbnails";
	
	
	/**
	 * Same as the four-argument constructor with both sub handlers registered.
	 */
	public CLDLMediaStoreImageHandler(Context context,String id,String name)
	{
		this(context,id,name,true);
	}	
	
	
	public CLDLMediaStoreImageHandler(Context context,String id,String name,boolean doAddSubs)
	{
		super(id,name);

		mContext = context;
		if (context != null) {
			mContentResolver = context.getContentResolver();
		}		
		
		// clean and re-create cached folder
		String cacheDirPath = getCacheDirPath();
		// Deleting before creating discards thumbnails cached by an earlier instance, so
		// getPrivateStream regenerates them from MediaStore.
		FileUtils.deleteDirectory( cacheDirPath );
		FileUtils.createDirectory( cacheDirPath );
		
		// The prefixes double as the ids of the sub handlers' root containers.
		if (doAddSubs) {
			addSubHandler(ID_PREFIX_ALL, new AllImages());
			addSubHandler(ID_PREFIX_FOLDER, new FolderClass());
		}
	}

	
	protected static final String ID_PREFIX_ALL = "all";
	/**
	 * Passes no selection and no sort order, so browse lists every row of the table in the
	 * provider's default order.
	 */
	protected class AllImages implements ICLDLBrowseHandler 
	{
	
		protected String mIdPrefix = ID_PREFIX_ALL;
		protected String mName = "All Images";
	
		public CLDLContainer getRootContainer(String parentId) {
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
		}
	
		public void browse(CLDLBrowseArgument argument,CLDLBrowseResult resultSet) {
			resultQuery(null, null, null, argument, resultSet);
		}
	
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument argument )
		{
			return _getItemInputStream( argument );
		}
	}
	
	/**
	 * One folder gathered by browseRoot; childCount is the number of image rows sharing the bucket
	 * id.
	 */
	private static class Bucket {
		public int id;
		public String name;
		public int childCount = 0;
	}
	
	protected static final String ID_PREFIX_FOLDER = "folder";
	protected class FolderClass implements ICLDLBrowseHandler 
	{
	
		protected String mIdPrefix = ID_PREFIX_FOLDER;
		protected String mName = "Folders";
		
		public CLDLContainer getRootContainer(String parentId) {
			return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
		}
	
		public void browse(CLDLBrowseArgument argument,CLDLBrowseResult resultSet) {
			// A null or empty id asks for the folder list itself; any other id is a Base64 bucket
			// id as produced by browseRoot.
			if ((argument.id == null)|| (argument.id.length() == 0)) {
				browseRoot(argument, resultSet);
			} else {
				
				browseFolder( argument, resultSet );
			}
		}
		
		private void browseRoot( CLDLBrowseArgument argument, CLDLBrowseResult resultSet ) 
		{
			String [] projection = {
					MediaStore.Images.ImageColumns._ID,
	                MediaStore.Images.ImageColumns.BUCKET_ID,
	                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
	
			String selection = null;
	
			// Sorting by bucket id makes rows of one bucket adjacent, which the single-pass
			// grouping below depends on.
			String sortOrder = MediaStore.Images.ImageColumns.BUCKET_ID + " ASC";
	
			Cursor cursor = mContentResolver.query(getQueryUri(), projection, selection, null, sortOrder);
			// No cursor (provider unavailable) lists no folders.
			if (cursor == null)
				return;
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
			int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			
			// rows are sorted by bucket id, so equal ids are adjacent
			Bucket bucket = null;
			ArrayList<Bucket> buckets = new ArrayList<Bucket>();
			for (int i = 0, size = cursor.getCount(); i < size; ++i) {
				cursor.moveToPosition(i);
				int bucketId = cursor.getInt(idColumn);
				// Example: bucket ids 5, 5, 9 in that order yield Bucket 5 with 2 children and
				// Bucket 9 with 1; the name is taken from the first row of each bucket.
				if ((bucket != null) && (bucketId == bucket.id)) {
					bucket.childCount++;
				} else {
					bucket = new Bucket();
					bucket.id = bucketId;
					bucket.name = cursor.getString(nameColumn);
					bucket.childCount++;
					buckets.add(bucket);
				}
			}
			
			int totalCount = buckets.size();		
			// Paging over buckets: a negative returnCount means no limit. Example: 5 buckets,
			// start 2, returnCount 2 returns buckets 2 and 3; a start outside 0..4 returns
			// nothing, yet totalMatches is still 5.
			long start = argument.startIndex;
			long count = 0;
			long limit = argument.returnCount;
	
			if( start >= 0 && start < totalCount )
			{			
				long end = totalCount;
				for (int i = (int)start; i < end; i++) {
					
					if( limit >= 0 && count >= limit )
						break;
					
					bucket = buckets.get(i);
	
					// The container id is Base64 of the decimal bucket id, which browseFolder
					// decodes back for its BUCKET_ID selection; the parent id is empty.
					CLDLContainer c = new CLDLContainer(
							MiscUtils.Base64EncodeString( String.valueOf(bucket.id) ),
							"",
							bucket.childCount, bucket.name, "1");
					resultSet.add(c);
					c.setChildCount(bucket.childCount);
					count++;				
				}
			}
			
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			
			resultSet.setTotalMatches( totalCount );
		}
	
		public void browseFolder(CLDLBrowseArgument argument, CLDLBrowseResult resultSet)
		{
			// The decoded value is the bucket id string, bound as the single selection argument.
			String folderPath = MiscUtils.Base64DecodeString( argument.id );
			String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
			String[] selectionArgs = new String[] { folderPath };			
			resultQuery(selection, selectionArgs, null, argument, resultSet);
			
		}
	
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument argument )
		{
			return _getItemInputStream( argument );
		}
	}
	
	/**
	 * Lists one page of image rows matching the selection as items, shared by both sub handlers;
	 * rows with an unsupported MIME type are dropped.
	 */
	protected void resultQuery(String selection, String[] selectionArgs,
			String sortOrder, CLDLBrowseArgument argument, CLDLBrowseResult resultSet) 
	{
		String [] projection = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DESCRIPTION,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.MIME_TYPE, 
				MediaStore.Images.Media.ORIENTATION };

		Cursor cursor = mContentResolver.query( getQueryUri(), projection, selection, selectionArgs, sortOrder);
		// No cursor (provider unavailable) lists no items.
		if (cursor == null)
			return;
		
		int idColumn 			= cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int titleColumn 		= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
		int dateAddColumn 		= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
		int dateModColumn 		= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
		int descriptionColumn 	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
		int sourcePathColumn 	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int sizeColumn 			= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
		int mimeTypeColumn		= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
		int orientationColumn	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
		int bucketNameColumn	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		
		// Refreshed before the loop so getThumbnailIdByMediaId sees a map no older than the
		// throttle allows.
		updateThumbnailMap(MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID);
		
		int totalCount = cursor.getCount();
		long start = argument.startIndex;
		long limit = argument.returnCount;
		// check end listCount
		long end = start + limit;
		if (end > totalCount || end < 0)
			end = totalCount;
		Logger.debug("CLDLMediaStoreImageHandler","start:"+start+", end:"+end);
		
		if( start >= 0 && start < totalCount )
		{			
			for (int i = (int)start; i < end; i++) {
	
				cursor.moveToPosition(i);
				int id = cursor.getInt(idColumn);
				String title = cursor.getString(titleColumn);
				String dateAdd = cursor.getString(dateAddColumn);
				String dateMod = cursor.getString(dateModColumn);
				String description = cursor.getString(descriptionColumn);				
				String sourcePath = cursor.getString(sourcePathColumn);
				String size = cursor.getString(sizeColumn);
				String mimeType = cursor.getString(mimeTypeColumn);
				String orientation = cursor.getString(orientationColumn);
				String idValue = String.valueOf(id);
				String bucketName = cursor.getString(bucketNameColumn);
				String ext = MiscUtils.getExtension( sourcePath );
				String protocolInfo = getProtocolInfo( mimeType, ext);

				// Skipped rows still lie inside the page window and count toward totalMatches, so
				// a page can hold fewer items than asked for.
				if( protocolInfo == null )
					continue;

				// Table uri plus "/" plus the row id: exactly the shape isRowUri accepts when the
				// uri later comes back to be streamed.
				Uri contentUri = Uri.withAppendedPath(getQueryUri(), idValue);

				CLDLMetadata metadata = new CLDLMetadata();
				metadata.setDateAdd( cdsDate(dateAdd) );
				metadata.setDateMod( cdsDate(dateMod) );
				
				metadata.setTitle(title);
				metadata.setDescription(description + " content uri: " + contentUri.toString());
	
				metadata.setAlbum(bucketName);
				metadata.setClas("object.item.imageItem");
				
				CLDLMetadata.Res mr = new CLDLMetadata.Res();

				mr.setTagValue("orientation", orientation);
				mr.setTagValue("size", String.valueOf(size));
				mr.setTagValue("protocolInfo", protocolInfo );				
				mr.setTagValue("ext", ext);
				mr.setTagValue("sourcePath", sourcePath);
				// Encoded with Base64EncodeString; _getItemInputStream decodes ids with the
				// matching Base64DecodeString.
				mr.setTagValue("url", MiscUtils.Base64EncodeString(contentUri.toString()));
				metadata.addRes(mr);
				
				// Second resource: the thumbnail. With no thumbnail id in the map, its url falls
				// back to the full image's content uri while its protocolInfo still names a JPEG
				// thumbnail.
				String thumbId = getThumbnailIdByMediaId( idValue );
				mr = new CLDLMetadata.Res();
				mr.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN" );
				if( thumbId != null && thumbId.length() > 0 )
				{
					contentUri = Uri.withAppendedPath(getQueryThumbUri(), thumbId);
					mr.setTagValue("url", MiscUtils.Base64EncodeString(contentUri.toString()));
				}
				else
				{
					mr.setTagValue("url", MiscUtils.Base64EncodeString(contentUri.toString()));
				}
				metadata.addRes( mr );
				// The item id is Base64 of the numeric row id; its parent is the id that was
				// browsed.
				idValue = MiscUtils.Base64EncodeString(idValue);
				resultSet.add(new CLDLItem(idValue, argument.id, metadata, "0"));
			}
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		
		// The raw cursor count, including rows skipped for their MIME type.
		resultSet.setTotalMatches(totalCount);	

	}
	
	
	/**
	 * Maps a MIME type, ignoring case, to a DLNA protocolInfo string; both BMP types map to
	 * image/bmp. A null result marks the row unsupported; ext is only logged.
	 */
	private String getProtocolInfo( String mimeType, String ext )
	{
		String fullMimetype;
	    Logger.debug("CLDLMediaStoreImageHandler", "[getProtocolInfo] Image mimetype = " + mimeType + " ------ Image ext = "+ext);
	    
	    if ( mimeType == null ) {
	    	// A row without MIME type is skipped
	    	fullMimetype = null;
	    } else if ( mimeType.equalsIgnoreCase("image/png") ) {
        	fullMimetype = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
        } else if ( mimeType.equalsIgnoreCase("image/bmp") || mimeType.equalsIgnoreCase("image/x-ms-bmp")) {
        	fullMimetype = "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";
        } else if (mimeType.equalsIgnoreCase("image/jpeg")) {
        	fullMimetype = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";
        } else if (mimeType.equalsIgnoreCase("image/gif")) {
        	fullMimetype = "http-get:*:image/gif:*";
        } else {
	    	Logger.debug("CLDLMediaStoreImageHandler", "[getProtocolInfo] No support this image mimetype");
        	fullMimetype = null;
        }

	    return fullMimetype;
	}
	
	protected UPnPItemInputStream _getItemInputStream(CLDLBrowseArgument argument) {
		FileInputStream fileIs = null;
		long byteSize=0;
		try {
			String validId = MiscUtils.eliminateExtension(argument.id);
			
			String path = MiscUtils.Base64DecodeString( validId );
			Logger.debug("CLDLMediaStoreImageHandler","[getItemInputStream] uri: "+path);
			
			if( path.startsWith(FILE_URI_PREFIX) )
			{
				// File: only the file of one of this handler's media store items
				File vf = new File(path.substring(FILE_URI_PREFIX_LEN));
				// Opened only when the path equals the DATA column of some row in this handler's
				// table.
				if (!isSharedFile(vf))
					return null;
				fileIs = new FileInputStream(vf);
				byteSize = vf.length();
			}
			else if (isPrivateUri(path)) {
				// Ask private method to resolve
				return getPrivateStream(path);
			}
			else
			{
				// Uri: only one of this handler's media store items or thumbnails
				Uri itemUri = Uri.parse(path);
				if (!isSharedUri(itemUri))
					return null;
				// The size comes from the descriptor's stat; the descriptor is closed and a
				// separate stream is opened for the data.
				ParcelFileDescriptor fd = mContentResolver.openFileDescriptor(itemUri, "r");
			    byteSize = fd.getStatSize();
			    fd.close();
				InputStream mediaIs = mContentResolver.openInputStream(itemUri);
				
				return new UPnPItemInputStream(mediaIs,byteSize);
			}
		} catch (IOException fe) {
			fe.printStackTrace();
			return null;
		}
		// Reached only from the file branch.
		return new UPnPItemInputStream(fileIs, byteSize);
	}
	
	// The media store rows this handler shares: its table's and its thumbnail table's
	protected boolean isSharedUri(Uri uri) {
		// Accepts row uris of either table, e.g. a media row from resultQuery or a thumbnail row
		// from the map.
		return isRowUri(uri, getQueryUri()) || isRowUri(uri, getQueryThumbUri());
	}
	
	// True when uri is the table uri with a row id appended
	protected static boolean isRowUri(Uri uri, Uri table) {
		try {
			// Rebuilds the uri from the table and the parsed trailing id and compares, so a row
			// uri of another table or one with extra segments fails. Example: table
			// ".../images/media" with ".../images/media/42" is true; a non-numeric last segment
			// throws NumberFormatException and gives false.
			return uri.equals(ContentUris.withAppendedId(table, ContentUris.parseId(uri)));
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	// True when the file is the data of a row of this handler's table
	protected boolean isSharedFile(File file) {
		// Exact match of file.getPath() against the DATA column; any matching row counts as owned.
		Cursor cursor = mContentResolver.query(getQueryUri(), new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getPath() }, null);
		if (cursor == null)
			return false;
		boolean shared = cursor.getCount() > 0;
		cursor.close();
		return shared;
	}
	
	// Cache for thumbnails
	private HashMap<String, String> mMapThumbnails = new HashMap<String, String>();
	private Object mMapThumbnailsLock = new Object();
	private long mMapThumbnailsLastUpdate = 0;
	private static final long DEFAULT_THUMBNAIL_MAP_UPDATE_DELAY = 300;
	
	protected void updateThumbnailMap(String columnStoreId, String columnImageId)
	{
		synchronized( mMapThumbnailsLock )
		{
			// Rebuilds only once MiscUtils.getCurrentUnixtime has moved more than 300 past the
			// last rebuild; the first call always rebuilds because the stamp starts at 0.
			if( (MiscUtils.getCurrentUnixtime()-mMapThumbnailsLastUpdate) > DEFAULT_THUMBNAIL_MAP_UPDATE_DELAY )
			{
				// The map is cleared before the query, so a null cursor returns with an empty map
				// and an unchanged stamp, and the next call tries again.
				mMapThumbnails.clear();
				// Compared by identity, so callers pass the MediaStore constants themselves; any
				// other column leaves the map empty and still stamps the time.
				if (columnImageId == MediaStore.Video.Thumbnails.VIDEO_ID ||
					columnImageId == MediaStore.Images.Thumbnails.IMAGE_ID) {
					String[] projection = {
						columnStoreId, columnImageId			
					};
			
					// Video thumbnails are read at MICRO_KIND, image thumbnails at MINI_KIND.
					String selection = 
						MediaStore.Images.Thumbnails.KIND + " = "
						+ ((columnImageId == MediaStore.Video.Thumbnails.VIDEO_ID)
							?MediaStore.Video.Thumbnails.MICRO_KIND:MediaStore.Images.Thumbnails.MINI_KIND);
			
					Cursor cursor = mContentResolver.query( getQueryThumbUri(), projection, selection, null, null);
					// No cursor (provider unavailable): no thumbnails, and the map is tried again on the next call.
					if (cursor == null)
						return;
					int storeIdColumn = cursor.getColumnIndexOrThrow( columnStoreId );
					int imageIdColumn = cursor.getColumnIndexOrThrow( columnImageId );
		
					int count = cursor.getCount();
					Log.d(TAG,"Thumbnail count: "+count);
					for( int i = 0; i < count; i++ )
					{
						cursor.moveToPosition(i);
						int thumbId = cursor.getInt( storeIdColumn );
						int imageId = cursor.getInt( imageIdColumn );
						Log.d(TAG,"Thumbnail:"+thumbId+" for id:"+imageId);
						// If one image has several thumbnail rows, the last row read wins.
						mMapThumbnails.put(String.valueOf(imageId), String.valueOf(thumbId));
					}
					
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				mMapThumbnailsLastUpdate = MiscUtils.getCurrentUnixtime();
			}				
		}
	}
	
	/**
	 * Returns null when the image has no thumbnail of the queried kind or the map has not been
	 * filled yet.
	 */
	protected String getThumbnailIdByMediaId( String mediaId )
	{
		synchronized( mMapThumbnailsLock )
		{
			return mMapThumbnails.get( mediaId );
		}
	}
	

	/**
	 * Null without a context; getCacheFilePath then returns null too.
	 */
	protected String getCacheDirPath() {
		if (mContext != null) {
			return mContext.getCacheDir().getAbsolutePath() + "/" + CACHE_FOLDER;
		}
		return null;
	}

	protected String getCacheFilePath(String file) {
		String cacheDir = getCacheDirPath();
		if (cacheDir == null)
			return null;
		return cacheDir + "/" + file;
	}	
	
	/**
	 * Takes a seconds count as text, scales it to milliseconds (90 becomes 90000) and formats it
	 * in the default time zone without zero padding. Null gives an empty string; text that is not
	 * a whole number throws NumberFormatException.
	 */
	protected String cdsDate(String date) {
		if( date == null )
			return "";
		long l = Long.parseLong(date.trim()) * 1000;
		Date d = new Date(l);
		int year = d.getYear() + 1900;
		int month = d.getMonth() + 1;
		int day = d.getDate();
		int hours = d.getHours();
		int minutes = d.getMinutes();
		int seconds = d.getSeconds();
		Log.d(TAG,"@@@@@@@@@@@@ cdsDate = "+year+"-"+month+"-"+day+" "+hours+":"+minutes+":"+seconds+" @@@@@@@@@@@@@@");
		return year+"-"+month+"-"+day+" "+hours+":"+minutes+":"+seconds;
	}
	
	
	// spark private functions
	private boolean isPrivateUri(String uri)
	{
		return uri.startsWith(PRIVATE_URI_PREFIX);
	}

	/**
	 * Asks MediaStore for the thumbnail bitmap of the given kind and writes it as JPEG at quality
	 * 80. Returns false when no bitmap exists or the write fails; the bitmap is recycled in every
	 * case once it was obtained.
	 */
	private boolean generateImageThumbnail(long id, int kind, String filePath) {
		Bitmap bmp;

		bmp = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, id, kind, null);
		if (bmp == null)
			return false;
		
		Logger.debug("CLDLMediaStoreImageHandler","generating thumbnail to: "+filePath);

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(filePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fout);
			
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
		}
		return true;
	}

	protected String genPrivateThumbUri(long id, int kind) {
		StringBuilder builder = new StringBuilder();
		builder.append( PRIVATE_URI_PREFIX );
    	builder.append( MEDIA_STORE_IMAGE_THUMBNAIL);
    	builder.append( "/" );
    	builder.append( id );
    	builder.append( "/" );
    	builder.append( kind );
    	return builder.toString();
	}
	
	private String[] privateUriToIdKind(String uri) {
		// After the prefix, token 0 is the type name and is skipped, token 1 is the id and token 2
		// the kind; missing tokens stay null.
		StringTokenizer st = new StringTokenizer(uri.substring(PRIVATE_URI_PREFIX_LEN), "/");
		int counter = 0;
		String id = null;
		String kind = null;
		
		// get id and kind
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (counter == 1)
				id = token;
			else if (counter == 2)
				kind = token;
			else if (counter > 3)
				break;
			counter++;
		}
		
		return new String[] {id, kind};
	}
	
	/**
	 * Keyed by id alone, so whichever kind was generated first for an id is reused for every kind.
	 */
	private String getCacheFile(String id) {
		return getCacheFilePath(CACHE_PREFIX+id+".jpg");
	}
	
	public UPnPItemInputStream getPrivateStream(String path) throws FileNotFoundException{
		
		Logger.debug("CLDLMediaStoreImageHandler","[getPRivateStream] uri:"+path);
		String [] privateInfo = privateUriToIdKind(path);
		
		String cacheFilePath = getCacheFile(privateInfo[0]);
		Logger.debug("CLDLMediaStoreImageHandler","[getPRivateStream] cacheFile:"+cacheFilePath);
		
		// The generator's result is ignored; the existence check below turns a failed generation
		// into a null return.
		if (!FileUtils.exists( cacheFilePath )) {
    		Logger.debug("CLDLMediaStoreImageHandler","[getPRivateStream] cacheFile does not exist, try to gen one.");
			generateImageThumbnail( Long.valueOf(privateInfo[0]), 
					Integer.valueOf(privateInfo[1]), cacheFilePath );
		}
        
        File vf = new File(cacheFilePath);
		if( !vf.exists() )
			return null;
		InputStream fileIs;
		fileIs = new FileInputStream(vf);
		long byteSize = vf.length();
		return new UPnPItemInputStream(fileIs, byteSize);
	}

}
