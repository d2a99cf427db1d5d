package com.arellomobile.android.anlibsupport.imagecache;

import android.content.Context;

/**
 * Loads images for an activity or fragment through the image cache. No cache is ever set up, so
 * it starts no tasks and has none to cancel.
 */
public class ImageCacher
{
	public ImageCacher(Context context)
	{
	}

	/**
	 * Cancels the running image tasks: there are none.
	 */
	public void cancelTasks()
	{
	}
}
