/*
 * Carries one browse request: the id, which handlers strip as it passes down, the unchanged
 * fullId, and the paging bounds.
 */
package com.torletro.spark.directory;

/**
 * class CLDLBrowseArgument
 *
 */
public class CLDLBrowseArgument {
    public long startIndex = 0;
    public long returnCount = -1;

    public String id;
    public String fullId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
