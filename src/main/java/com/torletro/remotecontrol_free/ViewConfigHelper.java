/*
 * Mutable, package-visible view settings with defaults; tutorialPageJumpPage starts at -1.
 */
package com.torletro.remotecontrol_free;

public class ViewConfigHelper
{
	int tutorialPageJumpPage = -1;
	Boolean tutorialPageHideWelcome = false;
	boolean autoConnect = true;
	int controlPanelFirstSelectModule = 0;
	int moreOptionFirstView = 0;
}
