package com.renvovik.jassbajwa;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity showing a playlist with player controls, shuffle and repeat modes,
 * and a track information dialog.
 */
public class Audio308120 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugFlag = true;
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// Current playlist
	private Playlist playlist;

	// Service and connection related
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean playerBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	// UI references
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private int toolbarSwatch;
	private AudioCache cacheRef;
	private CacheUpdateTask cacheUpdateTask;
	private PlayerType playerType = PlayerType.STREAM;

	// Selected playlist actions
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Action-related data
	private boolean refreshProgress;
	private boolean needRefresh;
	private boolean retainingInstance;

	private boolean playlistExpandable;

	// Main UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Active and default colors
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	int defaultColor = -1;

	private boolean refreshPending;

	// Refresh menu item
	private MenuItem refreshMenuItem;

	// Context menu groups, also used as permission request codes
	private static final int RINGTONE_TYPE           = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE        = 3;
	private static final int SHARE_ITEM              = 4;
	/**
	 * This is offset from ContextMenu.FIRST so it cannot collide with the small group IDs above,
	 * nor with the literal groups 11 to 19 handled in onContextItemSelected.
	 */
	private static final int TRACK_INFO              = ContextMenu.FIRST + 5;

	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	private static final String JSON_FILENAME = "Audio308120_playlist.json";
	private static final String PLAYLIST_ID = "Audio308120/playlist_791287_679314_308120";
	private static final int TRACK_FILES_RESID = R.array.Audio308120_track_files;
	private static final int TRACK_TYPES_RESID = R.array.Audio308120_track_types;
	private static final int TRACK_DESCRIPTIONS_RESID = R.array.Audio308120_track_descriptions;
	private static final int TRACK_TITLES_RESID = R.array.Audio308120_track_titles;

	/**
	 * This request code is matched in onActivityResult to resume a save once the user returns from
	 * the system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Formatted description of the provided item, for use in sharing.
	 *
	 * @param item the item to describe
	 * @return a string describing the item
	 */
	private String describeItem(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				if (item.url != null && item.url.length() > 0) {
					listeningTo = item.url;
				}
			} else {
				listeningTo = item.title;

				// Add details for tracks specifying an artist, album, or year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}

				if (item.hasUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.url;
				}
			}
		}

		return this.getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Request storage permission when saving selected tracks as ringtones, alarms,
	 * or notification sounds.
	 *
	 * @param type a context menu track type
	 * @param trackIndex index of track for which to save
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Before the storage check runs, the type and track are stored so that
	 * onRequestPermissionsResult and onActivityResult can finish the save after the asynchronous
	 * prompt returns.
	 */
	private void requestMediaPermission(final int type, final int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type (RINGTONE_TYPE,
								// NOTIFICATION_SOUND_TYPE or ALARM_SOUND_TYPE), so the result
								// callback knows which sound kind to set.
								ActivityCompat.requestPermissions(Audio308120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The permission is already held, so the save runs at once. Any type other than the
			// three sound types does nothing here, but it still clears the pending state.
			switch (type) {
				case RINGTONE_TYPE:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_TYPE:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_TYPE:
					this.setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Ask {@code Audio308120_PlaylistManager} to load the tracks stored in the playlist data file.
	 *
	 * @param intervalMillis the maximum age, in milliseconds, of the last playlist file save
	 */
	private void loadPlaylist(long intervalMillis) {
		Intent intent = new Intent("com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.LOAD", null, this,
				Audio308120_PlaylistManager.class);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMillis);
		this.startService(intent);
	}

	/**
	 * State associated with previously fetched metadata.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	BackgroundTask infoTask;
	volatile String lastBadHtml;
	private View infoView;

	/**
	 * Fill the track info fields using data in the provided {@link AudioItem} and {@link IcyMetadata}.
	 *
	 * @param item the item to describe
	 * @param metadata the stream metadata, or null
	 */
	void showTrackInfo(AudioItem item, IcyMetadata metadata) {
		// The comparison is by identity, so only the shared empty instance or null takes the
		// plain-title path.
		if (metadata == null || metadata == IcyMetadata.empty()) {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		} else {
			String eol = System.getProperty("line.separator");
			if(metadata.getName().length() != 0) {
				this.trackInfoTitle = item.title + eol + eol + metadata.getName();
			} else {
				this.trackInfoTitle = item.title;
			}
			// Each stream statistic goes on its own line, using the platform line separator.
			this.trackInfoShoutcast = (
					(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + eol +
							this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
							this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
							this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
							this.getString(R.string.metadata_bitrate, metadata.bitrate)
			);
		}
		// Artist, album and year are always blanked, so the dialog hides those rows for every
		// track shown through this path.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Show the track info dialog on the UI thread, after dismissing the progress dialog.
	 *
	 * @param item the item to describe
	 * @param metadata the stream metadata, or null
	 */
	private void showTrackInfoLater(final AudioItem item, final IcyMetadata metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The return value is ignored.
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist. The text is shown as
	 * a toast only when it is non-empty.
	 */
	private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, final String text) {
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service copy is reshuffled only when its order differs from the freshly
				// shuffled local one. If the local playlist is null, the service copy is always
				// reshuffled.
				if (playlist != null ? !servicePlaylist.matches(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(shuffleMode);

		// Keep shuffle mode in sync between instances
		SharedPreferences prefs = this.getSharedPreferences("com.renvovik.jassbajwa.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			this.showToast(text);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * This updates the service, the local playlist, the indicator and the shared preferences. A
	 * null or empty text shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);

		// Keep repeat mode in sync between instances
		SharedPreferences prefs = this.getSharedPreferences("com.renvovik.jassbajwa.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			this.showToast(text);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Show a dialog asking the user about a permission.
	 *
	 * @param permissionRequest permission request text
	 * @param buttonListener click listeners for dialog buttons
	 * @param cancelListener cancellation listener
	 */
	private void showPermissionDialog(String permissionRequest,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRequest)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Show play or pause button depending on whether this playlist is playing.
	 *
	 * @param playing true if the player is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing and its playlist is this activity's
		// playlist. Otherwise play is shown, even while another playlist is playing.
		boolean active = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (active) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (active) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is false when the cache service is not yet bound or the URI is null or empty.
	 */
	private boolean cacheFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * This is true for any non-null URL that differs from lastBadHtml. It decides whether a live
	 * stream gets a network metadata fetch.
	 */
	private boolean hasNewHtml(String szUrl) {
		return szUrl != null && !szUrl.equals(this.lastBadHtml);
	}

	/**
	 * This is used on devices where canWriteSettings is false. A positive answer opens the system
	 * settings screen, and the flow continues in onActivityResult.
	 */
	private void requestSettingsPermission (final int type, final int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renvovik.jassbajwa"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Hand the new playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is recomputed when it is -1 or no longer points at the
					// item the service is actually playing.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) fails hasIndex, so the new playlist
					// keeps its own current index.
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playIndex = 0;
		}
	}

	private Toast toast = null;
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Apply primary and accent colors to the player controls.
	 *
	 * @param color primary color, or -1 to use the toolbar theme's color
	 */
	private void applyThemeColors(int color) {
		// -1 is a sentinel meaning "use the toolbar theme's control color". Because opaque white
		// (0xFFFFFFFF) equals -1 as an int, it is read as the sentinel too.
		if (color == -1) {
			int toolbarThemeResid = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResid != 0) {
				this.primaryColor = ThemeAttrs.getThemeColor(ThemeAttrs.getTheme(this, toolbarThemeResid));
			}
		} else {
			this.primaryColor = color;
		}
		// The accent starts as the primary color and is replaced only when a toolbar theme
		// resource exists.
		this.accentColor = this.primaryColor;
		int toolbarThemeResid = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResid != 0) {
			this.accentColor = ThemeAttrs.getTintedColor(ThemeAttrs.getTheme(this, toolbarThemeResid), this.primaryColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Set a playlist track as the system ringtone, notification sound, or alarm sound.
	 *
	 * @param trackIndex position of the track to set
	 * @param type a RingtoneManager type
	 */
	private void setTrackAs(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.hasIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renvovik.jassbajwa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renvovik.jassbajwa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.renvovik.jassbajwa.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Assign a formatted total time to the player interface
	 *
	 * @param time formatted total time
	 */
	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Assign a formatted current play position to the player interface
	 *
	 * @param time formatted current play position
	 */
	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Besides zeroing the bar, this also looks the bar up if onStop cleared the cached reference.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopBlinking() {
		// The time view is forced visible so that stopping mid-blink never leaves it hidden.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * This sets the local current index, hands the playlist to the service and starts playback of
	 * the track at that index. The service is bound when it is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null && this.audioService != null) {
			// Send playlist to service
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renvovik.jassbajwa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is cleared so that updateSeekBar re-reads it and refreshes the
			// now-playing title.
			this.trackTitleView = null;
			// When a bind is already underway, the seek bar is updated in onServiceConnected
			// instead.
			if(!this.playerBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * This always returns "audio_event".
	 */
	private static String getEventName() {
		String eventNameRoot = "Audio";
		eventNameRoot = eventNameRoot.toLowerCase();
		return eventNameRoot + "_event";
	}

	/**
	 * Show the current track title in the player.
	 *
	 * @param trackTitle the title of the current track
	 */
	private String statusText;
	/**
	 * statusText is saved in the instance state and restored into the view in onCreate.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
				Audio308120_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_ID;
		expander.type = Playlist.ExpansionType.AUTOMATIC;
		expander.playlistMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		Audio308120_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RESID);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RESID);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RESID);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RESID);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		this.showRefreshIcon();
	}

	/**
	 * Set or update the list adapter and restore the saved scroll position.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, this.playlist, R.layout.audio_list_row_audio308120));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				// The scroll position saved by savePreferences is restored, defaulting to the top.
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// refreshPending asks for playback once a playlist and a service are both present. It
			// is cleared here or in onServiceConnected, whichever comes first.
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				// Start playback if needed
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameTracks)) {
					this.playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * Return the repeat mode from the preferences file if possible,
	 * otherwise the playlist repeat mode, service repeat mode, or OFF.
	 *
	 * @return current local repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.renvovik.jassbajwa.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Return the shuffle mode from the preferences file if possible,
	 * otherwise the playlist shuffle mode, service shuffle mode, or SEQUENTIAL.
	 *
	 * @return current local shuffle mode
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.renvovik.jassbajwa.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.playlistMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Save the list scroll position, player state and current track.
	 */
	private void savePreferences() {
		if (this.layoutManager != null) {
			// This returns -1 when no row is fully visible, such as in an empty list. That case is
			// saved as 0.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Many controls act on the service only when this is true, which keeps them from affecting
	 * another activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M), no runtime write-settings grant exists, so this counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Whether the device can use ringtones; only a known phone type of none rules it out.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Show refresh progress on the refresh menu item, or remember to do so once it exists.
	 */
	private void showRefreshIcon() {
		// Before the options menu exists, the request is remembered in refreshProgress.
		// onCreateOptionsMenu then replays it.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.refreshProgress = false;
		} else {
			this.refreshProgress = true;
		}
	}

	/**
	 * Hide refresh progress indicator.
	 */
	private void hideRefreshIcon() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.refreshProgress = false;
	}

	/**
	 * Update the SeekBar and time fields from the player state. If the player is
	 * not playing this playlist, the SeekBar is disabled.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if(this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasMedia()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getTitle());
					}
					int seekPos = this.audioService.getPosition();
					if(seekPos != -1) {
						this.seekBar.setProgress(seekPos);
						this.setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					if(this.audioService.isPlaying()) {
						// The progress updater reschedules itself every 1000 ms only while the
						// service is playing, so a paused player does not keep ticking.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void  onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player. Programmatic setProgress calls also
						// reach here, but with fromUser set to false.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	// Save the current playlist
	private void savePlaylist() {
		Intent intent = new Intent("com.renvovik.jassbajwa.Audio308120.PlaylistManager.action.SAVE", null, this,
				Audio308120_PlaylistManager.class);
		intent.putExtra("com.renvovik.jassbajwa.PlaylistManager.extra.FILENAME", JSON_FILENAME);
		Audio308120_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * playlist's updates do not touch this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react when the service is playing this activity's playlist
			if (isPlayingThisPlaylist()) {
				if ("com.renvovik.jassbajwa.broadcast.STATE_CHANGED".equals(action)) {
					String newState = intent.getStringExtra("com.renvovik.jassbajwa.extra.STATE");
					// The player type extra is read but not used.
					intent.getIntExtra("com.renvovik.jassbajwa.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name. A missing or unknown name makes
					// valueOf throw.
					switch (AudioService.PlaybackState.valueOf(newState)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.renvovik.jassbajwa.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.renvovik.jassbajwa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.renvovik.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String extraInfo = intent.getStringExtra("com.renvovik.jassbajwa.extra.NOW_PLAYING_TEXT");
					if (extraInfo == null || extraInfo.length() == 0) {
						extraInfo = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							extraInfo = "";
						}
					}
					setTrackTitle(extraInfo);
				} else if (!"com.renvovik.jassbajwa.broadcast.TRACK_CHANGED".equals(action)
						&& "com.renvovik.jassbajwa.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.renvovik.jassbajwa.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache changed (loaded, downloaded, deleted): bring the cached flags and the rows
			// up to date, and play a track downloaded with "download and play".
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio308120.this;
			cacheUpdateTask.execute();
			int index = playlist != null ? playlist.indexOfUrl(intent.getStringExtra("com.renvovik.jassbajwa.extra.FROM_URI")) : -1;
			if (index >= 0 && intent.getBooleanExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", false)) {
				playTrack(index);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided against the old playlist before it is replaced below.
				// The service gets the new playlist only if it had none or was already playing
				// this one.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded playlist through a static holder rather than
				// through the broadcast.
				Playlist newPlaylist = Audio308120_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The preference modes override whatever modes were saved in the playlist
					// file.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is written back, so the file's save time is refreshed.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is usable (for example, it is missing or too old), it is
				// rebuilt from resources.
				Audio308120.this.expandPlaylist();
			} else if ("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio308120_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
				}
				hideRefreshIcon();
			} else if (!"com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.renvovik.jassbajwa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws when STATUS is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Return the localized sound type name for a RingtoneManager type.
	 *
	 * @param type RingtoneManager type
	 * @return localized name of the sound type
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have names. Any other value throws.
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return typeName;
	}

	// Service connection
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is reached through the binder's stored reference, so it is only valid
			// while bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds this playlist, the service's copy is adopted so
				// both sides share state. An empty or missing service playlist is replaced with
				// ours instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache data file name is specific to this activity.
			cacheService.requestCacheFile("Audio308120_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio308120.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheService itself is kept after disconnect, and only the bound flag and cacheRef
			// are cleared.
			cacheRef = null;
		}
	};

	/**
	 * Blinking toggles the time view on each timer tick, starting from hidden.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();

	// Updates the progress bar every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// When the position is -1, it is passed to the bar as is and the time shows 0:00.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio308120_activity_title);

		// Set player control panel layout and add button listeners.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the default color as not yet resolved.
		if (this.defaultColor == -1) {
			this.defaultColor = ThemeColors.getDefaultTextColor(this);
		}

		// If available, restore state from previous instance
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was underway at save time counts as showing track info, so its playlist
			// is loaded whatever its age.
			restoringTrackInfo = this.pendingItem != null ? true : this.showingTrackInfo;

			// Restore saved metadata
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// This is always reset on create. It is set only by code that wants playback once the
		// service binds.
		this.refreshPending = false;

		// While the manager is loading or expanding, no new request is sent. The PLAYLIST_*
		// broadcasts deliver the result.
		if (!Audio308120_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESID, TRACK_FILES_RESID);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A saved playlist older than a day is not reused.
				long refreshInterval = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || restoringTrackInfo) {
					// Load the saved playlist regardless of its age while showing track information
					refreshInterval = 0;
				}
				this.loadPlaylist(refreshInterval);
			} else {
				// A playlist that cannot be expanded is built synchronously from the track
				// resources, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_ID;
				Playlist.PlaylistExpander trackExpander = expander.setResourceInfo(this, TRACK_FILES_RESID,
						TRACK_TITLES_RESID, TRACK_DESCRIPTIONS_RESID, TRACK_TYPES_RESID);
				trackExpander.type = Playlist.ExpansionType.AUTOMATIC;
				trackExpander.playlistMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.className = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshList();
			}
		} else {
			// On a fresh start, the menu flags are derived here. After recreation, the values
			// restored above are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESID, TRACK_FILES_RESID);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio308120_PlaylistManager.isExpanding(this)) {
				this.showRefreshIcon();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A pending refresh animation is
		// started once the item exists.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgress) {
				this.showRefreshIcon();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Removes the track info dialog, so that the next showDialog creates it again.
	 */
	void removeTrackInfoDialog() {
		this.removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Inflates the view that the track info dialog shows.
	 */
	void buildTrackInfoView() {
		infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG:
				// The view is kept so that onPrepareDialog and onSaveInstanceState can fill it and
				// read its scroll position.
				buildTrackInfoView();
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and clears pendingItem, so the fetch is not
						// restarted after recreation.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainingInstance = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.savePreferences();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String szShareText = "";
				// Share text prefers the service's now-playing text, then the local current track.
				// The label for defaultColor is used when both are empty.
				if (this.audioService != null && this.audioService.hasMedia()) {
					String trackTitle = this.audioService.getTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						szShareText = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (szShareText.length() > 0) {
							szShareText += " ";
						}
						szShareText += currentItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					szShareText = this.describeItem(this.playlist.getCurrent());
				}
				if (szShareText.length() == 0) {
					szShareText = this.getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, szShareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				// Shuffle items return false, so the base class also sees them.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items, and those marked false, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case PROGRESS_DIALOG: {
				final AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A live stream whose URL equals lastBadHtml skips the network and shows
						// empty metadata.
						if (this.hasNewHtml(item.url)) {
							this.pendingItem = item;
							BackgroundTask.OnTaskFinishedListener endTask = new BackgroundTask.OnTaskFinishedListener() {
								@Override
								public void onTaskFinished(BackgroundTask task) {
									Object result = task.getResult();
									if (result instanceof IcyMetadata) {
										showTrackInfoLater(item, (IcyMetadata) result);
									} else {
										// A failed fetch is remembered, so the next request for this stream skips it.
										infoTask = null;
										pendingItem = null;
										lastBadHtml = item.url;
										removeDialog(PROGRESS_DIALOG);
										Toast.makeText(Audio308120.this, R.string.if_this_is_a_radio_station, Toast.LENGTH_LONG).show();
									}
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(endTask);
							this.infoTask = task;
							task.execute(new String[]{item.url});
						} else {
							this.showTrackInfoLater(item, IcyMetadata.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoListener endTask = new Audio308120_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(endTask);
							this.infoTask = task;
							try {
								String source = item.url;
								String fromFolder = this.playlist.folder;
								// Assets are opened relative to the playlist's folder. For
								// example, folder "sounds" with URI "a.mp3" opens "sounds/a.mp3".
								if (fromFolder != null && !"".equals(fromFolder)) {
									source = fromFolder + "/" + source;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
							} catch (IOException e) {
								e.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(PROGRESS_DIALOG);
											showTrackInfo(item, null);
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask metadataTask = new RemoteMetadataTask(endTask);
							this.infoTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						}
					}
				} else {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
			}
			case TRACK_INFO_DIALOG:
				this.prepareTrackInfoDialog();
				break;
			default:
		}
	}

	/**
	 * Fills the track info view from the trackInfo fields, as dialog 2 is prepared. The rows for
	 * artist, album, year, stream statistics and description are each shown only when their text
	 * is non-empty. Otherwise the heading, divider and text are all hidden.
	 */
	void prepareTrackInfoDialog() {
		if (this.showingTrackInfo && this.infoView != null) {
			TextView view;
			TextView titleView = (TextView) this.infoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleView.setText(this.trackInfoTitle);
				} else {
					titleView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			View heading = this.infoView.findViewById(R.id.artist_heading);
			View line = this.infoView.findViewById(R.id.artist_line);
			view = (TextView) this.infoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.album_heading);
			line = this.infoView.findViewById(R.id.album_line);
			view = (TextView) this.infoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.year_heading);
			line = this.infoView.findViewById(R.id.year_line);
			view = (TextView) this.infoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.shoutcast_heading);
			line = this.infoView.findViewById(R.id.shoutcast_line);
			view = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			heading = this.infoView.findViewById(R.id.description_heading);
			line = this.infoView.findViewById(R.id.description_line);
			view = (TextView) this.infoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(this.trackInfoDescription);
					view.setVisibility(View.VISIBLE);

					// Defer scrolling to the end of the layout cycle
					final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after layout. Before
						// layout, the scroll view has no content height and the offset
						// would be clamped to 0.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(heading != null) {
					heading.setVisibility(View.GONE);
				}
				if(line != null) {
					line.setVisibility(View.GONE);
				}
				if(view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving pendingItem lets a fetch that was cut off by recreation restart in the new
		// instance.
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the dialog, so rotation keeps the reading
				// position.
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int shuffleItemId;
				switch (this.getShuffleMode()) {
					case SEQUENTIAL:
						shuffleItemId = R.id.shuffle_mode_off;
						break;
					default:
						shuffleItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = submenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
				}
				MenuItem repeatItem = submenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE: {
				// An empty grantResults means the request was interrupted, and it is treated as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_TYPE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_TYPE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending state is cleared for every request code, including ones passed to the base
		// class.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int viewId) {
		if (this.playlist != null) {
			// The item ID of each added entry is the track position, which onContextItemSelected
			// reads back.
			if(this.playlist.hasIndex(viewId)) {
				AudioItem item = this.playlist.getItem(viewId);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(TRACK_INFO, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (Audio308120.this.ringtoneEnabled && hasTelephony()) {
					contextMenu.add(RINGTONE_TYPE, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (Audio308120.this.notificationEnabled) {
					contextMenu.add(NOTIFICATION_SOUND_TYPE, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (Audio308120.this.alarmEnabled) {
					contextMenu.add(ALARM_SOUND_TYPE, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (Audio308120.this.shareEnabled) {
					contextMenu.add(SHARE_ITEM, viewId, Menu.NONE, R.string.audio_context_menu_share);
				}
				// The cache actions, for a downloadable track once the cache service is bound.
				if (item != null && item.isCacheable() && !item.source.isLive() && this.cacheService != null) {
					CacheItem cached = this.cacheService.getItem(item.url);
					if (cached.status == CacheItem.Status.DOWNLOADING) {
						contextMenu.add(13, viewId, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else if (!cached.downloaded) {
						contextMenu.add(11, viewId, Menu.NONE, R.string.audio_context_menu_download_and_play);
						contextMenu.add(12, viewId, Menu.NONE, R.string.audio_context_menu_download);
					} else {
						boolean current = this.isPlayingThisPlaylist() && item.isSameTrack(this.audioService.getCurrentItem());
						if (current && this.audioService.isPlaying()) {
							contextMenu.add(16, viewId, Menu.NONE, R.string.audio_context_menu_pause);
						} else {
							contextMenu.add(current ? 15 : 14, viewId, Menu.NONE, R.string.audio_context_menu_play);
						}
						if (current) {
							contextMenu.add(17, viewId, Menu.NONE, R.string.audio_context_menu_stop);
						}
						contextMenu.add(18, viewId, Menu.NONE, R.string.audio_context_menu_restart);
						contextMenu.add(19, viewId, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemPosition = item.getItemId();
		// An ID of -1 is not a track position and goes to the base class.
		if (itemPosition == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case RINGTONE_TYPE:
				if (this.ringtoneEnabled) {
					// Write-settings access is checked first. The storage permission request
					// follows in requestMediaPermission, either directly or after
					// onActivityResult.
					if (canWriteSettings()) {
						requestMediaPermission(RINGTONE_TYPE, itemPosition);
					} else {
						requestSettingsPermission(RINGTONE_TYPE, itemPosition);
					}
				}
				break;
			case NOTIFICATION_SOUND_TYPE:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestMediaPermission(NOTIFICATION_SOUND_TYPE, itemPosition);
					} else {
						requestSettingsPermission(NOTIFICATION_SOUND_TYPE, itemPosition);
					}
				}
				break;
			case ALARM_SOUND_TYPE:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestMediaPermission(ALARM_SOUND_TYPE, itemPosition);
					} else {
						requestSettingsPermission(ALARM_SOUND_TYPE, itemPosition);
					}
				}
				break;
			case SHARE_ITEM:
				if (this.shareEnabled) {
					Intent intent;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemPosition);
						if (audioItem != null) {
							String szShareText = this.describeItem(audioItem);
							if (szShareText.length() == 0) {
								szShareText = this.getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, szShareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Only pendingItem is set here. The fetch itself starts in onPrepareDialog
						// for PROGRESS_DIALOG.
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			case 11:
				// Download and play
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.renvovik.jassbajwa.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download without playing
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.url, false, false);
							// A bound cache service downloads directly. This break leaves the
							// switch, so the intent below is only the unbound path.
							break;
						}
						Intent intent = new Intent("com.renvovik.jassbajwa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.renvovik.jassbajwa.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemPosition);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the track that the service is currently playing from
				// this playlist.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
					this.audioService.playIndex = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
					this.audioService.playIndex = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Restart from the beginning
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					// The playing track is rewound in the service and its cache position is reset.
					// Any other track only has its cached position zeroed, which needs a bound
					// cache service.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemPosition)) {
						this.audioService.playIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(itemPosition), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(itemPosition), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemPosition);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCached(audioItem.url);
							break;
						}
						Intent intent = new Intent("com.renvovik.jassbajwa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.renvovik.jassbajwa.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as those from a removed row, are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// After the settings screen, the storage step is retried only if a request is
				// still pending.
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
					requestMediaPermission(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload on restart. EXPANDED rebuilds from resources, and SAVED
		// reloads the file if it is less than a day old.
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio308120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set during a configuration change and cleared in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// The current index is sent as is. It can be -1 when the playlist has no
					// current track.
					int playlistTrack = 0;
					if (this.playlist != null) {
						playlistTrack = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.renvovik.jassbajwa.extra.TRACK_INDEX", playlistTrack);
					intent.putExtra("com.renvovik.jassbajwa.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When not playing this playlist, prev and next only move the local selection,
				// without starting playback.
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a press turns shuffle off.
				if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested blocks a second bind while the first is still connecting. onStop resets it
		// together with playerBound.
		if(!this.playerBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.renvovik.jassbajwa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renvovik.jassbajwa.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		// A null receiver field means the receiver is not registered. onStop unregisters each
		// receiver and nulls it, so a start-stop pair stays balanced.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.jassbajwa.broadcast.STATE_CHANGED");
			filter.addAction("com.renvovik.jassbajwa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvovik.jassbajwa.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvovik.jassbajwa.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvovik.jassbajwa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.jassbajwa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvovik.jassbajwa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvovik.jassbajwa.Audio308120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renvovik.jassbajwa.AudioCache.broadcast.LOADED");
			filter.addAction("com.renvovik.jassbajwa.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.renvovik.jassbajwa.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.renvovik.jassbajwa.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(this.cacheReceiver, filter);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save this playlist, if it can be expanded
		if (this.playlistExpandable && !Audio308120_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		// Cancel cache adapter update task
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// Release service and receivers
		if(this.playerBound || this.bindRequested) {
			this.unbindService(playerConnection);
			this.playerBound = false;
			this.bindRequested = false;
		}
		if(this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		this.unbindService(this.cacheConnection);
		// The cached views are dropped, and the setters look them up again on the next use.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshIcon();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primaryColor of -1 leaves the player background unchanged. The accent is still
		// applied, and -1 there selects the theme color.
		if (primaryColor != -1) {
			this.toolbarSwatch = primaryColor;
			LinearLayout playerLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(this.toolbarSwatch);
			}
		}

		// Apply color to the player elements
		this.applyThemeColors(accentColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.renvovik.jassbajwa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renvovik.jassbajwa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * This runs with no UI access. It only changes cache state, and a change triggers a list
	 * refresh in onPostExecute.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio308120 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheStateChanged = false;

			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean canDownload = NetworkState.isMobileDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem playingItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					// Each loop checks isCancelled, so onStop's cancel(true) stops the work
					// between items.
					for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameTrack(playingItem);

							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// Forget cached files that are no longer present
								if (cacheItem.downloaded && !(cacheAvailable && this.activity.cacheFileExists(uri))) {
									this.activity.cacheService.setDownloaded(uri, false);
									cacheStateChanged = true;
								}

								CacheItem.Status status = cacheItem.status;
								if (canDownload && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										this.activity.cacheService.download(item.url, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) && (!isPlaying || !isCurrentItem)) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									cacheStateChanged = true;
								}
							}

							// Update status for the current item
							if (isPlaying && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										cacheStateChanged = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										cacheStateChanged = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									cacheStateChanged = true;
								}
							}
						}
					}
				} else {
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (this.activity.cacheService.contains(uri)
									&& this.activity.cacheService.getItem(uri).downloaded
									&& !(cacheAvailable && this.activity.cacheFileExists(uri))) {
								this.activity.cacheService.setDownloaded(uri, false);
								cacheStateChanged = true;
							}
						}
					}
				}
			}
			// onPostExecute unboxes this Boolean, so the method must never return anything else.
			return new Boolean(cacheStateChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!this.isCancelled() && ((Boolean)result).booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
