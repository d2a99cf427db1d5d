package com.arellomobile.android.anlibsupport.network;

/**
 * The kind of network a connector is made for.
 */
public enum NetworkType {
}
