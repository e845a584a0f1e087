package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.norvazo.logging.LogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * Sets up the managed singletons for a screen and registers them with the ObjectManager: the audio
 * controllers (from the stored station), interstitials and downloads at every stage, the content
 * list at stage 1 (the main screen). Each object is set up only while it is not yet initialised.
 */
@Singleton
public class ObjectManagerHelper {

	@Inject
	private ObjectManager objectManager;

	/** The main screen the content list was last set up for */
	private WeakReference<Context> verticalUiContext;

	public ObjectManager manager() {
		return objectManager;
	}

	/**
	 * Synchronized so two screens preparing at the same time cannot both configure the same
	 * singleton.
	 */
	private synchronized void prepare(Builder builder) {
		Context context = builder.context;
		// the managed objects are singletons; they are fetched within the screen's context scope
		RoboInjector injector = RoboGuice.getInjector(context);
		// A storage set on the builder takes precedence over the injected one.
		StorageDAO storage = builder.storageDAO != null ? builder.storageDAO : injector.getInstance(StorageDAO.class);

		AudioUiController audio = injector.getInstance(AudioUiController.class);
		// Configured only once: after initialization, later stages keep the audio setup even if
		// the stored station has changed since.
		if (!audio.isInitialized()) {
			AudioServiceController.ControllerInitializer init = createAudioInitializer(context, storage);
			// Without a stored station, audio is left unregistered, so finalization skips it and
			// the next prepare tries again.
			if (init == null) {
				LogFactory.get().i(ObjectManagerHelper.class, "stage " + builder.stage + ": no station stored yet, audio not set up");
			} else {
				audio.configure(context, init);
				audio.initialize(context, builder.stage);
				objectManager.register(audio);
			}
		}

		// Interstitials and downloads are set up only for stages 2 and 3. Stage 1 does not touch
		// them.
		if (builder.stage == 2 || builder.stage == 3) {
			InterstitialController interstitials = injector.getInstance(InterstitialController.class);
			if (!interstitials.isInitialized()) {
				interstitials.configure(context, null);
				interstitials.initialize(context, builder.stage);
				objectManager.register(interstitials);
			}
			DownloadServiceAccessor downloads = injector.getInstance(DownloadServiceAccessor.class);
			if (!downloads.isInitialized()) {
				downloads.configure(context, null);
				downloads.initialize(context, builder.stage);
				objectManager.register(downloads);
			}
		}

		// The content list is tied to the main screen, so only stage 1 builds it.
		if (builder.stage == 1) {
			prepareVerticalUi(builder, injector.getInstance(VerticalUiController.class));
		}
	}

	/**
	 * The content list is bound to one main screen. A new main screen sets it up again; the binding
	 * to an earlier screen that did not finish (and so was not cleaned) is disposed first.
	 */
	private void prepareVerticalUi(Builder builder, VerticalUiController vertical) {
		Context previous = verticalUiContext != null ? verticalUiContext.get() : null;
		// The same screen prepared again: compared by identity, and the existing binding stays.
		if (previous == builder.context) {
			return;
		}
		// A screen already collected reads as null and a finishing screen is skipped, so only a
		// live, non-finishing screen is disposed here.
		if (previous instanceof Activity && !((Activity) previous).isFinishing()) {
			vertical.dispose();
		}
		vertical.configure(builder.context, new VerticalUiController.ControllerInitializer(builder.listView,
				builder.pageMaster, builder.handlerWrapper, builder.changeMultistationHelper, builder.rssHeadlines));
		vertical.initialize(builder.context, builder.stage);
		// Recorded only after configure and initialize have run.
		verticalUiContext = new WeakReference<Context>(builder.context);
		objectManager.register(vertical);
	}

	/**
	 * @return the stream, pre-roll, breaking-news and stream-alert URLs of the stored station, or
	 *         null while no station with a stream is stored
	 */
	private AudioServiceController.ControllerInitializer createAudioInitializer(Context context, StorageDAO storage) {
		StationProfile profile = (StationProfile) storage.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		if (profile == null) {
			return null;
		}
		// Copied so the controller gets its own list. A station with an empty list counts as no
		// station.
		List<String> streamUrls = new ArrayList<String>(profile.getStreamUrls());
		if (streamUrls.isEmpty()) {
			return null;
		}
		// the pre-roll URL in the preferences follows the main screen's profile refresh
		String prerollUrl = StationLoaderHelper.getPrerollAudioUrl(context);
		return new AudioServiceController.ControllerInitializer(streamUrls, prerollUrl,
				profile.getBreakingNewsUrl(), profile.getStreamAlertUrl());
	}

	/**
	 * Collects what the managed objects need for one stage and sets them up with prepareAll(). Stages:
	 * 1 main screen, 2 alarm screen, 3 every other screen.
	 */
	public static class Builder {

		private final Context context;
		private final ObjectManagerHelper helper;
		private final int stage;
		/**
		 * null means the injector's StorageDAO is used.
		 */
		private StorageDAO storageDAO;
		private ChangeMultistationHelper changeMultistationHelper;
		private HandlerWrapper handlerWrapper;
		private ListView listView;
		private PageMaster pageMaster;
		/**
		 * 0 unless setRssHeadlines is called.
		 */
		private int rssHeadlines;

		private Builder(Context context, ObjectManagerHelper helper, int stage) {
			this.context = context;
			this.helper = helper;
			this.stage = stage;
		}

		/**
		 * stage: 1 main screen, 2 alarm screen, 3 any other screen. Only 1, 2 and 3 set anything
		 * up beyond audio.
		 */
		public static Builder create(Context context, ObjectManagerHelper helper, int stage) {
			return new Builder(context, helper, stage);
		}

		public Builder setStorageDAO(StorageDAO storageDAO) {
			this.storageDAO = storageDAO;
			return this;
		}

		public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper) {
			this.changeMultistationHelper = changeMultistationHelper;
			return this;
		}

		public Builder setHandlerWrapper(HandlerWrapper handlerWrapper) {
			this.handlerWrapper = handlerWrapper;
			return this;
		}

		public Builder setListView(ListView listView) {
			this.listView = listView;
			return this;
		}

		public Builder setPageMaster(PageMaster pageMaster) {
			this.pageMaster = pageMaster;
			return this;
		}

		public Builder setRssHeadlines(int rssHeadlines) {
			this.rssHeadlines = rssHeadlines;
			return this;
		}

		public void prepareAll() {
			helper.prepare(this);
		}
	}
}
