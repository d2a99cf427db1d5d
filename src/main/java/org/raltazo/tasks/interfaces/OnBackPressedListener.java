/*
 * Single-method callback for back-press handling that returns a boolean to its caller.
 */
package org.raltazo.tasks.interfaces;

public interface OnBackPressedListener
{
	boolean onBackPressed();
}
