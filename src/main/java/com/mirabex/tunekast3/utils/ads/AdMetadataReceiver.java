package com.mirabex.tunekast3.utils.ads;

/**
 * Told by AdSyncController when ad metadata arrived with the stream; the new ad-sync id is then
 * in AdSyncController.getAdSync(). It may be called off the main thread.
 */
public abstract class AdMetadataReceiver {

	/**
	 * Every started receiver is called for each metadata broadcast, after the new id is stored.
	 */
	public abstract void onAdMetadata();
}
