package com.arellomobile.android.anlibsupport.network;

/**
 * The kind of network a connector requires: any, Wi-Fi only, or mobile only.
 */
public enum NetworkType {
	ANY, WIFI, MOBILE
}
