/*
 * Models the descriptive metadata of a directory object: named text fields such as title, class
 * and artist kept in one map, plus a list of resources that each carry their own tag map. pack and
 * xmlpack walk the fields in a fixed order and hand each non-null one to the inherited
 * addPropValue. They add the resource list when it is not empty, then defer to the inherited pack
 * or xmlpack to produce JSON or XML. Every typed getter casts its map entry back to String.
 */
package com.torletro.spark.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * class CLDLMetadata
 *
 */
public class CLDLMetadata extends CLDLSkeleton {

    /**
     * class Res
     *
     */
    public static class Res extends CLDLSkeleton {
        /**
         * Keys for setTagValue and getTagValue; appendObjectIdPrefix rewrites the value stored
         * under TAG_URL.
         */
        public static final String TAG_DURATION = "duration";

        public static final String TAG_SIZE = "size";

        public static final String TAG_ORIENTATION = "orientation";

        public static final String TAG_PROTOCOL_INFO = "protocolInfo";

        public static final String TAG_RESOLUTION = "resolution";

        public static final String TAG_URL = "url";

        public static final String TAG_SOURCE_PATH = "sourcePath";

        public static final String TAG_EXTENISION = "ext";

        /**
         * Visible tags, the only ones pack and xmlpack hand to addPropValue.
         */
        private HashMap<String, String> mResTags = new HashMap<String, String>();
        /**
         * Hidden tags are stored and read back, but pack and xmlpack never pass them to
         * addPropValue.
         */
        private HashMap<String, String> mHiddenTages = new HashMap<String, String>();

        /**
         * getTagValue
         *
         * @param key key
         * @return String
         */
        public String getTagValue(String key) {
            return mResTags.get(key);
        }

        /**
         * setTagValue
         *
         * @param key key
         * @param value value
         */
        public void setTagValue(String key, String value) {
            // Setting an existing key replaces its value; a null value is stored as null.
            mResTags.put(key, value);
        }

        /**
         * getHiddenTagValue
         *
         * @param key key
         * @return String
         */
        public String getHiddenTagValue(String key) {
            return mHiddenTages.get(key);
        }

        /**
         * setHiddenTagValue
         *
         * @param key key
         * @param value value
         */
        public void setHiddenTagValue(String key, String value) {
            mHiddenTages.put(key, value);
        }

        public String pack() throws Exception {

            // Tags are handed over in HashMap order, not the order in which they were set.
            for (Map.Entry<String, String> item : mResTags.entrySet()) {
                String key = item.getKey();
                String value = item.getValue();
                addPropValue(key, value);
            }

            return super.pack();
        }

        /**
         * Uses the same tag walk as pack; only the final inherited call differs, since it takes
         * the XML type argument.
         */
        public String xmlpack(String type) throws Exception {
            for (Map.Entry<String, String> item : mResTags.entrySet()) {
                String key = item.getKey();
                String value = item.getValue();
                addPropValue(key, value);
            }

            return super.xmlpack(type);
        }
    }

    private static final String TAG_TITLE = "title";

    private static final String TAG_DATE_ADD = "cl:dateAdd";

    private static final String TAG_DATE_MOD = "cl:dateModified";

    private static final String TAG_CLASS = "upnp:class";

    private static final String TAG_ARTIST = "upnp:artist";

    private static final String TAG_ALBUM = "upnp:album";

    private static final String TAG_TRACK = "upnp:originalTrackNumber";

    private static final String TAG_COMPOSER = "cl:composer";

    private static final String TAG_YEAR = "cl:year";

    private static final String TAG_DESCRIPTION = "cl:description";

    private static final String TAG_RES = "res";

    /**
     * Values are Strings stored by setMetadata, as given.
     */
    private HashMap<String, Object> mMetadata = new HashMap<String, Object>();
    /**
     * Resources are kept in insertion order. getAllRes returns this very list, so callers can add
     * or remove resources through it, and edits to each Res show up in later packs.
     */
    private ArrayList<Res> mRes = new ArrayList<Res>();

    public CLDLMetadata() {
        super();
    }

    /**
     * getTitle
     *
     * @return String
     */
    public String getTitle() {
        // Returns null when no title has been set; pack and xmlpack test for that null to leave
        // the field out.
        return (String)getMetadata(TAG_TITLE);
    }

    /**
     * setTitle
     *
     * @param title title
     */
    public void setTitle(String title) {
        // A null title is stored under the key, and the getter then returns null just as if it
        // were unset.
        setMetadata(TAG_TITLE, title);
    }

    /**
     * getDateAdd
     *
     * @return String
     */
    public String getDateAdd() {
        return (String)getMetadata(TAG_DATE_ADD);
    }

    /**
     * setDateAdd
     *
     * @param date_add date_add
     */
    public void setDateAdd(String date_add) {
        setMetadata(TAG_DATE_ADD, date_add);
    }

    /**
     * getDateMod
     *
     * @return String
     */
    public String getDateMod() {
        return (String)getMetadata(TAG_DATE_MOD);
    }

    /**
     * setDateMod
     *
     * @param date_mod date_mod
     */
    public void setDateMod(String date_mod) {
        setMetadata(TAG_DATE_MOD, date_mod);
    }

    /**
     * getClas
     *
     * @return String
     */
    public String getClas() {
        return (String)getMetadata(TAG_CLASS);
    }

    /**
     * setClas
     *
     * @param clas clas
     */
    public void setClas(String clas) {
        // Containers set this to the container class in their constructor; items carry whatever
        // metadata the caller built.
        setMetadata(TAG_CLASS, clas);
    }

    /**
     * getArtist
     *
     * @return String
     */
    public String getArtist() {
        return (String)getMetadata(TAG_ARTIST);
    }

    /**
     * setArtist
     *
     * @param artist artist
     */
    public void setArtist(String artist) {
        setMetadata(TAG_ARTIST, artist);
    }

    /**
     * getAlbum
     *
     * @return String
     */
    public String getAlbum() {
        return (String)getMetadata(TAG_ALBUM);
    }

    /**
     * setAlbum
     *
     * @param album album
     */
    public void setAlbum(String album) {
        setMetadata(TAG_ALBUM, album);
    }

    /**
     * getTrack
     *
     * @return String
     */
    public String getTrack() {
        return (String)getMetadata(TAG_TRACK);
    }

    /**
     * setTrack
     *
     * @param track track
     */
    public void setTrack(String track) {
        // Kept as a String like every other field, so no number parsing happens here.
        setMetadata(TAG_TRACK, track);
    }

    /**
     * getComposer
     *
     * @return String
     */
    public String getComposer() {
        return (String)getMetadata(TAG_COMPOSER);
    }

    /**
     * setComposer
     *
     * @param composer composer
     */
    public void setComposer(String composer) {
        setMetadata(TAG_COMPOSER, composer);
    }

    /**
     * getYear
     *
     * @return String
     */
    public String getYear() {
        return (String)getMetadata(TAG_YEAR);
    }

    /**
     * setYear
     *
     * @param year year
     */
    public void setYear(String year) {
        setMetadata(TAG_YEAR, year);
    }

    /**
     * getDescription
     *
     * @return String
     */
    public String getDescription() {
        return (String)getMetadata(TAG_DESCRIPTION);
    }

    /**
     * setDescription
     *
     * @param description description
     */
    public void setDescription(String description) {
        setMetadata(TAG_DESCRIPTION, description);
    }

    /**
     * numRes
     *
     * @return int
     */
    public int numRes() {
        return mRes.size();
    }

    /**
     * getAllRes
     *
     * @return ArrayList<Res>
     */
    public ArrayList<Res> getAllRes() {
        return mRes;
    }

    /**
     * getRes
     *
     * @param index index
     * @return Res
     */
    public Res getRes(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to numRes() - 1.
        return mRes.get(index);
    }

    /**
     * addRes
     *
     * @param res res
     */
    public void addRes(Res res) {
        // There is no duplicate check, so adding the same Res twice lists it twice.
        mRes.add(res);
    }

    /**
     * getMetadata
     *
     * @param key key
     * @return Object
     */
    public Object getMetadata(String key) {
        // Any key may be read, including keys without a typed getter; an absent key gives null.
        return mMetadata.get(key);
    }

    /**
     * Any key may be stored, but pack and xmlpack emit only the ten named fields, so a value under
     * any other key stays out of both outputs.
     */
    public void setMetadata(String key, String value) {
        // Stored as given: pack escapes it for JSON, and xmlpack for XML.
        mMetadata.put(key, value);
    }

    @Override
    public String pack() throws Exception {
        // Fields are handed over in this order, with album before artist; a field left unset is
        // skipped rather than written as null.
        if (getTitle() != null) {
            addPropValue(TAG_TITLE, getTitle());
        }

        if (getDateAdd() != null) {
            addPropValue(TAG_DATE_ADD, getDateAdd());
        }

        if (getDateMod() != null) {
            addPropValue(TAG_DATE_MOD, getDateMod());
        }

        if (getClas() != null) {
            addPropValue(TAG_CLASS, getClas());
        }

        if (getAlbum() != null) {
            addPropValue(TAG_ALBUM, getAlbum());
        }

        if (getArtist() != null) {
            addPropValue(TAG_ARTIST, getArtist());
        }

        if (getComposer() != null) {
            addPropValue(TAG_COMPOSER, getComposer());
        }

        if (getYear() != null) {
            addPropValue(TAG_YEAR, getYear());
        }

        if (getTrack() != null) {
            addPropValue(TAG_TRACK, getTrack());
        }

        if (getDescription() != null) {
            addPropValue(TAG_DESCRIPTION, getDescription());
        }

        if (mRes.size() != 0) {
            // The whole list goes in as one value under res; an empty list is left out entirely.
            addPropValue(TAG_RES, getAllRes());
        }

        return super.pack();
    }

    /**
     * Walks the same fields in the same order as pack, so a field added to one method must also be
     * added to the other to keep JSON and XML in step.
     */
    public String xmlpack(String type) throws Exception {
        if (getTitle() != null) {
            addPropValue(TAG_TITLE, getTitle());
        }

        if (getDateAdd() != null) {
            addPropValue(TAG_DATE_ADD, getDateAdd());
        }

        if (getDateMod() != null) {
            addPropValue(TAG_DATE_MOD, getDateMod());
        }

        if (getClas() != null) {
            addPropValue(TAG_CLASS, getClas());
        }

        if (getAlbum() != null) {
            addPropValue(TAG_ALBUM, getAlbum());
        }

        if (getArtist() != null) {
            addPropValue(TAG_ARTIST, getArtist());
        }

        if (getComposer() != null) {
            addPropValue(TAG_COMPOSER, getComposer());
        }

        if (getYear() != null) {
            addPropValue(TAG_YEAR, getYear());
        }

        if (getTrack() != null) {
            addPropValue(TAG_TRACK, getTrack());
        }

        if (getDescription() != null) {
            addPropValue(TAG_DESCRIPTION, getDescription());
        }

        // Checks the list size rather than null, since the list is created with the object and
        // never reassigned in this class.
        if (mRes.size() != 0) {
            addPropValue(TAG_RES, getAllRes());
        }

        // The type argument is passed unchanged to the inherited xmlpack.
        return super.xmlpack(type);
    }
}
