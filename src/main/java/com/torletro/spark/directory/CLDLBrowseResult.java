/*
 * Collects the objects a browse produces, with a total match count and an update id, and renders
 * them as a JSON browse response. Handlers fill it in with add and setTotalMatches. Each enclosing
 * handler then calls appendObjectIdPrefix once on the way back up, so prefixes end up in
 * outer-to-inner order.
 */
package com.torletro.spark.directory;

import com.torletro.spark.directory.CLDLMetadata.Res;

import java.util.ArrayList;

public class CLDLBrowseResult {

    private static final String TAG_NUMBER_RETURNED = "numberReturned";

    private static final String TAG_TOTAL_MATCHES = "totalMatches";

    private static final String TAG_UPDATE_ID = "updateId";

    private ArrayList<CLDLObject> mList = new ArrayList<CLDLObject>();

    /**
     * Set by the handler, not derived from the list, which may hold only the current page.
     */
    private int mTotalMatches;
    private long mUpdateId;

    public void add(CLDLObject object) {
        mList.add(object);
    }

    public int size() {
        return mList.size();
    }

    public CLDLObject get(int index) {
        return mList.get(index);
    }

    public int getTotalMatches() {
        return mTotalMatches;
    }

    public void setTotalMatches(int totalMatches) {
        mTotalMatches = totalMatches;
    }

    public long getUpdateId() {
        return mUpdateId;
    }

    public void setUpdateId(long updateId) {
        mUpdateId = updateId;
    }

    public void appendObjectIdPrefix(String prefix) {
        for (CLDLObject item : mList) {
            String id = item.getId();
            // With prefix "video", an object with id "3" and parent id "1" becomes "video_3" with
            // parent "video_1". An empty or null parent id becomes just "video".
            item.setId(prefix + CLDL.ID_CONNECTOR + id);

            String parentId = item.getParentId();
            parentId = prefix + ((parentId == null || parentId.length() == 0) ? "" : CLDL.ID_CONNECTOR + item.getParentId());
            item.setParentId(parentId);

            if (item instanceof CLDLItem) {
                CLDLItem childItem = (CLDLItem)item;

                CLDLMetadata metadata = childItem.getMetadata();
                ArrayList<Res> res = metadata.getAllRes();
                for (Res r : res) {
                    String url = r.getTagValue(Res.TAG_URL);
                    // Each resource url gets the same prefix, so "a.mp4" becomes "video_a.mp4",
                    // matching the prefixing of ids.
                    url = prefix + CLDL.ID_CONNECTOR + url;
                    r.setTagValue(Res.TAG_URL, url);
                }
            }
        }
    }

    public String pack() throws Exception {

        StringBuilder sb  = new StringBuilder();

        // The JSON is built by hand; the objects' string values are escaped by their own pack.
        sb.append("{\r\n\t\"browseResponse\" : {\r\n\t\t\"result\" : [");
        int size = size();

        for (int i=0;i<size;i++) {
            CLDLObject item = get(i);

            // Separators go only between elements, so the last object has no trailing comma.
            if (i+1 < size) {
                sb.append(item.pack() + ",\r\n");
            } else {
                sb.append(item.pack() + "\r\n");
            }
        }

        sb.append("\t\t],\r\n");
        // Counts and the update id are written as quoted strings.
        sb.append("\t\t\"numberReturned\" : " + "\""+ size + "\"" + ",\r\n");
        sb.append("\t\t\"totalMatches\" : " + "\""+ mTotalMatches + "\"" + ",\r\n");
        sb.append("\t\t\"updateId\" : " + "\""+ mUpdateId + "\"" + "\r\n");
        sb.append("\t}\r\n");
        sb.append("}\r\n");

        return sb.toString();
    }
}
