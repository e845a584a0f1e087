package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.parsers.AdSyncParser;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.norvazo.logging.LogFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current ad-sync id. The id comes with the stream as ad metadata: a
 * MediaPlayerService.METADATA_RECEIVED broadcast whose extra EXTRA_AD_METADATA holds the raw
 * metadata (JSON {"ad_sync_id":...} or XML item/title), which AdSyncParser reads. While screens
 * have started a metadata receiver, each such broadcast updates the id and tells them.
 */
@Singleton
public class AdSyncController {

	/** String extra of METADATA_RECEIVED with the raw ad metadata of the stream. */
	public static final String EXTRA_AD_METADATA = "AD_METADATA";

	/** Targeting key under which updateTargetParameters puts the ad-sync id. */
	public static final String TARGET_PARAMETER_AD_SYNC = "ad_sync_id";

	@Inject
	private AdSyncParser adSyncParser;

	/**
	 * This is volatile because the broadcast side writes it while request code reads it. The empty
	 * string means no id yet.
	 */
	private volatile String adSync = "";

	private final List<AdMetadataReceiver> receivers = new CopyOnWriteArrayList<AdMetadataReceiver>();

	private final TunekastReceiver metadataReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String metadata = intent.getStringExtra(EXTRA_AD_METADATA);
			// Now-playing broadcasts without ad metadata (e.g. breaking news) leave the id alone.
			if (metadata == null) {
				return;
			}
			// Each metadata broadcast replaces the id, even when the parsed id is empty.
			AdSyncData data = adSyncParser.parse(metadata);
			// The id is stored before receivers are told, so getAdSync() already returns the new
			// one inside onAdMetadata.
			setAdSync(data.getAdSyncId());
			// The copy-on-write list lets receivers start or stop while this loop runs.
			for (AdMetadataReceiver receiver : receivers) {
				receiver.onAdMetadata();
			}
		}
	};

	public void setAdSync(String adSync) {
		AdSyncData.log("setAdSync: " + adSync);
		this.adSync = adSync;
	}

	/**
	 * @return the current ad-sync id; "" or null means none
	 */
	public String getAdSync() {
		return adSync;
	}

	/**
	 * Tells the receiver about each ad metadata that arrives from now on. A null receiver is
	 * ignored; a receiver already started stays once.
	 */
	public void startMetadataReceiver(Context context, AdMetadataReceiver receiver, String tag) {
		if (receiver == null) {
			return;
		}
		LogFactory.get().i(AdSyncController.class, "start metadata receiver: " + tag);
		// Adding a receiver and registering happen under the same lock as the last stop's
		// unregister, so they cannot interleave.
		synchronized (receivers) {
			if (!receivers.contains(receiver)) {
				receivers.add(receiver);
			}
			// Registering with the application context keeps the broadcast receiver from being
			// tied to the screen that started it.
			metadataReceiver.registerReceiver(context.getApplicationContext(),
					new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
		}
	}

	/**
	 * Stops telling the receiver; the broadcast receiver goes when the last one stops.
	 */
	public void stopMetadataReceier(Context context, AdMetadataReceiver receiver) {
		if (receiver == null) {
			return;
		}
		synchronized (receivers) {
			receivers.remove(receiver);
			if (receivers.isEmpty()) {
				metadataReceiver.unregisterReceiver(context);
			}
		}
	}

	/**
	 * Adds the current ad-sync id to the targeting of an ad request, when there is one.
	 */
	public void updateTargetParameters(Map<String, Object> params, String tag) {
		// The field is read once, so the check and the put use the same value if setAdSync runs in
		// between.
		String current = adSync;
		// TextUtils.isEmpty covers both null and "", so neither is sent as targeting.
		if (params != null && !TextUtils.isEmpty(current)) {
			params.put(TARGET_PARAMETER_AD_SYNC, current);
			AdSyncData.log(tag + ": ad sync in target parameters: " + current);
		}
	}
}
