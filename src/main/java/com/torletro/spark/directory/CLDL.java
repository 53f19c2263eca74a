package com.torletro.spark.directory;

/**
 * class CLDL
 *
 */
public class CLDL {

    /**
     * container
     */
    public static final String CLASS_CONTAINER = "object.container";

    /**
     * item
     */
    public static final String CLASS_ITEM = "object.item";

    /**
     * image item
     */
    public static final String CLASS_IMAGE = "object.item.imageItem";

    /**
     * video item
     */
    public static final String CLASS_VIDEO = "object.item.videoItem";

    /**
     * audio item
     */
    public static final String CLASS_AUDIO = "object.item.audioItem";

    /**
     * other item
     */
    public static final String CLASS_OTHER = "object.item.otherItem";

    /**
     * ID CONNECTOR
     */
    public static final String ID_CONNECTOR = "_";
}
