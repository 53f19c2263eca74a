package com.torletro.spark.directory;

/**
 * class CLDLObject
 *
 */
public class CLDLObject extends CLDLSkeleton {

    /**
     * tag type
     */
    protected static final String TAG_TYPE = "type";

    private static final String TAG_ID = "id";

    private static final String TAG_PARENT_ID = "parentID";

    private static final String TAG_RESTRICTED = "restricted";

    private static final String TAG_ATTRIBUTES = "attributes";

    private static final String TAG_METADATA = "metadata";

    /**
     * Protected so that subclasses such as CLDLContainer can add fields that get packed under
     * "attributes".
     */
    protected CLDLAttributes mAttributes = new CLDLAttributes();

    private  CLDLMetadata mMetadata = null;
    private  Object mMetadataLock = new Object();

    /**
     * constructor of CLDLObject
     *
     * @param id id of the object
     * @param parentId parent id of the object
     * @param restricted restricted field of the object
     */

    protected CLDLObject(String id, String parentId, String restricted) {
        super();
        // The id, parentID and restricted values live in the attribute map, so they are packed
        // with any other attributes and read back from it.
        mAttributes.setAttribute(TAG_RESTRICTED, restricted);
        mAttributes.setAttribute(TAG_ID, id);
        mAttributes.setAttribute(TAG_PARENT_ID, parentId);
    }

    /**
     * getId
     *
     * @return String
     */
    public String getId() {
        return mAttributes.getAttribute(TAG_ID);
    }

    /**
     * setId
     *
     * @param id id of the object
     */
    public void setId(String id) {
        mAttributes.setAttribute(TAG_ID, id);
    }

    /**
     * getParentId
     *
     * @return String
     */
    public String getParentId() {
        return mAttributes.getAttribute(TAG_PARENT_ID);
    }

    /**
     * setParentId
     *
     * @param parentId parent id of the object
     */
    public void setParentId(String parentId) {
        mAttributes.setAttribute(TAG_PARENT_ID, parentId);
    }

    /**
     * getRestricted
     *
     * @return String
     */
    public String getRestricted() {
        return mAttributes.getAttribute(TAG_RESTRICTED);
    }

    /**
     * setRestricted
     *
     * @param restricted restricted
     */
    public void setRestricted(String restricted) {
        mAttributes.setAttribute(TAG_RESTRICTED, restricted);
    }

    /**
     * setMetadata
     *
     * @param metadata metadata
     */
    protected void setMetadata(CLDLMetadata metadata) {
        // Stores the reference; the metadata is not copied.
        synchronized (mMetadataLock) {
            mMetadata = metadata;
        }
    }

    /**
     * getMetadata
     *
     * @return CLDLMetadata
     */
    public CLDLMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public String pack() throws Exception {
        // Attributes and then metadata are added as nested properties before the base pack.
        // Metadata is left out while it is null.
        if (mAttributes != null) {
            addPropValue(TAG_ATTRIBUTES, mAttributes);
        }

        if (mMetadata != null) {
            addPropValue(TAG_METADATA, mMetadata);
        }

        return super.pack();
    }

    @Override
    public String xmlpack(String type) throws Exception {
        // The XML form adds the same nested properties.
        if (mAttributes != null) {
            addPropValue(TAG_ATTRIBUTES, mAttributes);
        }

        if (mMetadata != null) {
            addPropValue(TAG_METADATA, mMetadata);
        }

        return super.xmlpack(type);
    }

    /**
     * get title
     * @return The title of the object
     */
    public String getTitle() {
        // Returns null when no metadata has been set.
        if (mMetadata != null) {
            return mMetadata.getTitle();
        } else {
            return null;
        }
    }
}
