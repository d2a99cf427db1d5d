package com.arellomobile.android.anlibsupport.json;

/**
 * Holds the options of one JSON field: how empty and missing arrays map, and whether null is
 * written.
 */
class JsonFieldInfo {
	/** An empty JSON array reads as null (and, with nullable, an empty one writes as null). */
	boolean arrayNullIfEmpty;
	/** A missing array reads as an empty one, and a null one writes as []. */
	boolean arrayEmptyIfNull;
	/** A null value is written as JSON null rather than left out. */
	boolean nullable;
}
