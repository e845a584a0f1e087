/*
 * Turns menu-selection broadcasts into actions: opening a screen with extras copied from the
 * broadcast, dialing or texting the station, or calling into the main activity. onReceive reads
 * the menu label and tests it case-insensitively against a fixed chain of labels in order, and the
 * first match wins. Labels that match nothing fall through to a web screen chosen by the view_type
 * extra. Most branches forward nxt_scrn_url and nxt_scrn_title and add station data from the main
 * activity's profile. One URI resolver instance is shared by the call and SMS branches, and some
 * follow-up work is posted to the activity's handler.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.AudioRecorderActivity;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.NielsenSetupActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.RssActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.ShareCodeActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.WeatherActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.TunekastReceiver;

public class MenuBroadcastReceiver extends TunekastReceiver {

	/**
	 * Main activity that supplies the station profile, the handler, dialogs and screen launches;
	 * every branch except the Nielsen one that finds no opt-out URL and the two that show
	 * device-not-supported alerts reads from or calls into it.
	 */
	private MainActivity activity;
	
	private OmnitureHelper omnitureHelper;

	/**
	 * Built once in the constructor and reused; the call and SMS branches each call clear() and
	 * then set their own flags, because both share this single instance.
	 */
	private UriContentController uriReslover;

	private NielsenHelper nielsenHelper;

	private TestingHelper testingHelper;
	
	/**
	 * Only stores the collaborators and builds the resolver; it registers nothing, so whoever
	 * creates the receiver decides which broadcasts reach it.
	 */
	public MenuBroadcastReceiver(MainActivity activity, OmnitureHelper omnitureHelper, NielsenHelper nielsenHelper, TestingHelper testingHelper) {
		this.activity = activity;
		
		this.omnitureHelper = omnitureHelper;
		
		this.nielsenHelper = nielsenHelper;
		
		this.testingHelper = testingHelper;
		
		uriReslover = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null);
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The label must be present, because every branch below calls equalsIgnoreCase on it, and
		// a null label throws before any branch runs.
		String menuItem = intent.getStringExtra("com.mirabex.SAMPLE_STATION.menuItemExtras");
		
		// Both playlist labels open the same screen and differ only in the analytics event they
		// send first.
		if (menuItem.equalsIgnoreCase("Playlist") || menuItem.equalsIgnoreCase("Most Played")) {
			if (menuItem.equalsIgnoreCase("Playlist")) {
				GoogleAnalytics.sendEvent(context, "playlistRecentlyPlayed_android");
			}
			
			if (menuItem.equalsIgnoreCase("Most Played")) {
				GoogleAnalytics.sendEvent(context, "playlistMostPopular_android");
			}
			
			Intent i = new Intent();
			
			i.setClass(context, PlaylistActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			// The station name comes from the activity's profile, not from the broadcast, so the
			// screen shows the current station.
			i.putExtra("station_name", activity.getStationProfile().getDisplayStationName());
			
			MirabexAppUtils.openActivity(context, PlaylistActivity.class, i);
		} 
		else if (menuItem.equalsIgnoreCase("Podcasts") || menuItem.equalsIgnoreCase("podcast_shows")) {
			
			// Podcasts and Videos build the same PodcastActivity intent and differ only in the
			// isVideo flag and the analytics event.
			Intent i = new Intent();
			
			i.setClass(context, PodcastActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			i.putExtra("isVideo", false);
			i.putExtra("share_name", activity.getStationProfile().getDisplayStationName());
			i.putExtra("share_url", activity.getStationProfile().getAppSharingUrl());
			MirabexAppUtils.openActivity(context, PodcastActivity.class, i);
			GoogleAnalytics.sendEvent(context, "podcasts_android");
		} 
		else if (menuItem.equalsIgnoreCase("Youtube")) {
			
			// The target class set here holds only if a channel id is found below; the fallback
			// path overwrites it with WebContentActivity.
			Intent i = new Intent();
			
			i.setClass(context, YoutubeChannelActivity.class);
			i.setPackage(context.getPackageName());
			
			String url = intent.getStringExtra("nxt_scrn_url");
			
			// With no URL the user gets a toast and no screen opens.
			if (TextUtils.isEmpty(url)){
				CustomToast.showToast(context, "Sorry this feature not avalable now");
			} else {
				
				String channel = YoutubeChannelActivity.getChannelId(url);

				// When no channel id can be taken from the URL, the raw URL opens as web content
				// under the content_url key instead.
				if (TextUtils.isEmpty(channel)){
					i.putExtra("content_url", url);
					i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
					i.setClass(context, WebContentActivity.class);
					i.setPackage(context.getPackageName());
					
					MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
				} else {
					
					// The extracted channel id, not the original URL, is passed under
					// nxt_scrn_url.
					i.putExtra("nxt_scrn_url", channel);
					i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
					MirabexAppUtils.openActivity(context, YoutubeChannelActivity.class, i);
				}
			}
		}  
		
		else if (menuItem.equalsIgnoreCase("Videos")) { 
			Intent i = new Intent();
			
			i.setClass(context, PodcastActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			i.putExtra("isVideo", true);
			i.putExtra("share_name", activity.getStationProfile().getDisplayStationName());
			i.putExtra("share_url", activity.getStationProfile().getAppSharingUrl());
			MirabexAppUtils.openActivity(context, PodcastActivity.class, i);
			GoogleAnalytics.sendEvent(context, "videos_android");
		} 
		
		else if (menuItem.equalsIgnoreCase("Schedule")) {
			Intent i = new Intent();
			
			i.setClass(context, ScheduleActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			MirabexAppUtils.openActivity(context, ScheduleActivity.class, i);
				
			GoogleAnalytics.sendEvent(context, "scheduleStation_android");
		} else if (menuItem.equalsIgnoreCase("Twitter") || menuItem.equalsIgnoreCase("Tweets")) {
			Intent i = new Intent();
			i.setClass(context, WebContentActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
			MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
			GoogleAnalytics.sendEvent(context, "twitter_android");
		} else if (menuItem.equalsIgnoreCase("Facebook") || menuItem.equalsIgnoreCase("FB")) {
			
			Intent i = new Intent();
			i.setClass(context, WebContentActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
			MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
			
			GoogleAnalytics.sendEvent(context, "facebook_android");
		} else if (menuItem.equalsIgnoreCase("Alarm")) {
			
			// Alarm, Stations and Exit hand control straight to the main activity and build no
			// intent here.
			activity.openAlarmSetup(context);
		} else if (menuItem.equalsIgnoreCase("Stations")) {
			
			activity.openMultiStations(context);
		} else if (menuItem.equalsIgnoreCase("Exit")) {
			
			activity.showContinueInBackgroundDialog();
		} else if (menuItem.equalsIgnoreCase("call station")) {
			
			String url = intent.getStringExtra("nxt_scrn_url");
			
			// The URL goes through testingHelper before it reaches the resolver, and the returned
			// Object is cast back to String.
			url = (String) testingHelper.prepareTestData(5000, url);

			testingHelper.test(5000, url);

			// The resolver is cleared first so that flags set by the SMS branch don't carry over,
			// then set to open unknown URLs, not auto-complete to http, and use the phone.
			uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUsePhone(true);
			
			uriReslover.resloverUrl(url, context);

			// Tracking of the call is posted to the activity's handler, so it runs later on that
			// handler's thread, after resolverUrl has returned.
			activity.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					omnitureHelper.onCall(activity);
				}
			});
			
		}  else if (menuItem.equalsIgnoreCase("sms station")) {
			
			String url = intent.getStringExtra("nxt_scrn_url");
			
			url = (String) testingHelper.prepareTestData(5000, url);

			testingHelper.test(5000, url);

			// justReslobeUrl(true) is set here but not in the call branch; this branch builds and
			// starts its own SENDTO intent from the resolved URL.
			uriReslover.clear().setOpenUnknownUrls(true).setAutoCompleteToHttpAndOpen(false).fourceUseSms(true).justReslobeUrl(true);
			
			// If resolving fails, the raw value is prefixed instead; for example "5551234" becomes
			// "smsto:5551234".
			if (uriReslover.resloverUrl(url, context)) {
				url = uriReslover.getReslovedUrl();
			} else {
				url = "smsto:" + url;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			
			// Opens the composer with an empty body.
			sendIntent.putExtra("sms_body", "");
			sendIntent.putExtra("compose_mode", true);
			
			// Checks that some app can handle SENDTO before starting it, so startActivity is not
			// called with no handler for the intent.
			ResolveInfo resolveInView = context.getPackageManager().resolveActivity(sendIntent, 0);
			
			if (resolveInView != null) {
				activity.startActivity(sendIntent);
				activity.getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						
						omnitureHelper.onShared(activity);
					}
				});
			} else {
				// With no SMS handler the user sees a cancelable alert whose OK button does
				// nothing beyond dismissing it.
				new AlertDialog
				.Builder(context)
				.setMessage(context.getString(R.string.call_device_not_supperted)).setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
			}
		} else if (menuItem.equalsIgnoreCase("Text The Station")) {
			
			String contentURL = intent.getStringExtra("nxt_scrn_url");
			Intent i = new Intent();
			i.setClass(context, TextStationActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("contentUrl", contentURL);
			i.putExtra("stationName", activity.getStationProfile().getDisplayStationName());
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			// Unlike most branches, this starts the activity directly on the context rather than
			// through MirabexAppUtils.openActivity, and passes the URL under contentUrl.
			context.startActivity(i);
		} else if (menuItem.equalsIgnoreCase("Open menu")) {
			// Both the handler and the menu controller are null-checked; the menu opens only
			// later, when the posted runnable runs.
			if (activity.getHandler() != null) {				
				activity.getHandler().post(new Runnable() {

					@Override
					public void run() {
						
						if (activity.getMenuController() != null){
							activity.getMenuController().changeMenuState(MenuController.OPEN);
						}
					}
				});
			}
		} else if (menuItem.equalsIgnoreCase("Car Mode")) {
			Intent i = new Intent();
			// The width of the main layout is measured now and passed to the car screen as
			// ScreenWidth.
			i.setClass(activity, CarActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("ScreenWidth", activity.getMeasuredWidthOfMainLayout());
			activity.launchSingleActivity("5", i);
			// After launching, the activity is marked as showing car mode and its ad banner timer
			// is cancelled.
			activity.setCarModeShown(true);
			activity.cancelAdBannerTimer();
		} else if (menuItem.equalsIgnoreCase("Weather")) {
			final LocationProvider locationProvider = activity.getLocationProvider();
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			
			// Shared by both permission paths below; it rewrites the lat and lon parameters of the
			// broadcast URL and opens the weather screen, or shows a location-problem message when
			// there is no location pair yet.
			final Runnable startWeatherAudio = new Runnable() {
				
				@Override
				public void run() {
					String contentURL = intent.getStringExtra("nxt_scrn_url");
					
					LocationPair pair = locationProvider.getLastestLocationPair(); 
					
					if (pair != null){
						// With the fake-location test feature on, fixed test coordinates replace
						// the real ones, though a real pair must still exist to reach this point.
						if (activity.testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)){
							contentURL = MirabexHttpUtils.replaceParameter(contentURL, "lat", TestingHelper.FAKE_LATITUDE);
							contentURL = MirabexHttpUtils.replaceParameter(contentURL, "lon", TestingHelper.FAKE_LONNGITUDE);
						} else {
							contentURL = MirabexHttpUtils.replaceParameter(contentURL, "lat", pair.getLat());
							contentURL = MirabexHttpUtils.replaceParameter(contentURL, "lon", pair.getLon());
						}
						
						Intent i = new Intent();
						
						i.putExtra("content_url", contentURL);
						i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
						i.setClass(activity, WeatherActivity.class);
						MirabexAppUtils.openActivity(activity, WeatherActivity.class, i);
					} else {
						DialogUtils.showMessageBox(activity, activity.getString(R.string.gps_get_location_problems));
					}
				}
			};
			// The gps_enabled preference defaults to false, so on first use the enable dialog is
			// shown.
			if (preferences.getBoolean("gps_enabled", false)){
				if (locationProvider.isAnyLocationProviderEnabled()){
					// On the normal path the weather runnable is posted to the handler rather than
					// run inline.
					activity.getHandler().post(startWeatherAudio);
				} else {
					activity.showGPSSettingsDialog();
				}
			} else {
				activity.showEnableGPSDialog(new Runnable() {
					
					@Override
					public void run() {
						
						// Accepting the dialog stores gps_enabled with commit(), so the next
						// Weather tap skips this dialog.
						preferences.edit()
						.putBoolean("gps_enabled", true)
						.commit();
						
						if (locationProvider.isAnyLocationProviderEnabled()){
							// Here the runnable runs directly inside the dialog's callback, not
							// through the handler.
							startWeatherAudio.run();
						} else {
							activity.showGPSSettingsDialog();
						}
					}
				}, EmptyRunnable.get());
			}
		} else if (menuItem.equalsIgnoreCase("Share")) {
			Intent i = new Intent();
			i.putExtra("track_name_parameter", activity.getStationProfile().getDisplayStationName());
			// The key "share url" contains a space, so the receiving screen must read exactly that
			// key.
			i.putExtra("share url", activity.getStationProfile().getAppSharingUrl());
			i.putExtra("logo_url", activity.getStationProfile().getLogoUrl());
			i.setClass(activity, ShareCodeActivity.class);
			i.setPackage(context.getPackageName());
			// Share and Car Mode both go through launchSingleActivity with the same first argument
			// instead of MirabexAppUtils.openActivity.
			activity.launchSingleActivity("5", i);
		} else if (menuItem.equalsIgnoreCase("Downloads")) {
			Intent i = new Intent();
			
			i.setClass(activity, DownloadsActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
			
			MirabexAppUtils.openActivity(context, DownloadsActivity.class, i);
		} else if (menuItem.equalsIgnoreCase("Nielsen")) {
			Intent i = new Intent();

			// The opt-out URL comes from the helper, not from the broadcast; an empty or null
			// value shows an alert instead of opening the setup screen.
			String url = nielsenHelper.getOupOutUrl();
			
			if (TextUtils.isEmpty(url)){
				new AlertDialog
				.Builder(context)
				.setMessage(context.getString(R.string.niekson_no_opt_out_url)).setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			} else {
				i.putExtra("content_url", url);
				i.putExtra("content_title", context.getString(R.string.niekson_no_opt_out_title));
				i.setClass(activity, NielsenSetupActivity.class);
				i.setPackage(context.getPackageName());
				
				MirabexAppUtils.openActivity(context, NielsenSetupActivity.class, i);
			}
		} else if (menuItem.equalsIgnoreCase("rss_list_display")) {
			Intent i = new Intent();
			i.setClass(activity, RssActivity.class);
			i.setPackage(context.getPackageName());
			i.putExtra("SHARED_RSS_URL", intent.getStringExtra("nxt_scrn_url"));
			i.putExtra("SHARED_RSS_TITLE", intent.getStringExtra("nxt_scrn_title"));
			i.putExtra("SHARED_RSS_STATION_NAME", activity.getStationProfile().getDisplayStationName());
			// The headline count is fixed at 20, and the style object is forwarded unchanged from
			// the broadcast's EXTENDED_DATA extra.
			i.putExtra("SHARED_RSS_HEADLINES", 20);
			i.putExtra("SHARED_RSS_NO_COVER_URL", activity.getStationProfile().getNoCoverUrl());
			i.putExtra("SHARED_RSS_STYLE", intent.getSerializableExtra("EXTENDED_DATA"));
			MirabexAppUtils.openActivity(context, RssActivity.class, i);
		} else if (menuItem.equalsIgnoreCase("Record message")) {
			
			// Devices without a microphone feature get an alert and the recorder never opens.
			if (!context.getPackageManager().hasSystemFeature("android.hardware.microphone")) {
				new AlertDialog
				.Builder(context)
				.setMessage(context.getString(R.string.microphone_device_not_supperted)).setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
			} else {
			
				Intent i = new Intent();
				i.setClass(activity, AudioRecorderActivity.class);
				i.putExtra("share_name", activity.getStationProfile().getDisplayStationName());
				// The maximum recording length comes from the station profile.
				i.putExtra("SHARED_MAX_RECORD_DURATION", activity.getStationProfile().getAudioMessageDuration());
				i.setPackage(context.getPackageName());
				
				MirabexAppUtils.openActivity(context, AudioRecorderActivity.class, i);
			}
		} else {
			// check for info screen
			String viewType = intent.getStringExtra("view_type");			
			Intent i = new Intent();
			
			// if no info_screen, web
			if (TextUtils.isEmpty(viewType)) {
				i.setClass(context, WebContentActivity.class);
				i.setPackage(context.getPackageName());
				i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
				i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
				MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
			} else {				
				// The "web" and "web1" types pass only the URL and no title.
				if ("web".equalsIgnoreCase(viewType)) {
					i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
					i.setClass(context, WebInfoActivity.class);
					i.setPackage(context.getPackageName());
					MirabexAppUtils.openActivity(context, WebInfoActivity.class, i);
				} else if ("web1".equalsIgnoreCase(viewType)) {
					i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
					i.setClass(context, WebControlsActivity.class);
					i.setPackage(context.getPackageName());
					MirabexAppUtils.openActivity(context, WebControlsActivity.class, i);
				} else if ("web2".equalsIgnoreCase(viewType)) 
				{
					i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
					i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
					i.setClass(context, WebContentActivity.class);
					i.setPackage(context.getPackageName());
					MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
				}				
				else if ("web3".equalsIgnoreCase(viewType)) {
					// The "web3" type leaves the app and opens the URL through
					// MirabexAppUtils.openBrowser; the prepared intent is not used.
					MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
				} else {
					// Unknown view types fall back to the same titled web content screen as an
					// empty type.
					i.setClass(context, WebContentActivity.class);
					i.setPackage(context.getPackageName());
					i.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
					i.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
					MirabexAppUtils.openActivity(context, WebContentActivity.class, i);
				}
			}
		}
	}
}
