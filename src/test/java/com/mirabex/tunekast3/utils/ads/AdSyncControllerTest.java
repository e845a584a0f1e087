/*
 * Registers an AdMetadataReceiver through AdSyncController, sends METADATA_RECEIVED broadcasts,
 * and idles the main looper so they are delivered before each check. The tests check the
 * receiver's call count, getAdSync and the targeting map. Both JSON with ad_sync_id and RSS-style
 * XML, where the first item's title is the id, are accepted. Text in neither form clears the id to
 * an empty string and removes the targeting key. A broadcast without the ad-metadata extra changes
 * nothing, and after stopMetadataReceier no broadcast reaches the receiver.
 */
package com.mirabex.tunekast3.utils.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mirabex.media.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * The ad-sync id that comes with the stream's ad metadata, in both forms AdSyncParser reads, on
 * its way through AdSyncController to the screen's receiver and into the ad targeting.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSyncControllerTest {

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The controller comes from the application injector, built fresh for each test along with the
	 * test instance.
	 */
	private final AdSyncController controller = RoboGuice.getInjector(application).getInstance(AdSyncController.class);
	/**
	 * Counts onAdMetadata calls. Each test starts at zero because JUnit makes a new instance per
	 * test.
	 */
	private int told;

	private final AdMetadataReceiver receiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			told++;
		}
	};

	@Test
	public void adSyncIdFromJsonAndXmlReachesTheReceiverAndTheTargeting() {
		controller.startMetadataReceiver(application, receiver, "MainActivity");

		sendMetadata("{\"ad_sync_id\":\"spot-41\"}");
		assertEquals(1, told);
		assertEquals("spot-41", controller.getAdSync());
		Map<String, Object> params = new HashMap<String, Object>();
		// The id is added to the targeting map under TARGET_PARAMETER_AD_SYNC.
		controller.updateTargetParameters(params, "banner");
		assertEquals("spot-41", params.get(AdSyncController.TARGET_PARAMETER_AD_SYNC));

		// Only the first item's title is taken; the second item is ignored.
		sendMetadata("<rss><channel><item><title>spot-42</title></item><item><title>other</title></item></channel></rss>");
		assertEquals(2, told);
		assertEquals("spot-42", controller.getAdSync());
	}

	@Test
	public void metadataWithoutAnIdClearsItAndOtherNowPlayingLeavesItAlone() {
		controller.startMetadataReceiver(application, receiver, "MainActivity");
		sendMetadata("{\"ad_sync_id\":\"spot-41\"}");

		// breaking news on the same broadcast carries no ad metadata
		Intent news = new Intent(MediaPlayerService.METADATA_RECEIVED).putExtra("CurrentMasterIntentType", 1);
		// This intent carries no EXTRA_AD_METADATA, so the receiver is not called and the id is
		// kept.
		application.sendBroadcast(news);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, told);
		assertEquals("spot-41", controller.getAdSync());

		// neither form: no id, so MainActivity requests no interstitial and banners get none
		sendMetadata("no metadata");
		assertEquals(2, told);
		assertEquals("", controller.getAdSync());
		Map<String, Object> params = new HashMap<String, Object>();
		controller.updateTargetParameters(params, "banner");
		assertFalse(params.containsKey(AdSyncController.TARGET_PARAMETER_AD_SYNC));

		// After the receiver is unregistered, the next broadcast leaves the count at 2.
		controller.stopMetadataReceier(application, receiver);
		sendMetadata("{\"ad_sync_id\":\"spot-43\"}");
		assertEquals(2, told);
	}

	/**
	 * Sends the metadata under EXTRA_AD_METADATA and idles the main looper, so the receiver has
	 * run before the caller's assertions.
	 */
	private void sendMetadata(String metadata) {
		application.sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED)
				.putExtra(AdSyncController.EXTRA_AD_METADATA, metadata));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
