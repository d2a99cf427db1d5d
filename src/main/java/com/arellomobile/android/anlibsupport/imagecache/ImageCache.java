package com.arellomobile.android.anlibsupport.imagecache;

/**
 * The image cache type that getDiskImageCache and getMemImageCache return. None is ever set up,
 * so they are always null here.
 */
public interface ImageCache
{
}
