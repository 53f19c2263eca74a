/*
 * Identifies the running handset against a fixed table of known profiles and answers
 * device-specific questions about it. The static initializer compares Build.PRODUCT and
 * Build.MODEL, ignoring case, with each table entry in turn and keeps the first entry that matches
 * both. If none matches, it builds a fresh profile from the current Build values. It also fills
 * the set read by isNotNotifyOnInfoOnRTSP. All of this happens when the class loads, so thisDevice
 * is set before any static method can run.
 */
package com.torletro.remotecontrol_free;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;

public class DeviceProfile {
	
	private static final String TAG = DeviceProfile.class.getSimpleName();
	
	public final String product;
	public final String model;
	public final String brand;
	public final String manufacturer;
	public final String fingerprint;
	public final String device;

	/**
	 * Matching compares only product and model; brand, manufacturer and device are kept for
	 * toString, and fingerprint is null in every table entry.
	 */
	public final static DeviceProfile harmony = new DeviceProfile("harmony", "UPC300-2.2", "Flextronics", "malata", null, "harmony");
	public final static DeviceProfile galaxyTab = new DeviceProfile("GT-P1000", "GT-P1000", null, null, null, null);
	public final static DeviceProfile galaxyTab_wifi = new DeviceProfile("GT-P1010", "GT-P1010", null, null, null, null);
	public final static DeviceProfile galaxyTab10 = new DeviceProfile("GT-P7510", "GT-P7510", null, null, null, null);
	/**
	 * htcFlyer and htcFlyer_wifi share the product "htc_flyer", so the model string alone tells
	 * them apart; the two Sensation entries rely on the same rule.
	 */
	public final static DeviceProfile htcFlyer = new DeviceProfile("htc_flyer", "HTC Flyer P510e", null, null, null, null);
	public final static DeviceProfile htcFlyer_wifi = new DeviceProfile("htc_flyer", "HTC Flyer P512", null, null, null, null);
	public final static DeviceProfile htcSensation = new DeviceProfile("htc_pyramid", "HTC Sensation Z710e", null, null, null, null);
	public final static DeviceProfile htcSensationXE = new DeviceProfile("htc_pyramid", "HTC Sensation XE with Beats Audio Z715e", null, null, null, null);
	public final static DeviceProfile htcDesireHD = new DeviceProfile("htc_ace", "Desire HD", null, null, null, null);
	public final static DeviceProfile sumsungS2 = new DeviceProfile("GT-I9100", "GT-I9100", "samsung", "samsung", null, "GT-I9100");
	public final static DeviceProfile motorolaMilestone = new DeviceProfile("umts_sholes", "Milestone", "MOTO_RTSEA", "motorola", null, "umts_sholes");
	public final static DeviceProfile lgP990 = new DeviceProfile("lge_star", "LG-P990", "lge", "lge", null, "p990");
	public final static DeviceProfile galaxyNote = new DeviceProfile("GT-N7000", "GT-N7000", "samsung", "samsung", null, "GT-N7000");
	public final static DeviceProfile sonyEricssonXperiaNeoV = new DeviceProfile("MT15i_1249-7962", "MT15i", "SEMC", "Sony Ericsson", null, "MT15i");
	public final static DeviceProfile samsungGalaxyNexus = new DeviceProfile("yakjuzs", "Galaxy Nexus", "samsung", "samsung", null, "maguro");
	
	protected static DeviceProfile thisDevice;
	private static HashSet<DeviceProfile> sNotNotifyOnInfoOnRTSPList = null;
	
	/**
	 * Private, so the only instances are the table entries and the fallback built in the static
	 * initializer.
	 */
	private DeviceProfile(String product, String model, String brand, String manufacturer, String fingerprint, String device) {
		this.product = product;
		this.model = model;
		this.brand = brand;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.device = device;
	}
	
	static {
		// Entries are tried top to bottom and the first full match wins. For example, PRODUCT
		// "GT-I9100" with MODEL "gt-i9100" selects sumsungS2 because both comparisons ignore case.
		if (Build.PRODUCT.equalsIgnoreCase(harmony.product) &&
				Build.MODEL.equalsIgnoreCase(harmony.model))
			thisDevice = harmony;
		else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab.product) &&
				Build.MODEL.equalsIgnoreCase(galaxyTab.model))
			thisDevice = galaxyTab;
		else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab_wifi.product) &&
				Build.MODEL.equalsIgnoreCase(galaxyTab_wifi.model))
			thisDevice = galaxyTab_wifi;
		else if (Build.PRODUCT.equalsIgnoreCase(galaxyTab10.product) &&
				Build.MODEL.equalsIgnoreCase(galaxyTab10.model))
			thisDevice = galaxyTab10;
		else if (Build.PRODUCT.equalsIgnoreCase(htcFlyer.product) &&
				Build.MODEL.equalsIgnoreCase(htcFlyer.model))
			thisDevice = htcFlyer;
		else if (Build.PRODUCT.equalsIgnoreCase(htcFlyer_wifi.product) &&
				Build.MODEL.equalsIgnoreCase(htcFlyer_wifi.model))
			thisDevice = htcFlyer_wifi;
		else if (Build.PRODUCT.equalsIgnoreCase(htcSensation.product) &&
				Build.MODEL.equalsIgnoreCase(htcSensation.model))
			thisDevice = htcSensation;
		else if (Build.PRODUCT.equalsIgnoreCase(htcSensationXE.product) &&
				Build.MODEL.equalsIgnoreCase(htcSensationXE.model))
			thisDevice = htcSensationXE;
		else if (Build.PRODUCT.equalsIgnoreCase(htcDesireHD.product) &&
				Build.MODEL.equalsIgnoreCase(htcDesireHD.model))
			thisDevice = htcDesireHD;
		else if (Build.PRODUCT.equalsIgnoreCase(sumsungS2.product) &&
				Build.MODEL.equalsIgnoreCase(sumsungS2.model))
			thisDevice = sumsungS2;
		else if (Build.PRODUCT.equalsIgnoreCase(motorolaMilestone.product) &&
				Build.MODEL.equalsIgnoreCase(motorolaMilestone.model))
			thisDevice = motorolaMilestone;
		else if (Build.PRODUCT.equalsIgnoreCase(lgP990.product) &&
				Build.MODEL.equalsIgnoreCase(lgP990.model))
			thisDevice = lgP990;
		else if (Build.PRODUCT.equalsIgnoreCase(galaxyNote.product) &&
				Build.MODEL.equalsIgnoreCase(galaxyNote.model))
			thisDevice = galaxyNote;
		else if (Build.PRODUCT.equalsIgnoreCase(sonyEricssonXperiaNeoV.product) &&
				Build.MODEL.equalsIgnoreCase(sonyEricssonXperiaNeoV.model))
			thisDevice = sonyEricssonXperiaNeoV;
		else if (Build.PRODUCT.equalsIgnoreCase(samsungGalaxyNexus.product) &&
				Build.MODEL.equalsIgnoreCase(samsungGalaxyNexus.model))
			thisDevice = samsungGalaxyNexus;
		else
			thisDevice = new DeviceProfile(
					Build.PRODUCT, Build.MODEL, Build.BRAND, Build.MANUFACTURER, Build.FINGERPRINT, Build.DEVICE);

		// DeviceProfile does not override equals or hashCode, so this set compares by identity.
		// Only a matched table entry can be found in it, never the fallback profile, even when its
		// values are identical.
		sNotNotifyOnInfoOnRTSPList = new HashSet<DeviceProfile>();

		sNotNotifyOnInfoOnRTSPList.add(sumsungS2);
		sNotNotifyOnInfoOnRTSPList.add(galaxyTab);
		sNotNotifyOnInfoOnRTSPList.add(galaxyTab_wifi);
		sNotNotifyOnInfoOnRTSPList.add(galaxyNote);

		// Logged in the toString layout, one field per line.
		Log.v(TAG, thisDevice.toString());
	}

	public static DeviceProfile getThisDeviceProfile(){
		return thisDevice;
	}
	
	public static boolean isHTC() {
		// Lower-cases with Locale.ENGLISH so the prefix test does not depend on the user's locale,
		// where rules such as Turkish dotted and dotless i could change the result. Any product
		// starting with "htc" counts, whether or not it is in the table.
		if (Build.PRODUCT.toLowerCase(Locale.ENGLISH).startsWith("htc"))
			return true;
		else
			return false;
	}
	public static boolean isNotNotifyOnInfoOnRTSP() {
		// HTC products return true before the set is checked, so the answer is true for them even
		// when they matched no table entry.
		if ( isHTC()) {
			return true;
		}
		
		if (sNotNotifyOnInfoOnRTSPList.contains(thisDevice))
			return true;
		else
			return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null field is appended as the text "null", which is what every table entry shows for
		// FINGERPRINT.
		sb.append("PRODUCT").append(": ").append(product).append("\n");
		sb.append("MODEL").append(": ").append(model).append("\n");
		sb.append("BRAND").append(": ").append(brand).append("\n");
		sb.append("MANUFACTURER").append(": ").append(manufacturer).append("\n");
		sb.append("FINGERPRINT").append(": ").append(fingerprint).append("\n");
		sb.append("DEVICE").append(": ").append(device);
		return sb.toString();
	}
}
