package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.norvazo.logging.LogFactory;

import java.net.SocketTimeoutException;

/**
 * Fetches the station's audio ad played before an episode, from the URL that
 * StationLoaderHelper.setPrerollAudioUrl stored.
 */
@Singleton
public class PrerollAudioHelper {

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Runs onReady with the pre-roll as its parameter, or onFail when there is no URL, the request
	 * fails or nothing comes back; both run on the handler.
	 */
	public void requestPrerollAudio(Context context, HandlerWrapper handlerWrapper,
		final Runnable onFail, final RunnableWithParams<PrerollAudio> onReady) {
		String url = StationLoaderHelper.getPrerollAudioUrl(context);
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().i(PrerollAudioHelper.class, "no pre roll audio url");
			// The failure is posted, not run, so onFail runs on the handler in this path too, like
			// the callbacks below.
			handlerWrapper.post(onFail);
			return;
		}
		// The callbacks below call onFail and onReady directly. They rely on getPrerollAudio
		// delivering them on this handler.
		mirabexHttpUtils.getPrerollAudio(url, handlerWrapper, new DataCallback<PrerollAudio>() {
			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(PrerollAudioHelper.class, "pre roll audio timeout", exception);
				onFail.run();
			}

			@Override
			public void onReady(PrerollAudio data) {
				if (data == null) {
					LogFactory.get().e(PrerollAudioHelper.class, "pre roll audio: receive null");
					onFail.run();
				} else {
					// Runnable takes no argument, so the result is set on onReady just before it
					// runs.
					onReady.setParam(data);
					onReady.run();
				}
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(PrerollAudioHelper.class, "pre roll audio error", exception);
				onFail.run();
			}
		});
	}
}
