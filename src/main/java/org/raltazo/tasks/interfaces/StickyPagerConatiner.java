/*
 * Callback that reports which pager page was selected, by position.
 */
package org.raltazo.tasks.interfaces;

public interface StickyPagerConatiner
{
	void onPagerItemSelected(int position);
}
