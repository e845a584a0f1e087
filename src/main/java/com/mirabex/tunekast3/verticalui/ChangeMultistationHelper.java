/*
 * Switches the app to another station of a station group. ChangeStationTo blocks overlapping
 * switches with the loading flag and gets the group list through
 * StationLoaderHelper.restoreOrLoadMultistations. It picks the station, and loadStation hands it
 * to a new StationLoaderHelper wired with the injected services. The two runnables should be set
 * before a switch starts, since they are read only when loading begins and ends.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.norvazo.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Switches the main screen to another station of the group (a playlist cell of content type 7):
 * runs "before start loading", loads and stores the station as the station picker does, then runs
 * "before loading finish", which restarts the main screen on it.
 */
public class ChangeMultistationHelper {

	@Inject
	private Context context;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private InterstitialController interstitialController;
	@Inject
	private OmnitureHelper omnitureHelper;

	private StationProfile stationProfile;
	private Runnable beforeStartLoading;
	private Runnable beforeLoadingFinish;
	private StationLoaderHelper loaderHelper;
	/**
	 * Guards against overlapping switches; every exit path (fail, station already playing, main
	 * screen opened) resets it, otherwise later ChangeStationTo calls would return at once
	 * forever.
	 */
	private boolean loading = false;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	public void setBeforeLoadigFinish(Runnable beforeLoadingFinish) {
		this.beforeLoadingFinish = beforeLoadingFinish;
	}

	/**
	 * @return true when the app runs a station group
	 */
	public boolean isMultistation() {
		// Group mode depends only on whether a station list URL can be found.
		return !TextUtils.isEmpty(getStationListUrl());
	}

	private String getStationListUrl() {
		// The stored preference wins; the profile's URL is used only when that preference is
		// empty, and with neither the result is empty, so isMultistation is false.
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(StationLoaderHelper.SHARED_STATION_LIST_URL, "");
		if (TextUtils.isEmpty(url) && stationProfile != null) {
			url = stationProfile.getStationListUrl();
		}
		return url;
	}

	/**
	 * Loads the station of the group with that id (or, when no station has it, at that position of
	 * the list) and restarts the main screen on it. Nothing happens while a switch is running or
	 * for the station playing now.
	 */
	public void ChangeStationTo(final Context context, final HandlerWrapper handler, final int stationIndex) {
		if (loading) {
			return;
		}
		// Set before the asynchronous list request so that a second call made while the list is
		// still loading returns at the check above.
		loading = true;
		StationLoaderHelper.restoreOrLoadMultistations(context, getStationListUrl(), mirabexHttpUtils, storageDAO, handler,
				new DataCallback<MultistationMaster>() {
					@Override
					public void onTimeout(SocketTimeoutException exception) {
						fail(context, "station list timeout");
					}

					@Override
					public void onReady(MultistationMaster data) {
						MultistationItem station = findStation(data, stationIndex);
						if (station == null) {
							fail(context, "no station " + stationIndex);
						} else if (station.getStationId() == data.getLastPlayedStationId()) {
							loading = false;
							LogFactory.get().i(ChangeMultistationHelper.class, "station " + stationIndex + " plays already");
						} else {
							loadStation(context, station);
						}
					}

					@Override
					public void onError(Exception exception) {
						fail(context, "station list error: " + exception);
					}
				});
	}

	private static MultistationItem findStation(MultistationMaster master, int stationIndex) {
		if (master == null) {
			return null;
		}
		// Lookup by id comes first; the value is used as a list position only when no station has
		// that id. For example, value 2 with no station id 2 and five stations gives
		// stations.get(2), while a negative value or one of 5 or more gives null.
		MultistationItem station = master.getStationByStationId(stationIndex);
		List<MultistationItem> stations = master.getStations();
		if (station == null && stationIndex >= 0 && stationIndex < stations.size()) {
			station = stations.get(stationIndex);
		}
		return station;
	}

	private void loadStation(final Context context, MultistationItem station) {
		// Runs before the new loader helper exists, so the caller can prepare the screen before
		// any loading starts.
		if (beforeStartLoading != null) {
			beforeStartLoading.run();
		}
		// Only one loader helper is kept; the one from an earlier switch is disposed before it is
		// replaced.
		if (loaderHelper != null) {
			loaderHelper.dispose();
		}
		// The context is also passed as a ClosableEntity when it implements that type, and null is
		// passed otherwise.
		loaderHelper = new StationLoaderHelper(context, context instanceof ClosableEntity ? (ClosableEntity) context : null);
		loaderHelper.setContext(context);
		loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
		loaderHelper.setStorageDAO(storageDAO);
		loaderHelper.setInterstitialController(interstitialController);
		loaderHelper.setOmnitureHelper(omnitureHelper);
		loaderHelper.setOnShowErrorMessage(new Runnable() {
			@Override
			public void run() {
				fail(context, "can't load the station");
			}
		});
		loaderHelper.setOpenMainActivity(new Runnable() {
			@Override
			public void run() {
				// Cleared before beforeLoadingFinish runs, so that runnable or anything it starts
				// can begin a new switch.
				loading = false;
				if (beforeLoadingFinish != null) {
					beforeLoadingFinish.run();
				}
			}
		});
		LogFactory.get().i(ChangeMultistationHelper.class, "change station to " + station);
		loaderHelper.useSelectedMultiStation(station);
	}

	/**
	 * The reason goes only to the log; the user always sees the same generic toast.
	 */
	private void fail(Context context, String reason) {
		loading = false;
		LogFactory.get().e(ChangeMultistationHelper.class, "can't change station: " + reason);
		CustomToast.showToast(context, "Can't load the station");
	}
}
