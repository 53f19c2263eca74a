package com.torletro.spark.directory;

/**
 * class CLDLItem
 *
 */
public class CLDLItem extends CLDLObject {

    /**
     * value type item
     */
    private static final String VALUE_TYPE_ITEM = "item";

    /**
     * constructor of CLDLItem
     *
     * @param id id
     * @param parentId parentId
     * @param metadata metadata
     * @param restricted restricted
     */
    public CLDLItem(String id, String parentId, CLDLMetadata metadata, String restricted) {
        // The metadata is kept as passed, so later changes to it show up in this item.
        super(id, parentId, restricted);
        setMetadata(metadata);
    }

    @Override
    public String pack() throws Exception {
        addPropValue(TAG_TYPE, VALUE_TYPE_ITEM);
        return super.pack();
    }

    @Override
    public String xmlpack(String type) throws Exception {
        // Same wrapping as CLDLContainer, but with an item element.
        String data = super.xmlpack(type);
        data = "<item" + data;
        data += "</item>";
        return data;
    }
}
