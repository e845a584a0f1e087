package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of text lines one after another in a TextSwitcher (R.id.textSwitcher of the given
 * layout), moving to the next line on its own timer on the main thread.
 */
public class TextLinesSwitcher {

	/** How long each line stays before the next one comes in. */
	public static final long LINE_SHOW_TIME = 4000;

	private final Context context;
	/**
	 * Tied to the main looper, so the rotation touches the switcher on the UI thread whichever
	 * thread starts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<String> lines = new ArrayList<String>();
	private TextSwitcher switcher;
	private int textColor = Color.WHITE;
	private int current = 0;

	private final Runnable showNext = new Runnable() {
		@Override
		public void run() {
			// Returning without posting again ends the rotation: after onActivityDestroy, or with
			// fewer than two lines.
			if (switcher == null || lines.size() < 2) {
				return;
			}
			// Wraps around: with 3 lines, current 2 becomes 0.
			current = (current + 1) % lines.size();
			switcher.setText(lines.get(current));
			// Each run schedules the next; this is the only place the rotation continues.
			handler.postDelayed(this, LINE_SHOW_TIME);
		}
	};

	public TextLinesSwitcher(Context context) {
		this.context = context;
	}

	/**
	 * Inflates the layout into the parent and takes its TextSwitcher. A switcher without its own
	 * TextViews gets two, made here; a switcher without animations fades.
	 */
	public void initializeUi(ViewGroup parent, int layoutRes) {
		View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		parent.addView(view);
		switcher = (TextSwitcher) view.findViewById(R.id.textSwitcher);
		// A ViewSwitcher holds at most two children and the factory adds two, so it is set only on
		// an empty switcher.
		if (switcher.getChildCount() == 0) {
			switcher.setFactory(new ViewSwitcher.ViewFactory() {
				@Override
				public View makeView() {
					TextView textView = new TextView(context);
					textView.setSingleLine(true);
					textView.setEllipsize(TextUtils.TruncateAt.END);
					// Reads the color when the view is made; setTextColor recolors views that
					// already exist.
					textView.setTextColor(textColor);
					return textView;
				}
			});
		}
		if (switcher.getInAnimation() == null) {
			switcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		}
	}

	public void setTextColor(int color) {
		textColor = color;
		if (switcher != null) {
			for (int i = 0; i < switcher.getChildCount(); i++) {
				View child = switcher.getChildAt(i);
				if (child instanceof TextView) {
					((TextView) child).setTextColor(color);
				}
			}
		}
	}

	/**
	 * Replaces the lines, shows the first at once and starts the rotation when there is more than
	 * one. Empty entries are skipped.
	 */
	public void setTextLinesAndRestart(List<String> newLines) {
		// Removes the pending step first, so a restart never leaves two rotation chains running.
		handler.removeCallbacks(showNext);
		lines.clear();
		if (newLines != null) {
			for (String line : newLines) {
				if (!TextUtils.isEmpty(line)) {
					lines.add(line);
				}
			}
		}
		current = 0;
		if (switcher == null) {
			return;
		}
		// setCurrentText shows the first line without animation.
		switcher.setCurrentText(lines.isEmpty() ? "" : lines.get(0));
		if (lines.size() > 1) {
			handler.postDelayed(showNext, LINE_SHOW_TIME);
		}
	}

	/**
	 * Stops the rotation for good.
	 */
	public void onActivityDestroy() {
		handler.removeCallbacks(showNext);
		// With the switcher gone, a step already queued returns without posting again.
		switcher = null;
	}
}
