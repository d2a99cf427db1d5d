package com.arellomobile.android.anlibsupport.inject;

/**
 * When a {@link Service} is bound and unbound.
 */
public enum BindWay {
	/** bound in onCreate, unbound in onDestroy */
	CREATE_DESTROY,
	/** bound in onStart, unbound in onStop */
	START_STOP
}
