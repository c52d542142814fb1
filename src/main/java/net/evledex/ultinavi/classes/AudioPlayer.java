/*
 * Plays one-off sounds right away and plays queued clip files one at a time, in the order they
 * were added. addToQueue appends paths, and playQueue starts a chain only when no queued clip is
 * playing. Each completion releases its player and pulls the next entry. The queue and the current
 * queue player are static state guarded by the class lock.
 */
package net.evledex.ultinavi.classes;

import java.util.ArrayList;

import android.media.MediaPlayer;
import android.util.Log;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Plays raw sounds and voice clip files at the user's volume. Queued clips play one after another.
 * Callable from any thread; null paths are skipped.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	private static final ArrayList<String> queue = new ArrayList<String>();
	/**
	 * Non-null while a queued clip is playing; playQueue checks it so a second chain is not
	 * started over the first.
	 */
	private static MediaPlayer queuePlayer = null;

	public static void playSound(int rawResId) {
		start(MediaPlayer.create(sbNaviApplication.getAppContext(), rawResId), false);
	}

	public static void playSound(String filePath) {
		start(create(filePath), false);
	}

	public static synchronized void addToQueue(String filePath) {
		if (filePath != null)
			queue.add(filePath);
	}

	public static synchronized void playQueue() {
		if (queuePlayer == null)
			playNextInQueue();
	}

	public static synchronized void emptyQueue() {
		queue.clear();
	}

	private static synchronized void playNextInQueue() {
		queuePlayer = null;
		// Entries that fail to prepare are dropped and the loop tries the next, so one bad file
		// does not stall the rest; an emptied queue leaves queuePlayer null.
		while (!queue.isEmpty() && queuePlayer == null) {
			queuePlayer = create(queue.remove(0));
		}
		if (queuePlayer != null)
			start(queuePlayer, true);
	}

	private static MediaPlayer create(String filePath) {
		if (filePath == null)
			return null;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.prepare();
			return mp;
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + filePath, e);
			mp.release();
			return null;
		}
	}

	private static void start(final MediaPlayer mp, final boolean fromQueue) {
		if (mp == null)
			return;
		float volume = UserSettings.getAudioVolumeValue();
		mp.setVolume(volume, volume);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// Every player is released when it finishes, and only queued ones then chain to
				// the next entry.
				player.release();
				if (fromQueue)
					playNextInQueue();
			}
		});
		mp.start();
	}
}
