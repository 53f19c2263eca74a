/*
 * Holds audio and subtitle track names and the selected index of each.
 */
package com.torletro.remotecontrol_free;

import java.util.ArrayList;

class AudioSubInfo {

	int mAudioIdx = 0;
	int mSubtitleIdx = 0;
	ArrayList<String> mSubtitleList = null;
	ArrayList<String> mAudioList = null;
}
