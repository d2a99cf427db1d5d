/*
 * Lets callers ask an adapter for an item's color by position.
 */
package org.raltazo.tasks.adapter;

public interface ColoredAdapter {
	int getColor(int position);
}
