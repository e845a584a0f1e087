package com.mirabex.media;

/**
 * The broadcast actions and extra keys of the playback engine (MediaServiceFacade). The actions
 * carry the app's prefix, so initializeStaticValues must run (Application's static initializer)
 * before anyone registers for them. Engine broadcasts carry the int extras "context" (the play
 * context of the clip), "stop_context" (0 user, 1 end, 2 interrupted by another play, 3 error),
 * "native_position" (ms, -1 unknown) and BUFFER_PERCENT.
 */
public class MediaPlayerService {

	/** Extra key of the buffer percent (0-100) in BUFFER_UPDATE_ACTION and STREAM_BUFERRING_ACTION. */
	public static final String BUFFER_PERCENT = "buffer_percent";

	// clips and episodes (android player)
	public static String BUFFERING_NATIVE_ACTION;
	public static String START_NATIVE_ACTION;
	public static String STOP_NATIVE_ACTION;
	public static String PAUSE_NATIVE_ACTION;
	public static String RESUME_NATIVE_ACTION;
	public static String BUFFER_UPDATE_ACTION;

	// live stream
	public static String BUFFERING_CLIB_ACTION;
	public static String STREAM_BUFERRING_ACTION;
	/**
	 * The stream actions always carry context 0. The *_NATIVE actions carry the play context of
	 * the clip.
	 */
	public static String START_CLIB_ACTION;
	public static String STOP_CLIB_ACTION;
	public static String RECONNECTED_STREAM_ACTION;

	/** Now-playing data changed (sent by the app, e.g. breaking news). */
	public static String METADATA_RECEIVED;

	private MediaPlayerService() {
	}

	/**
	 * Builds every action from the prefix, e.g. prefix + ".media.START_NATIVE".
	 */
	public static void initializeStaticValues(String prefix) {
		// Until this runs, every action field below is null. Senders and receivers only match if
		// both were built from the same prefix.
		String base = prefix + ".media.";
		BUFFERING_NATIVE_ACTION = base + "BUFFERING_NATIVE";
		START_NATIVE_ACTION = base + "START_NATIVE";
		STOP_NATIVE_ACTION = base + "STOP_NATIVE";
		PAUSE_NATIVE_ACTION = base + "PAUSE_NATIVE";
		RESUME_NATIVE_ACTION = base + "RESUME_NATIVE";
		BUFFER_UPDATE_ACTION = base + "BUFFER_UPDATE";
		BUFFERING_CLIB_ACTION = base + "BUFFERING_CLIB";
		// The field name keeps the BUFERRING spelling as it stands, but the action string itself
		// ends in STREAM_BUFFERING.
		STREAM_BUFERRING_ACTION = base + "STREAM_BUFFERING";
		START_CLIB_ACTION = base + "START_CLIB";
		STOP_CLIB_ACTION = base + "STOP_CLIB";
		RECONNECTED_STREAM_ACTION = base + "RECONNECTED_STREAM";
		METADATA_RECEIVED = base + "METADATA_RECEIVED";
	}
}
