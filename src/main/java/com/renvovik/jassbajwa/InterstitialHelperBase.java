/*
 * Base for interstitial ad helpers: subclasses load, show and report a state, and show() keeps the
 * caller's action until that state says when to run it: before showing, after showing, on stop or
 * on destroy. AdManager.update() follows each of those points. A single static receiver, set up by
 * registerReceiver() and removed by unregisterReceiver(), listens for playback broadcasts. Static
 * fields shared by all helpers record the current audio item when a pause arrives while
 * awaitingCurrentItem is set.
 */
package com.renvovik.jassbajwa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static Context context;
	boolean enabled = true;
	static boolean loading;
	static boolean awaitingCurrentItem;
	static AudioItem currentItem;
	/**
	 * Runs at most once: runPendingAction() clears it after running it.
	 */
	private Runnable pendingAction;

	private static AudioServiceReceiver receiver;
	/**
	 * Only one receiver exists at a time, so repeated calls do nothing until unregisterReceiver()
	 * clears it.
	 */
	static void registerReceiver(Context context) {
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.jassbajwa.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			try {
				// This throws IllegalArgumentException if the receiver is not registered with this
				// context. The reference is still cleared, so a later registerReceiver() can
				// register a new one.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean tryShow(Activity activity);
	protected abstract boolean isLoaded();
	protected abstract void load();
	protected abstract boolean canShow(Activity activity);
	protected abstract int getState();

	public final boolean show(Activity activity, Runnable action) {
		pendingAction = action;
		// With BEFORE_SHOW the action runs before tryShow(), so the checks after it find nothing
		// left to run.
		if (getState() == InterstitialState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.update();
		}
		boolean shown = tryShow(activity);
		// the action also runs when nothing could be shown
		if (!shown || getState() == InterstitialState.AFTER_SHOW) {
			runPendingAction();
			AdManager.update();
		}
		return shown;
	}

	protected void onHidden() {
	}

	protected final void onStop() {
		// ON_STOP_OR_DESTROY runs the action at whichever of stop or destroy comes first.
		if (getState() == InterstitialState.ON_STOP || getState() == InterstitialState.ON_STOP_OR_DESTROY) {
			runPendingAction();
		}
		AdManager.update();
	}

	protected final void onDestroy() {
		if (getState() == InterstitialState.ON_STOP_OR_DESTROY) {
			runPendingAction();
		}
		AdManager.update();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.renvovik.jassbajwa.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				AudioService.PlaybackState playbackState;
				try {
					String state = intent.getStringExtra("com.renvovik.jassbajwa.extra.STATE");
					if (state == null) {
						return;
					}
					// valueOf() throws for an unknown name, and that ends handling, just like a
					// missing extra does.
					playbackState = AudioService.PlaybackState.valueOf(state);
				} catch (RuntimeException e) {
					return;
				}
				switch (playbackState) {
					case Paused:
						// Only the first Paused broadcast after the flag is set stores the item.
						// Clearing the flag makes later pauses leave currentItem alone.
						if (InterstitialHelperBase.awaitingCurrentItem) {
							AudioItem item;
							try {
								item = intent.getParcelableExtra("com.renvovik.jassbajwa.extra.CURRENT_ITEM");
							} catch (RuntimeException e) {
								break;
							}
							InterstitialHelperBase.currentItem = item;
							InterstitialHelperBase.awaitingCurrentItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
