/*
 * Contract for a browse handler: it supplies a root container under a parent id, fills browse
 * results and opens item streams.
 */
package com.torletro.spark.directory;

public interface ICLDLBrowseHandler {
	abstract public CLDLContainer getRootContainer(String parentId);
	abstract public void browse(CLDLBrowseArgument browseArg, CLDLBrowseResult browseResult) 
			throws CLDLException.CLDLNoSuchObjectException;
	abstract public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument browseArg);
}
