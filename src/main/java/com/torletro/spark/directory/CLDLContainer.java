package com.torletro.spark.directory;

/**
 * class CLDLContainer
 *
 */
public class CLDLContainer extends CLDLObject {

    /**
     * value type container
     */
    private static final String VALUE_TYPE_CONTAINER = "container";

    /**
     * constructor of CLDLContainer
     *
     * @param id id
     * @param parentId parentId
     * @param childCount childCount, or -1 when unknown
     * @param title title
     * @param restricted restricted
     */
    public CLDLContainer(String id, String parentId, int childCount, String title, String restricted) {
        // The metadata is created here with the title and the container class.
        super(id, parentId, restricted);
        CLDLMetadata metadata = new CLDLMetadata();
        metadata.setTitle(title);
        metadata.setClas(CLDL.CLASS_CONTAINER);
        setMetadata(metadata);
        if (childCount >= 0) {
            setChildCount(childCount);
        }
    }

    private String TAG_CHILD_COUNT = "childCount";

    /**
     * setChildCount
     *
     * @param count count
     */
    public void setChildCount(int count) {
        mAttributes.setAttribute(TAG_CHILD_COUNT, String.valueOf(count));
    }

    /**
     * getChildCount
     *
     * @return int
     */
    public int getChildCount() {
        // Throws NumberFormatException while the child count is unknown.
        return Integer.valueOf(mAttributes.getAttribute(TAG_CHILD_COUNT));
    }

    @Override
    public String pack() throws Exception {
        // The type is added before the base pack so that it is packed with the other properties.
        addPropValue(TAG_TYPE, VALUE_TYPE_CONTAINER);
        return super.pack();
    }

    @Override
    public String xmlpack(String type) throws Exception {
        // The base output is taken as the rest of the opening tag followed by the body.
        String data = super.xmlpack(type);
        data = "<container" + data;
        data += "</container>";
        return data;
    }
}
