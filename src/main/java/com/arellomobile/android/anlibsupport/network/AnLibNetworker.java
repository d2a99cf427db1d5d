package com.arellomobile.android.anlibsupport.network;

/**
 * The networker type that getNetworker returns. None is ever set up, so it is always null here.
 */
public interface AnLibNetworker
{
}
