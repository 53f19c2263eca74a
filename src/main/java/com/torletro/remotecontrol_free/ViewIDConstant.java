/*
 * Package-visible static int IDs that are not final; values repeat across groups, so
 * VIEWID_SCANNING and TUTORIAL_VIEWID_PLAYBACK_CTRL are both 1.
 */
package com.torletro.remotecontrol_free;

public class ViewIDConstant
{
	static int VIEWID_SCANNING = 1;
	static int TUTORIAL_VIEWID_PLAYBACK_CTRL = 1;
	static int TUTORIAL_VIEWID_NAVIGATION = 0;
	static int VIEWID_SELECT_MODULE = 2;
	static int VIEWID_CONTROL_PANEL = 3;
	static int VIEWID_MORE_OPTION = 4;
	static int VIEWID_TUTORIAL = 0;
	static int VIEWID_GDPR = 5;
}
