/*
 * Contract for adapters swapping two items by position; -1 marks invalid ids.
 */
package org.raltazo.tasks.adapter;

public interface DraggableAdapter {

	public long INVALID_ID = -1;

	void swapElements(int from, int to);

}
