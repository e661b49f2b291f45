/*
 * Android service that owns a media playback controller, keeps a foreground notification up, and
 * passes commands and events between bound clients and the player through a single message
 * handler. Clients bind, take the local binder, and either call the public methods directly or
 * post numbered messages to the handler. Command codes drive the controller. The controller's
 * state changes come back through a listener that posts event codes to the same handler, which
 * sends them to every registered client Messenger. A headset receiver pauses playback on unplug,
 * and audio focus is requested before playing and given up on pause or stop.
 */
package audiorec.com.gui.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

import app.notifications.NotificationsBuilder;
import app.player.PlaybackState;
import audiorec.com.gui.playback.service.MusicLibrary;
import audiorec.com.gui.playback.service.player.MediaPlaybackController;
import playback.core.player.listener.PlaybackListener;


import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlayerService extends Service {
	
	/**
	 * True while the service is alive.
	 */
	public static boolean running = false;

	/**
	 * Keeps track of all current registered clients.
	 */
	private ArrayList<Messenger> clients = new ArrayList<>();
	/**
	 * Handles the messages sent to the service.
	 */
	private IncomingHandler handler = new IncomingHandler(this);
	/**
	 * Created in initReceivers during onCreate; methods that use it without a null check assume
	 * onCreate has run.
	 */
	private MediaPlaybackController playback;
	private HeadsetReceiver receiver;
	/**
	 * Returned from every onBind call, so all bound clients share this one binder.
	 */
	private LocalBinder binder = new LocalBinder(this);
	/**
	 * The same instance is passed when requesting and when abandoning focus, because AudioManager
	 * matches the abandon to the request by listener.
	 */
	private NoOpAudioFocusListener focusListener = new NoOpAudioFocusListener();

	/**
	 * Drops foreground status but keeps the notification shown, then stops the service through
	 * stopForegroundService(false).
	 */
	private void stopForegroundNotification() {
		stopForegroundService(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		running = true;
		
		Log.d(PlayerService.class.getName(), "AudioPlayer Service CREATED");

		// set and display notification ...
		Log.d(PlayerService.class.getName(), "ForegroundSerive Started.");
		// Starts in the foreground with notification id 2, built by the shared
		// NotificationsBuilder.
		startForeground(
				2,
				NotificationsBuilder.getShared().buildNotification(
						0, getApplicationContext(), null));
		
		// Also creates the playback controller, so playback stays null until this returns.
		initReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		running = false;

		// Passing true removes the notification along with foreground status before the service
		// stops itself.
		stopForegroundService(true);

		// Unregisters the headset receiver registered in initReceivers; Android throws
		// IllegalArgumentException if that receiver was never registered.
		this.unregisterReceiver(receiver);
		
		Log.d(PlayerService.class.getName(), "AudioPlayer Service DESTROYED");

	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(PlayerService.class.getName(), "onLowMemorry() -> "
				+ PlayerService.class.getName() + " !!!!!!!!!!!!!!");
		// Assumes onCreate has already created the controller.
		playback.stopPlayback();
	}

	private void initReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		receiver = new HeadsetReceiver(); // listen for head set (plugged or
											// unplugged) action
		registerReceiver(receiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));

		// EventRelay turns the controller's state changes into event messages on this service's
		// handler.
		playback = new MediaPlaybackController(this, new EventRelay());

	}

	public MediaPlaybackController getMediaPlayer() {

		// Returns the controller, or null before initReceivers has run.
		if (playback == null) {
			return null;
		}

		return playback;

	}

	public PlaybackState getPlaybackState() {
		// Any state in which isPlaying() is false, including a paused track, is reported as
		// STOPPED.
		return playback.isPlaying() ? PlaybackState.PLAYING : PlaybackState.STOPPED;
	}

	public int getDuration() {
		int duration = 0;

		// Any exception from the controller, including one from a null controller, is swallowed
		// and 0 is returned.
		try {
			duration = playback.getDuration();
		} catch (Exception e) {
		}

		return duration;
	}

	/**
	 * The flag decides whether stopForeground also removes the notification; stopSelf then ends
	 * the service, and any failure is only logged.
	 */
	private void stopForegroundService(boolean stopForeground) {
		Log.d(PlayerService.class.getName(), "ForegroundService Stooped.");

		try {
			stopForeground(stopForeground);
			stopSelf();
		} catch (Exception e) {
			Log.e("PlayerService", e.getMessage(), e);
			// only to not-crash app
		}
	}

	/**
	 * Handle incoming messages from clients
	 */
	private static class IncomingHandler extends Handler {

		WeakReference<PlayerService> serviceRef;
		final PlayerService service;

		public IncomingHandler(PlayerService service) {
			serviceRef = new WeakReference<>(service);
			this.service = serviceRef.get();
		}

		@Override
		public void handleMessage(Message msg) {

			// Codes 1, 2 and 9 to 15 are commands from clients. Codes 3 to 8 are player events
			// sent on to every registered client. Unknown codes go only to the base handler.
			switch (msg.what) {

				case 9: {
					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_START_PLAYER ("
									+ msg.what + ")");
					// Focus is requested for the music stream with the no-op listener before
					// starting, so a later focus loss triggers nothing here.
					AudioManager manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
					manager.requestAudioFocus(service.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					service.playback.playWithFocus();
					break;
				}

				case 10: {
					// Leaves the foreground and stops the service while keeping the notification,
					// then pauses.
					service.stopForegroundNotification();

					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_PAUSE_PLAYER ("
									+ msg.what + ")");
					service.playback.pausePlayback();
					break;
				}

				case 11: {

					// Unlike the pause case, this also removes the notification.
					service.stopForegroundService(true);

					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_STOP_PLAYER ("
									+ msg.what + ")");
					service.playback.stopPlayback();
					break;

				}

				case 12: {
					service.stopForegroundNotification();

					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_RELEASE_PLAYER ("
									+ msg.what + ")");

					// This case and the two loop cases tolerate a null controller; the others do
					// not check.
					if (service.playback != null) {
						service.playback.stopPlayback();
					}

					break;
				}
				case 13: {
					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_NEXT_TRACK ("
									+ msg.what + ")");

					// Same focus request as the start case, followed by advancing to the next
					// queue item.
					AudioManager manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
					manager.requestAudioFocus(service.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					service.playNext();

					break;
				}

				case 14: {
					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_ENABLE_LOOP ("
									+ msg.what + ")");

					if (service.playback != null) {
						service.playback.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
					}

					break;
				}

				case 15: {
					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_DISABLE_LOOP ("
									+ msg.what + ")");

					if (service.playback != null) {
						service.playback.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
					}

					break;
				}
				case 1: {

					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_REGISTER_CLIENT ("
									+ msg.what + ")");

					// A duplicate registration adds the same Messenger twice, so that client then
					// receives each event twice.
					service.clients.add(msg.replyTo);
					// Sent through the local broadcast manager, so only receivers in this process
					// get it.
					Intent eventIntent = new Intent(
							"player_service_started");
					LocalBroadcastManager.getInstance(service).sendBroadcast(eventIntent);

					break;
				}
				case 2: {
					Log.d(PlayerService.class.getName(),
							"Action received by the PlayerService -> MSG_UNREGISTER_CLIENT ("
									+ msg.what + ")");

					try {
						service.stopSelf();
					} catch (Exception e) {
						Log.e("PlayerService", e.getMessage(), e);
						//only to not-crash app
					}

					service.stopForegroundNotification();
					// remove(Object) drops only the first matching entry, so a client registered
					// twice stays registered once.
					service.clients.remove(msg.replyTo);
					break;
				}
				case 7: {
					service.stopForegroundNotification();

					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> ON_TRACK_COMPLETED ("
									+ msg.what + ")");

					Message eventMsg;
					// Iterates backwards so that removing a failed client does not shift indices
					// still to be visited. A new Message is obtained for each client because a
					// sent Message cannot be sent again.
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 7);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							// A failed send drops that client for good.
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}

					break;
				}
				case 8: {
					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> ON_PLAYER_RELEASED ("
									+ msg.what + ")");

					Message eventMsg;
					// Same backwards loop as the completion case.
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 8);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}

					break;
				}
				case 6: {
					AudioManager manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
					// Gives up the focus that the start and next-track cases request.
					manager.abandonAudioFocus(service.focusListener);
					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> PLAYER_SOPPED (" + msg.what
									+ ")");

					Message eventMsg;
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 6);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}
					break;
				}
				case 5: {
					// Updates the notification and releases focus before telling clients about the
					// pause.
					NotificationsBuilder.getShared().showNotification(1, 2,
														service.getApplicationContext(), null);

					AudioManager manager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
					manager.abandonAudioFocus(service.focusListener);
					
					
					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> PLAYER_PAUSED (" + msg.what
									+ ")");

					Message eventMsg;
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 5);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}

					break;
				}
				case 4: {
					// The start and resume events update the notification the same way, then use
					// the same backwards loop.
					NotificationsBuilder.getShared().showNotification(0, 2,
														service.getApplicationContext(), null);
					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> PLAYER_STARTED ("
									+ msg.what + ")");

					Message eventMsg;
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 4);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}

					break;
				}
				case 3: {
					NotificationsBuilder.getShared().showNotification(0, 2,
														service.getApplicationContext(), null);
					Log.d(IncomingHandler.class.getName(),
							"Sending Message - EVENT -> PLAYER_RESUMED ("
									+ msg.what + ")");

					Message eventMsg;
					for (int i = service.clients.size() - 1; i >= 0; i--) {
						eventMsg = Message.obtain(null, 3);
						try {
							service.clients.get(i).send(eventMsg);
						} catch (RemoteException e) {
							service.clients.remove(i);
							Log.e(IncomingHandler.class.getName(),
									e.getMessage(), e);
						}
					}

					break;
				}

			}

			// Runs for every code, including the handled ones.
			super.handleMessage(msg);
		}

	}

	public void seekTo(int currentPosition) {

		try {

			if (playback != null) {
				// Positions outside 0..duration inclusive are ignored silently. For a duration of
				// 60000, a position of 60000 is accepted and 60001 is not. Controller exceptions
				// are logged rather than thrown.
				if (currentPosition <= playback.getDuration() && currentPosition >= 0) {
					playback.seekTo(currentPosition);
				}
			}

		} catch (Exception e) {
			Log.e(PlayerService.class.getName(), e.getMessage(), e);
		}

	}

	public int getCurrentPosition() {
		int playerPosition = 0;

		try {
			// Returns 0 if the controller throws or is null.
			playerPosition = playback.getCurrentPosition();
		} catch (Exception e) {

		}

		return playerPosition;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY: if the system kills the service, it is not recreated on its own.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Plays the track after the current one in the music library, wrapping at the end.
	 */
	private void playNext() {
		List<MediaSessionCompat.QueueItem> queue = MusicLibrary.INSTANCE.getQueueItems();
		// An empty queue would make the modulo below divide by zero, so the method returns early.
		if (queue.isEmpty()) {
			return;
		}
		MediaMetadataCompat current = playback.getCurrentMetadata();
		int index = current == null ? -1 : MusicLibrary.INSTANCE.getIndex(current.getDescription().getMediaId());
		// Example: with 3 queue items and the current track at index 2, (2 + 1) % 3 picks item 0.
		// With no current metadata the index is -1, so item 0 is played.
		String nextId = queue.get((index + 1) % queue.size()).getDescription().getMediaId();
		playback.play(MusicLibrary.INSTANCE.getMetadata(nextId));
	}

	/**
	 * Pauses playback when a headset is unplugged.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The headset-plug broadcast reports 0 in its state extra on unplug. The default of 1
			// keeps a broadcast without that extra from pausing.
			if (intent.getIntExtra("state", 1) == 0 && playback != null && playback.isPlaying()) {
				playback.pausePlayback();
			}
		}
	}

	/**
	 * Hands the player's state changes to the handler as the events it relays to the clients.
	 */
	private class EventRelay extends PlaybackListener {
		@Override
		public void onPlaybackStateChange(PlaybackStateCompat state) {
			// Only playing, paused and stopped are relayed; every other state is dropped.
			switch (state.getState()) {
				case PlaybackStateCompat.STATE_PLAYING:
					// Posting to the handler moves the notification updates and client messages
					// onto the handler's looper thread rather than the caller's.
					handler.sendEmptyMessage(4);
					break;
				case PlaybackStateCompat.STATE_PAUSED:
					handler.sendEmptyMessage(5);
					break;
				case PlaybackStateCompat.STATE_STOPPED:
					handler.sendEmptyMessage(6);
					break;
			}
		}

		@Override
		public void onPlaybackCompleted() {
			handler.sendEmptyMessage(7);
		}
	}

	/**
	 * Ignores every focus change, so another app taking focus does not pause or duck playback from
	 * here.
	 */
	private static class NoOpAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {

		}
	}

	/**
	 * In-process binder handed out by onBind; clients use it to reach the service object or its
	 * handler directly.
	 */
	static class LocalBinder extends Binder {

		final PlayerService service;
		WeakReference<PlayerService> serviceRef;

		public LocalBinder(PlayerService service) {

			serviceRef = new WeakReference<>(service);
			this.service = serviceRef.get();
		}

		PlayerService getService() {
			// Return this instance so clients can call public
			// methods
			return service;
		}

		/**
		 * Queues the message on the service's handler, which processes it later on its looper
		 * thread using the codes in IncomingHandler's switch.
		 */
		void sendToHandler(Message message) {
			service.handler.sendMessage(message);
		}
	}
}
