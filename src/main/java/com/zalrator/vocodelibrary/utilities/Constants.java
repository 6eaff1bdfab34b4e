package com.zalrator.vocodelibrary.utilities;

/**
 * Class containing various constants and flags
 */
public class Constants {

	/** Whether or not we're running in debug mode. */
	public static final boolean DEBUG = true;

	/** Whether or not we're running in test mode. */
	public static final boolean TEST_MODE = false;
	
	/**
	 * All of the Fragments that are used by the library should be mapped here so that they can
	 * easily be looked up for state management.
	 */
	public static final String FRAG_MAIN = "main_fragment"; //$NON-NLS-1$
	/**
	 * Each value identifies one fragment in lookups by tag, so the values must stay distinct.
	 * Changing a value means every lookup must use the new one.
	 */
	public static final String FRAG_ATTRIBUTIONS = "attributions_fragment"; //$NON-NLS-1$
	public static final String FRAG_PROGRESS_DIALOG = "progress_dialog"; //$NON-NLS-1$
	public static final String FRAG_PROGRESS_DONE_DIALOG = "progress_done_dialog"; //$NON-NLS-1$
	public static final String FRAG_MORE_INFO = "more_info_fragment"; //$NON-NLS-1$
	public static final String FRAG_UNLOCK = "unlock_fragment"; //$NON-NLS-1$
	
	/** Whether to use the test modulator. */
	public static final boolean USE_TEST_MODULATOR = false;
	
	/** Play animations while recording? */
	public static final boolean PLAY_ANIMS_WHILE_RECORDING = true;
	
	/** Play animations while playing? */
	public static final boolean PLAY_ANIMS_WHILE_PLAYING = true;
	
	/** Number of audio buffers. */
	public static final int NUM_BUFFERS = 2;
}
