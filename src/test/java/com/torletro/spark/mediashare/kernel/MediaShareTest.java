/*
 * Serves files from a temporary folder through the provider registered as MediaStoreStandIn and
 * checks the directory service of a harness-started kernel: browse JSON at each level of the
 * library tree, paging, file streaming with byte ranges, pass-key access, error answers, query
 * decoding, JSON escaping and DLNA protocol info. start() writes five media files, points the
 * provider at the folder and starts a server; restart() swaps in a server with other access or
 * permission settings. Helpers turn browse answers into sorted "id|parentID|title" strings and
 * build expected FileStream URLs from a container id and the Base64 of a content URI.
 */
package com.torletro.spark.mediashare.kernel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.utilities.MiscUtils;

import standin.MediaStoreStandIn;

/** The media-share server lists and streams the phone's photos, music and videos (media store: MediaStoreStandIn). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaShareTest {
    /**
     * Grants every permission check, so browse does not answer "No Permission" as it does with the
     * plain PermissionCheckingProxy later in badRequestsUnknownIdsAndNoPermission.
     */
    private static final PermissionCheckingProxy GRANTING = new PermissionCheckingProxy() {
        @Override
        public boolean checkPermission(String permission) {
            return true;
        }
    };
    /**
     * Id of the media-store sub-handler that KernelHarness adds; every object id below begins with
     * it.
     */
    private static final String ML = "id_medialibrary";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private KernelHarness server;
    /**
     * Filled with i * 7 cut to a byte, so neighbouring bytes differ and a range answer read from
     * the wrong offset mostly fails to match.
     */
    private final byte[] song = new byte[1000];
    private String root;

    @Before
    public void start() throws Exception {
        // _ids by path: 1 DCIM/Camera/a.jpg, 2 DCIM/Camera/b.png, 3 Movies/clip.mp4, 4 Music/song.mp3, 5 Pictures/c.png
        File camera = tmp.newFolder("DCIM", "Camera");
        // Real 2x2 and 1x1 JPEG and PNG images; the movie is 64 zero bytes and the song the
        // pattern above.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "a.jpg"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(camera, "b.png"));
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.newFolder("Pictures"), "c.png"));
        Files.write(new File(tmp.newFolder("Movies"), "clip.mp4").toPath(), new byte[64]);
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) (i * 7);
        Files.write(new File(tmp.newFolder("Music"), "song.mp3").toPath(), song);
        // Registers the provider under the "media" authority before any kernel starts, then points
        // it at the temporary root.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        MediaStoreStandIn.setFolder(tmp.getRoot());
        restart(new AccessManager(true, ""), GRANTING);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Stops any running server first so only one kernel serves at a time; root changes with the
     * new port.
     */
    private void restart(AccessManager access, PermissionCheckingProxy proxy) throws Exception {
        if (server != null)
            server.stop();
        server = new KernelHarness(RuntimeEnvironment.getApplication(), access, proxy, "urn:uuid:media", "Test Phone");
        root = "http://127.0.0.1:" + server.port;
    }

    private JSONObject browse(String query) throws Exception {
        // The id goes in as given, so callers append further parameters such as startIndex,
        // requestCount or passKey after it.
        KernelHarness.Answer answer = server.get("/directoryService/?action=browse&id=" + query);
        // A non-200 answer fails the test with its body as the message.
        assertEquals(answer.text(), 200, answer.status);
        return new JSONObject(answer.text()).getJSONObject("browseResponse");
    }

    /** "id|parentID|title[|childCount]" of each object, sorted; numberReturned/totalMatches last. */
    private static List<String> objects(JSONObject response) throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray result = response.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            JSONObject attributes = result.getJSONObject(i).getJSONObject("attributes");
            // childCount is appended only when the attributes carry it, as the folder buckets do.
            list.add(attributes.getString("id") + "|" + attributes.getString("parentID") + "|"
                    + result.getJSONObject(i).getJSONObject("metadata").getString("title")
                    + (attributes.has("childCount") ? "|" + attributes.getString("childCount") : ""));
        }
        Collections.sort(list);
        list.add(response.getString("numberReturned") + "/" + response.getString("totalMatches"));
        return list;
    }

    private static JSONObject item(JSONObject response, int index) throws Exception {
        return response.getJSONArray("result").getJSONObject(index);
    }

    /**
     * Index 0 is the file itself; index 1 is a second resource, the same URI without extension for
     * images and a thumbnail URI for video.
     */
    private static String url(JSONObject item, int res) throws Exception {
        return item.getJSONObject("metadata").getJSONArray("res").getJSONObject(res).getString("url");
    }

    private String streamUrl(String id, String contentUri, String ext) {
        return root + "/directoryService/FileStream/" + id + "_" + MiscUtils.Base64EncodeString(contentUri) + ext;
    }

    private KernelHarness.Answer fetch(String url, String... headerLines) throws Exception {
        return server.get(url.substring(root.length()), headerLines);
    }

    @Test
    public void browseListsTheLibraryLevelByLevel() throws Exception {
        // The root holds one container, the media library, whose parent is "0".
        assertEquals(Arrays.asList(ML + "|0|Media Library", "1/1"), objects(browse("0")));
        assertEquals(Arrays.asList(ML + "_audio|" + ML + "|Audio", ML + "_image|" + ML + "|Image", ML + "_video|" + ML + "|Video", "3/3"),
                objects(browse(ML)));
        // Each kind holds an "All ..." list and a "Folders" list, their ids formed by appending
        // _all and _folder.
        for (String[] kind : new String[][] { { "image", "Images" }, { "video", "Videos" }, { "audio", "Audios" } }) {
            String id = ML + "_" + kind[0];
            assertEquals(Arrays.asList(id + "_all|" + id + "|All " + kind[1], id + "_folder|" + id + "|Folders", "2/2"), objects(browse(id)));
        }

        String all = ML + "_image_all";
        JSONObject images = browse(all);
        // Item ids are the container id plus the Base64 of the row's _id, and titles are file
        // names without extension: a.jpg gives "a".
        assertEquals(Arrays.asList(all + "_MQ==|" + all + "|a", all + "_Mg==|" + all + "|b", all + "_NQ==|" + all + "|c", "3/3"), objects(images));
        JSONObject a = item(images, 0);
        assertEquals("item", a.getString("type"));
        assertEquals("object.item.imageItem", a.getJSONObject("metadata").getString("upnp:class"));
        // The JPEG carries a DLNA profile in its protocolInfo.
        assertEquals("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG", a.getJSONObject("metadata").getJSONArray("res").getJSONObject(0).getString("protocolInfo"));
        // The first res URL ends in the file's extension, the second uses the same content URI
        // with none.
        assertEquals(streamUrl(all, "content://media/external/images/media/1", ".jpg"), url(a, 0));
        assertEquals(streamUrl(all, "content://media/external/images/media/1", ""), url(a, 1));

        String folders = ML + "_image_folder";
        List<String> buckets = objects(browse(folders));
        assertEquals(Arrays.asList("2/2", folders + "_B|" + folders + "|Camera|2", folders + "_B|" + folders + "|Pictures|1"),
                buckets.stream().map(s -> s.replaceFirst("_folder_[\\w=-]+\\|", "_folder_B|")).sorted().collect(Collectors.toList()));
        // Takes the id of the bucket that reports two children.
        String camera = buckets.stream().filter(s -> s.endsWith("|Camera|2")).findFirst().get().split("\\|")[0];
        // Items reached through a bucket keep the Folders container as the prefix of their ids,
        // while their parentID is the bucket id.
        assertEquals(Arrays.asList(folders + "_MQ==|" + camera + "|a", folders + "_Mg==|" + camera + "|b", "2/2"), objects(browse(camera)));

        JSONObject clip = item(browse(ML + "_video_all"), 0);
        assertEquals("clip", clip.getJSONObject("metadata").getString("title"));
        assertEquals("object.item.videoItem", clip.getJSONObject("metadata").getString("upnp:class"));
        assertEquals(streamUrl(ML + "_video_all", "content://media/external/video/media/3", ".mp4"), url(clip, 0));
        // The video's second res is a private thumbnail URI carrying the item's _id.
        assertEquals(streamUrl(ML + "_video_all", "cldlPrivate://MediaStore.Video.Thumbnails/3/1", ""), url(clip, 1));
        JSONObject music = browse(ML + "_audio_all");
        assertEquals(Arrays.asList(ML + "_audio_all_NA==|" + ML + "_audio_all|song", "1/1"), objects(music));
        assertEquals("Music", item(music, 0).getJSONObject("metadata").getString("upnp:album"));
        assertEquals(streamUrl(ML + "_audio_all", "content://media/external/audio/media/4", ".mp3"), url(item(music, 0), 0));
    }

    @Test
    public void pagingTakesStartIndexAndRequestCountAtEveryLevel() throws Exception {
        String all = ML + "_image_all";
        // totalMatches stays the size of the whole list while numberReturned counts the page:
        // startIndex 1 with requestCount 1 returns only b, as "1/3".
        assertEquals(Arrays.asList(all + "_Mg==|" + all + "|b", "1/3"), objects(browse(all + "&startIndex=1&requestCount=1")));
        // A count running past the end is cut to what remains: from index 2 of 3 only c is left.
        assertEquals(Arrays.asList(all + "_NQ==|" + all + "|c", "1/3"), objects(browse(all + "&startIndex=2&requestCount=5")));
        // A startIndex equal to the list size returns nothing.
        assertEquals(Arrays.asList("0/3"), objects(browse(all + "&startIndex=3&requestCount=1")));
        assertEquals("1/2", objects(browse(ML + "_image_folder&startIndex=1&requestCount=1")).get(1));
        // requestCount 0 returns no buckets here (0/2), but all three kinds at the library level
        // below (3/3), where get(3) is the count after the three objects.
        assertEquals(Arrays.asList("0/2"), objects(browse(ML + "_image_folder&requestCount=0")));
        assertEquals("1/3", objects(browse(ML + "&startIndex=1&requestCount=1")).get(1));
        assertEquals("3/3", objects(browse(ML + "&requestCount=0")).get(3));
    }

    @Test
    public void fileStreamSendsTheWholeFileOneRangeOrSeveral() throws Exception {
        String url = url(item(browse(ML + "_audio_all"), 0), 0);
        KernelHarness.Answer whole = fetch(url);
        assertEquals(200, whole.status);
        // Without a Range header the answer is 200 with all 1000 bytes.
        assertEquals("1000", whole.headers.get("Content-Length"));
        assertArrayEquals(song, whole.body);

        KernelHarness.Answer one = fetch(url, "Range: bytes=10-19");
        assertEquals(206, one.status);
        assertEquals("10", one.headers.get("Content-Length"));
        // Both ends of 10-19 are inclusive, so it covers ten bytes, song[10] to song[19].
        assertEquals("bytes 10-19/1000", one.headers.get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(song, 10, 20), one.body);

        KernelHarness.Answer parts = fetch(url, "Range: bytes=0-1, 998-999");
        assertEquals(206, parts.status);
        String type = parts.headers.get("Content-Type");
        assertTrue(type, type.startsWith("multipart/byteranges; boundary="));
        // The boundary is what follows '=' in Content-Type; each part is preceded by CRLF, "--"
        // and the boundary.
        String b = "\r\n--" + type.substring(type.indexOf('=') + 1);
        // Each part has a Content-range header and a blank line before its bytes, and the final
        // boundary is closed by "--"; ISO-8859-1 maps each byte to one char, so the string
        // comparison is byte-exact.
        assertEquals(b + "\r\nContent-range: bytes 0-1/1000\r\n\r\n" + new String(song, 0, 2, ISO_8859_1)
                + b + "\r\nContent-range: bytes 998-999/1000\r\n\r\n" + new String(song, 998, 2, ISO_8859_1) + b + "--",
                new String(parts.body, ISO_8859_1));
        // Content-Length counts the whole multipart body, boundaries and part headers included.
        assertEquals(String.valueOf(parts.body.length), parts.headers.get("Content-Length"));

        byte[] jpg = Files.readAllBytes(new File(tmp.getRoot(), "DCIM/Camera/a.jpg").toPath());
        // An image streams back unchanged.
        assertArrayEquals(jpg, fetch(url(item(browse(ML + "_image_all"), 0), 0)).body);
    }

    @Test
    public void withAccessControlBrowseAndFileStreamNeedThePassKey() throws Exception {
        // With AccessManager(false, "pw") browse and FileStream require passKey=pw.
        restart(new AccessManager(false, "pw"), GRANTING);
        // A missing key and a wrong key both get the text UNAUTHORIZED.
        for (String key : new String[] { "", "&passKey=bad" })
            assertEquals(key, "UNAUTHORIZED", server.get("/directoryService/?action=browse&id=0" + key).text());
        String url = url(item(browse(ML + "_audio_all&passKey=pw"), 0), 0);
        // FileStream takes the key as a query parameter on the URL and answers 401 without it or
        // with a wrong one.
        assertEquals(401, fetch(url).status);
        assertEquals(401, fetch(url + "?passKey=bad").status);
        assertArrayEquals(song, fetch(url + "?passKey=pw").body);
        // The service description stays reachable without any key.
        assertEquals(200, server.get("/directoryService/scpd.xml").status);
    }

    @Test
    public void badRequestsUnknownIdsAndNoPermission() throws Exception {
        // A missing action, a missing id, an empty id and an unknown action each get 400 with
        // "Invalid arguments.".
        for (String query : new String[] { "id=0", "action=browse", "action=browse&id=", "action=list&id=0" }) {
            KernelHarness.Answer answer = server.get("/directoryService/?" + query);
            assertEquals(query, 400, answer.status);
            assertEquals("Invalid arguments.", answer.text());
        }
        // An unknown top-level id and an unknown sub-container of the library both get 404 naming
        // the id.
        for (String id : new String[] { "nope", ML + "_image_nope" }) {
            KernelHarness.Answer answer = server.get("/directoryService/?action=browse&id=" + id);
            assertEquals(404, answer.status);
            assertEquals("No Such Object: " + id, answer.text());
        }
        KernelHarness.Answer file = server.get("/directoryService/FileStream/nope.mp3");
        assertEquals("HTTP/1.1 404 Not Found", file.statusLine);
        // An unknown FileStream path gets 404 with the path's last segment in the message.
        assertEquals("NOT_FOUND: specified resource is not found: nope.mp3", file.text());

        // With the plain PermissionCheckingProxy browse answers 404 "No Permission".
        restart(new AccessManager(true, ""), new PermissionCheckingProxy());
        KernelHarness.Answer denied = server.get("/directoryService/?action=browse&id=0");
        assertEquals(404, denied.status);
        assertEquals("No Permission", denied.text());
    }

    @Test
    public void percentEncodedQueryValuesAreDecodedAsUtf8() throws Exception {
        // %C3%A9 is the UTF-8 encoding of é, so the id decodes to "été" and comes back in the 404
        // text.
        KernelHarness.Answer answer = server.get("/directoryService/?action=browse&id=%C3%A9t%C3%A9");
        assertEquals(404, answer.status);
        assertEquals("No Such Object: \u00e9t\u00e9", answer.text());
    }

    @Test
    public void idsAndUrlsArePrefixChainsEndingInBase64() throws Exception {
        String folders = ML + "_video_folder";
        // The first object of the video Folders list is the Movies bucket; the parseInt below
        // fails the test unless its id ends in the Base64 of an integer.
        String movies = objects(browse(folders)).get(0).split("\\|")[0];
        // bucket id, then the item's _id and its content URI, each Base64 at the end of the chain
        Integer.parseInt(MiscUtils.Base64DecodeString(movies.substring(folders.length() + 1)));
        JSONObject clip = item(browse(movies), 0);
        // The item id is the Folders container plus the Base64 of _id "3", and its parent is the
        // bucket.
        assertEquals(folders + "_" + MiscUtils.Base64EncodeString("3"), clip.getJSONObject("attributes").getString("id"));
        assertEquals(movies, clip.getJSONObject("attributes").getString("parentID"));
        String url = url(clip, 0);
        // The stream URL is built on the Folders container id, not on the bucket id.
        assertEquals(streamUrl(folders, "content://media/external/video/media/3", ".mp4"), url);
        assertArrayEquals(new byte[64], fetch(url).body);
    }

    @Test
    public void rangeSpecsOpenEndedSuffixAndOutOfExtent() throws Exception {
        String url = url(item(browse(ML + "_audio_all"), 0), 0);
        // An open end runs to the last byte: 990- gives bytes 990 to 999.
        assertArrayEquals(Arrays.copyOfRange(song, 990, 1000), fetch(url, "Range: bytes=990-").body);
        // A suffix range counts from the end: -5 gives 995 to 999, and -5000, longer than the
        // file, gives the whole file.
        assertArrayEquals(Arrays.copyOfRange(song, 995, 1000), fetch(url, "Range: bytes=-5").body);
        assertArrayEquals(song, fetch(url, "Range: bytes=-5000").body);
        // 0-1000 ends one past the last index 999, 2000- starts past the end, "7" has no dash,
        // "x-3" is not a number and "items" is not the bytes unit; each gets 416.
        for (String range : new String[] { "bytes=0-1000", "bytes=2000-", "bytes=7", "bytes=x-3", "items=0-1" })
            assertEquals(range, 416, fetch(url, "Range: " + range).status);
    }

    @Test
    public void rangesPastTwoGigabytesInALargeItem() throws Exception {
        File folder = tmp.newFolder("large");
        long at = 3000000000L;
        // Seeking to 3,000,000,000 and writing ten bytes makes a file of 3,000,000,010 bytes, with
        // the range start beyond Integer.MAX_VALUE, 2,147,483,647.
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.mp3"), "rw")) {
            big.seek(at);
            big.write(song, 0, 10);
        }
        // big.mp3 is the only file in the new folder, so it is the first audio item.
        MediaStoreStandIn.setFolder(folder);
        String url = url(item(browse(ML + "_audio_all"), 0), 0);
        assertArrayEquals(Arrays.copyOfRange(song, 0, 10), fetch(url, "Range: bytes=" + at + "-" + (at + 9)).body);
    }

    @Test
    public void quotesBackslashesAndLineBreaksInNamesAreEscapedInTheJson() throws Exception {
        File folder = tmp.newFolder("quoted");
        // File names with a backslash, a double quote and a line break.
        String[] names = { "back\\slash", "say \"cheese\"", "two\nlines" };
        for (String name : names)
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name + ".png"));
        MediaStoreStandIn.setFolder(folder);
        String json = server.get("/directoryService/?action=browse&id=" + ML + "_image_all").text();
        // In the raw text the quotes appear as \" and the title pair has a space on each side of
        // the colon.
        assertTrue(json, json.contains("\"title\" : \"say \\\"cheese\\\"\""));
        JSONArray result = new JSONObject(json).getJSONObject("browseResponse").getJSONArray("result");
        // Results are checked by index, in the order of names.
        for (int i = 0; i < names.length; i++) {
            JSONObject metadata = result.getJSONObject(i).getJSONObject("metadata");
            assertEquals(names[i], metadata.getString("title"));
            // sourcePath is the file's full path.
            assertEquals(new File(folder, names[i] + ".png").getPath(), metadata.getJSONArray("res").getJSONObject(0).getString("sourcePath"));
        }
    }

    @Test
    public void packingAnObjectAgainGivesTheSameJson() throws Exception {
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle("a");
        CLDLMetadata.Res res = new CLDLMetadata.Res();
        res.setTagValue("url", "MQ==");
        metadata.addRes(res);
        CLDLItem item = new CLDLItem("MQ==", "0", metadata, "0");
        String json = item.pack();
        // Packing twice yields the same string, so pack() leaves the item's JSON unchanged.
        assertEquals(json, item.pack());
    }

    @Test
    public void rowsWithoutMimeTypeAndAMediaStoreWithoutCursorsListNoItems() throws Exception {
        // Replaces the "media" provider with UncertainMediaStore for this test.
        Robolectric.setupContentProvider(UncertainMediaStore.class, "media");
        // gone is static and outlives a test, so it is set explicitly first.
        UncertainMediaStore.gone = false;
        // Rows lacking mime_type yield no items, yet totalMatches still counts the rows: 3 images,
        // 1 video, 1 audio.
        for (String[] kind : new String[][] { { "image", "3" }, { "video", "1" }, { "audio", "1" } })
            assertEquals(Arrays.asList("0/" + kind[1]), objects(browse(ML + "_" + kind[0] + "_all")));
        // When every query returns null, the lists and the image buckets report 0/0.
        UncertainMediaStore.gone = true;
        for (String list : new String[] { "image_all", "video_all", "audio_all", "image_folder" })
            assertEquals(Arrays.asList("0/0"), objects(browse(ML + "_" + list)));
    }

    /** The stand-in without MIME types on its rows and without thumbnail cursors, or with no cursors at all when gone. */
    public static class UncertainMediaStore extends MediaStoreStandIn {
        /**
         * The provider is registered by class, so the test reaches it through this static field,
         * which each query reads.
         */
        static boolean gone;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns null for any URI when gone, and otherwise for any URI whose last path
            // segment is "thumbnails".
            if (gone || uri.getLastPathSegment().equals("thumbnails"))
                return null;
            Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Copies the parent's rows into a cursor with the same projection; the projection must
            // be non-null.
            MatrixCursor copy = new MatrixCursor(projection);
            while (rows.moveToNext()) {
                Object[] values = new Object[projection.length];
                // Reads column i of the parent for projection[i], so it relies on the parent
                // returning columns in projection order; other values are copied as strings and
                // mime_type becomes null.
                for (int i = 0; i < values.length; i++)
                    values[i] = projection[i].equals("mime_type") ? null : rows.getString(i);
                copy.addRow(values);
            }
            return copy;
        }
    }

    @Test
    public void apiTwoVideoProtocolInfoKeepsItsFourFields() throws Exception {
        File folder = tmp.newFolder("videos");
        Files.write(new File(folder, "a.3gp").toPath(), new byte[16]);
        Files.write(new File(folder, "b.mp4").toPath(), new byte[16]);
        MediaStoreStandIn.setFolder(folder);
        // The API version 2.0 switch lives on the shared global library, so the finally block
        // turns it off again for later tests.
        CLDirectoryLibrary.getGlobalCLDirectoryLibrary().setAPIVersion20(true);
        try {
            JSONObject videos = browse(ML + "_video_all");
            String flags = "DLNA.ORG_FLAGS=01100000000000000000000000000000";
            // The 3GPP video has only the flags field, while the MP4 gets DLNA.ORG_OP=01 before
            // the same flags.
            assertEquals("http-get:*:video/3gpp:" + flags, item(videos, 0).getJSONObject("metadata").getJSONArray("res").getJSONObject(0).getString("protocolInfo"));
            assertEquals("http-get:*:video/mp4:DLNA.ORG_OP=01;" + flags, item(videos, 1).getJSONObject("metadata").getJSONArray("res").getJSONObject(0).getString("protocolInfo"));
        } finally {
            CLDirectoryLibrary.getGlobalCLDirectoryLibrary().setAPIVersion20(false);
        }
    }
}
