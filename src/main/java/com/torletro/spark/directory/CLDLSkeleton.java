package com.torletro.spark.directory;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;

/**
 * Base for objects that serialize an ordered list of tag/value pairs, either as JSON through
 * pack() or as XML fragments through xmlpack(). Subclasses fill the list through addPropValue, and
 * output follows insertion order. Each pack empties the list, so the next one starts afresh.
 */
public abstract class CLDLSkeleton {
    private final static String TAG = "CLDLSkeleton";

    /**
     * One tag/value pair. A null value is stored as "", so it packs as an empty string. Any type
     * other than CLDLSkeleton, String, Integer or ArrayList is rejected here, which is why the
     * pack methods handle only those four.
     */
    public static class PropValue {
        private String mTag;
        private Object mValue;

        public PropValue(String tag, Object value) throws Exception {
            if (value == null)
                value = "";
            else if (!(value instanceof CLDLSkeleton) &&
                        !(value instanceof String) && 
                        !(value instanceof Integer) && 
                        !(value instanceof ArrayList<?>))
                throw new Exception("Invalid Argument");

            mTag = tag;
            mValue = value;
        }
    }

    protected ArrayList<PropValue> mPropValueList;
    private String mUrl = "";

    protected Object mPropValuesLock = new Object();

    /**
     * The list is created on the first add. If the value is invalid, PropValue throws before
     * anything is added.
     */
    protected void addPropValue(String tag, Object value) throws Exception {
        synchronized (mPropValuesLock) {
            if (mPropValueList == null)
                mPropValueList = new ArrayList<PropValue>();
        }
        mPropValueList.add(new PropValue(tag, value));
    }

    public String pack() throws Exception {
        try {
            return packArray();
        } finally {
            mPropValueList = null;
        }
    }

    public String xmlpack(String type) throws Exception {
        try {
            return xmlpackArray(type);
        } finally {
            mPropValueList = null;
        }
    }

    /**
     * The list is null until the first addPropValue call, so at least one pair must exist before
     * packing. Pairs are separated by ",\r\n" and the last one ends with "\r\n". Example with two
     * pairs: {\r\n"a" : 1,\r\n"b" : "x"\r\n}.
     */
    public String packArray() throws Exception {
        StringBuilder json = new StringBuilder("{\r\n");

        StringBuilder packed;
        int pcnt = 0;
        for (PropValue prop: mPropValueList) {
            packed = new StringBuilder();
            packValue(packed, prop);
            json.append(packed.toString());
            pcnt ++;
            if (pcnt < mPropValueList.size())
                json.append(",\r\n");
            else
                json.append("\r\n");
        }

        json.append("}");
        return json.toString();
    }
    
    private void packValue(StringBuilder sb, PropValue prop) throws Exception {
        // Nested skeletons and list elements are packed recursively through pack(). Integers are
        // written unquoted and strings are written quoted and escaped.
        if (prop.mValue instanceof CLDLSkeleton) {
            sb.append("\"");
            sb.append(prop.mTag);
            sb.append("\" : ");
            sb.append(((CLDLSkeleton)prop.mValue).pack());
        }
        else if (prop.mValue instanceof String) {
            sb.append("\"");
            sb.append(prop.mTag);
            sb.append("\" : \"");
            sb.append(forJSON((String) prop.mValue));
            sb.append("\"");
        }
        else if (prop.mValue instanceof Integer) {
            sb.append("\"");
            sb.append(prop.mTag);
            sb.append("\" : ");
            sb.append(prop.mValue);
        }
        else if (prop.mValue instanceof ArrayList<?>) {
            sb.append("\"");
            sb.append(prop.mTag);
            sb.append("\" : [\r\n");
            int cnt = 0;

            // Only CLDLSkeleton elements are written, so lists are expected to hold nothing else.
            for (Object obj: (ArrayList<?>)prop.mValue) {
                if (obj instanceof CLDLSkeleton) {
                    sb.append(((CLDLSkeleton)obj).pack());
                    cnt ++;
                    if (cnt < ((ArrayList<?>)prop.mValue).size())
                        sb.append(",\r\n");
                    else
                        sb.append("\r\n");
                }
            }
            sb.append("]");
        }
    }

    // The url of a "res" entry is kept in the mUrl field, so this is not thread-safe.
    public String xmlpackArray(String type) throws Exception {
        StringBuilder xml = new StringBuilder();
        StringBuilder packed;
        int pcnt = 0;

        // The type picks the layout. "attributes" writes name="value" lines and closes the start
        // tag with ">" after the last pair. "metadata" writes child elements. "res" writes
        // attributes, then ">" and the url as element text. Any other type delegates nested
        // CLDLAttributes or CLDLMetadata values.
        for (PropValue prop: mPropValueList) {
            packed = new StringBuilder();

            if (type.equals("attributes")) {
                packAttribute(packed, prop);
                pcnt ++;
                if (pcnt < mPropValueList.size()) {
                    xml.append(packed.toString());
                    xml.append("\r\n");
                } else {
                    xml.append(packed.toString());
                    xml.append(">");
                    xml.append("\r\n");
                }
            } else if (type.equals("metadata")) {
                packMetadata(packed, prop);
                xml.append(packed.toString());
                xml.append("\r\n");
            } else if (type.equals("res")) {
                // The url pair is held back because it must follow the closing ">". It is written
                // once the last pair is reached, so it may sit anywhere in the list.
                if (prop.mTag.equalsIgnoreCase("url")) {
                    mUrl = prop.mValue.toString();
                    pcnt ++;
                    if (pcnt < mPropValueList.size()) {
                        continue;
                    } else {
                        xml.append(packed.toString());
                        xml.append(">");
                        xml.append(mUrl);
                        xml.append("\r\n");
                    }
                } else {
                    packRes(packed, prop);
                    pcnt ++;
                    if (pcnt < mPropValueList.size()) {
                        xml.append(packed.toString());
                        xml.append("\r\n");
                    } else {
                        xml.append(packed.toString());
                        xml.append(">");
                        xml.append(mUrl);
                        xml.append("\r\n");
                    }
                }
            } else {
                // Nothing is appended between nested outputs here; each carries its own line
                // breaks.
                xmlpackValue(packed, prop);
                xml.append(packed.toString());
            }
        }

        return xml.toString();
    }

    private void xmlpackValue(StringBuilder sb, PropValue prop) throws Exception {
        if (prop.mValue instanceof CLDLAttributes) {
            sb.append(((CLDLAttributes)prop.mValue).xmlpack(prop.mTag));
        } else if (prop.mValue instanceof CLDLMetadata) {
            sb.append(((CLDLMetadata)prop.mValue).xmlpack(prop.mTag));
        }
    }

    /**
     * Attribute values must be Strings; any other type fails the cast with ClassCastException.
     */
    private void packAttribute(StringBuilder sb, PropValue prop) throws Exception {
        sb.append(" " + prop.mTag);
        sb.append("=\"");
        sb.append(forXML((String) prop.mValue));
        sb.append("\"");
    }

    private void packMetadata(StringBuilder sb, PropValue prop) throws Exception {
        if (prop.mValue instanceof String) {
            sb.append("<" + prop.mTag + ">");
            sb.append(forXML((String) prop.mValue));
            sb.append("</" + prop.mTag + ">");
        } else if (prop.mValue instanceof ArrayList<?>) {

            for (Object obj: (ArrayList<?>)prop.mValue) {
                if (obj instanceof CLDLSkeleton) {
                    // This writes "<res" without ">". The list's tag is passed on as the type, so
                    // it must be "res" for the nested call to add the attributes, the ">" and the
                    // url text. The result is <res size="...">url</res>.
                    sb.append("<res");
                    sb.append(((CLDLSkeleton)obj).xmlpack(prop.mTag));
                    sb.append("</res>");
                }
            }
        }
    }

    private void packRes(StringBuilder sb, PropValue prop) throws Exception {
        sb.append(" " + prop.mTag);
        sb.append("=\"");
        sb.append(forXML((String) prop.mValue));
        sb.append("\"");
    }

    /**
     * Returns the text for use inside a JSON string: double quotes and backslashes get a
     * backslash, and control characters are written as a backslash, "u" and four hex digits.
     * For example, a"b becomes a\"b.
     */
    private static String forJSON(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (character == '\"' || character == '\\') {
                result.append('\\').append(character);
            } else if (character < 0x20) {
                result.append(String.format("\\u%04x", (int) character));
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * Returns a String that is suitable for use as an attribute value in an XML document.
     *
     * @param input A String that may contain reserved characters
     *
     * @return A String with the reserved characters replaced by their XML character references. For example,
     * '<' becomes "&lt;".
     *
     * Escapes all special characters to
     * their corresponding entity reference.
     */
    private static String forXML(String input) {
        // An empty input returns "" because current() is DONE at once. The apostrophe is written
        // as a numeric reference.
        StringBuilder result = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(input);
        char character = iterator.current();

        while (character != CharacterIterator.DONE) {
            if (character == '<') {
                result.append("&lt;");
            } else if (character == '>') {
                result.append("&gt;");
            } else if (character == '\"') {
                result.append("&quot;");
            } else if (character == '\'') {
                result.append("&#039;");
            } else if (character == '&') {
                result.append("&amp;");
            } else {
                //the char is not a special one
                //add it to the result as is
                result.append(character);
            }
            character = iterator.next();
        }

        return result.toString();
    }

}
