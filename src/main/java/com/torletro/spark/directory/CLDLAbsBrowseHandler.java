/*
 * Routes directory browse and stream requests through a tree of handlers keyed by id prefix. An id
 * that is empty, "0" or this handler's own prefix lists the sub handlers as root containers. Any
 * other id is matched to a sub handler by prefix, stripped of that prefix and its connector, and
 * passed down. On the way back up, the prefix is put back on the ids in the results. The handler
 * map is created by the first addSubHandler call, and the API-version flag is shared by every
 * instance.
 */
package com.torletro.spark.directory;

import java.util.HashMap;
import java.util.Map.Entry;

/**
 * class CLDLAbsBrowseHandler
 *
 */
public abstract class CLDLAbsBrowseHandler implements ICLDLBrowseHandler {
    /**
     * Static, so setting it through any handler changes it for all handlers in the process.
     */
    protected static boolean mbAPIVersion20 = false;
    private String mIdPrefix = "";
    private String mName = "";
    private Object mLockHandlers = new Object();
    /**
     * Maps id prefix to sub handler; it stays null until the first addSubHandler call.
     */
    private HashMap<String, ICLDLBrowseHandler> mHandlers = null;

    /**
     * constructor of CLDLAbsBrowseHandler
     *
     * @param prefix prefix
     * @param name name
     */

    public CLDLAbsBrowseHandler(String prefix, String name) {
        super();
        mIdPrefix = prefix;
        mName = name;
    }

    /**
     * getRootContainer
     */
    public CLDLContainer getRootContainer(String parentId) {
        // The container's id is this handler's prefix, and the child count of -1 leaves the count
        // attribute unset.
        return new CLDLContainer(mIdPrefix, parentId, -1, mName, "1");
    }

    /**
     * browse
     */
    public void browse(final CLDLBrowseArgument input, final CLDLBrowseResult output) throws CLDLException.CLDLNoSuchObjectException {

        if (input.id == null || input.id.length() == 0 || input.id.equals("0") || input.id.equals(getPrefix())) {
            browseRoot(input, output);
            return;
        }

        // The message uses fullId because id has already lost the prefixes of enclosing handlers
        // when this handler is nested, and nothing here changes fullId.
        Entry<String, ICLDLBrowseHandler> handlerEntry = getHandlerEntry(input);
        if (handlerEntry == null) {
            throw new CLDLException.CLDLNoSuchObjectException("No Such Object: " + input.fullId);
        }

        if (input != null) {
            String prefix = handlerEntry.getKey();

            if (prefix != null && prefix.length() > 0) {
                try {
                    // Strips the prefix and one connector character: for prefix "music" and id
                    // "music_12" the sub handler sees "12". An id equal to the prefix makes
                    // substring throw, so the id becomes empty.
                    input.setId(input.getId().substring(
                            prefix.length() + 1));
                } catch (IndexOutOfBoundsException e) {
                    input.setId("");
                }
            }

            handlerEntry.getValue().browse(input, output);

            if (prefix != null && prefix.length() > 0) {
                // Puts the stripped prefix back on every returned object's id, parent id and
                // resource urls, so the client sees full-path ids again.
                output.appendObjectIdPrefix(prefix);
            }
        }
    }

    /**
     * setAPIVersion20
     *
     * @param bApi20 bApi20
     */
    public void setAPIVersion20(boolean bApi20) {
        mbAPIVersion20 = bApi20;
    }

    /**
     * isAPIVersion20
     *
     * @return boolean
     */
    public boolean isAPIVersion20() {
        return mbAPIVersion20;
    }

    /**
     * Resolves and strips the prefix the same way browse does, but returns null instead of
     * throwing when the argument is null or no prefix matches.
     */
    public UPnPItemInputStream getItemInputStream(final CLDLBrowseArgument in) {
        if (in == null) return null;

        Entry<String, ICLDLBrowseHandler> handlerEntry = getHandlerEntry(in);
        if (handlerEntry == null) return null;

        String prefix = handlerEntry.getKey();

        if (prefix != null && prefix.length() > 0) {
            try {
                in.setId(in.getId().substring(prefix.length() + 1));
            } catch (IndexOutOfBoundsException e) {
                in.setId("");
            }
        }

        return handlerEntry.getValue().getItemInputStream(in);
    }

    private Entry<String, ICLDLBrowseHandler> getHandlerEntry(final CLDLBrowseArgument input) {
        // The first prefix the id starts with wins, in HashMap order, so overlapping prefixes
        // match no fixed handler. None matches before the first sub handler is added.
        if (mHandlers == null) return null;
        for (Entry<String, ICLDLBrowseHandler> entry : mHandlers.entrySet()) {
            if (input.id.startsWith(entry.getKey())) {
                return entry;
            }
        }

        return null;
    }

    private void browseRoot(final CLDLBrowseArgument input, final CLDLBrowseResult output) {
        int index = 0;
        long returnCount = 0;
        for (Entry<String, ICLDLBrowseHandler> entry : mHandlers.entrySet()) {
            // Pages over the sub handlers in HashMap iteration order. With startIndex 1 and
            // returnCount 2 over four handlers, the entries at positions 1 and 2 are added. A
            // returnCount of 0 or less means no limit.
            if (index++ >= input.startIndex) {
                if (input.returnCount > 0 && returnCount >= input.returnCount) {
                    break;
                }
                ICLDLBrowseHandler handler = entry.getValue();
                CLDLContainer container = handler.getRootContainer(input.getId());
                output.add(container);                
                returnCount++;
            }
        }
        // Total matches counts every sub handler, not just the page returned.
        output.setTotalMatches(mHandlers.size());
    }

    /**
     * getPrefix
     */
    public String getPrefix() {
        return mIdPrefix;
    }

    /**
     * add sub handler
     * @param handler handler
     */
    public void addSubHandler(CLDLAbsBrowseHandler handler) {
        // Registers the handler under its own prefix, which is also the id of its root container,
        // so browsing that container routes back to it.
        addSubHandler(handler.getPrefix(), handler);
    }

    /**
     * addSubHandler
     *
     * @param prefix prefix
     * @param handler handler
     */
    public void addSubHandler(String prefix, ICLDLBrowseHandler handler) {
        synchronized (mLockHandlers) {
            if (mHandlers == null) {
                mHandlers = new HashMap<String, ICLDLBrowseHandler>();
            }
        }
        mHandlers.put(prefix, handler);
    }

    /**
     * removeSubHandler
     */
    public void removeSubHandler(String prefix) {
        if (mHandlers == null) return;
        mHandlers.remove(prefix);
    }
}
