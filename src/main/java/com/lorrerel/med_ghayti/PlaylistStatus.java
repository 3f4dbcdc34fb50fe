package com.lorrerel.med_ghayti;

/**
 * The state of a screen's PlaylistManager. The managers keep it in their preferences and send it
 * in their STATUS extra by name, and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
