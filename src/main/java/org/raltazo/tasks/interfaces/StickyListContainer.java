/*
 * Callback that reports a picked list item by its position and row id.
 */
package org.raltazo.tasks.interfaces;

public interface StickyListContainer
{
	void onListItemSelected(int position, long id);
}
