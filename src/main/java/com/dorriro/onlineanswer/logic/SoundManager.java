package com.dorriro.onlineanswer.logic;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 游戏音效和语音播放. Everything is silent while the sound switch (PreferencesUtil.isSoundOn) is
 * off; a voice that is not played still reports its end to the listener.
 */
public class SoundManager {
	private static SoundPool soundPool;
	/** raw resource id to SoundPool sample id */
	private static Map<Integer, Integer> sounds = new HashMap<Integer, Integer>();
	private static MediaPlayer player;
	private static OnCompletionListener playerListener;

	/** 播放音效 R.raw.* */
	public static void play(int resId) {
		if (!PreferencesUtil.isSoundOn()) {
			return;
		}
		if (soundPool == null) {
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			// a sound is loaded on its first play and played as soon as it is loaded
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					if (status == 0) {
						pool.play(sampleId, 1, 1, 0, 0, 1);
					}
				}
			});
		}
		Integer sampleId = sounds.get(resId);
		if (sampleId == null) {
			sounds.put(resId, soundPool.load(GlobalVar.appContext, resId, 1));
		} else {
			soundPool.play(sampleId, 1, 1, 0, 0, 1);
		}
	}

	/** 倒计时提示音 */
	public static void playDudu() {
		play(R.raw.dudu);
	}

	/** 播放本地录音 */
	public static void playFile(String path, OnCompletionListener listener) throws IOException {
		MediaPlayer mp = newPlayer(listener);
		if (mp != null) {
			boolean started = false;
			try {
				mp.setDataSource(path);
				mp.prepare();
				mp.start();
				started = true;
			} finally {
				if (!started) {// the caller shows no playing state, so the listener is not told
					playerListener = null;
					stopPlayer();
				}
			}
		}
	}

	/** 播放服务器上的语音, url or a file name under RequestFactory.URL_FILE_PATH */
	public static void playNetResource(String url, final OnCompletionListener listener) {
		final MediaPlayer mp = newPlayer(listener);
		if (mp != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = RequestFactory.URL_FILE_PATH + url;
			}
			try {
				mp.setDataSource(url);
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer prepared) {
						prepared.start();
					}
				});
				mp.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				stopPlayer();
			}
		}
	}

	public static void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			sounds.clear();
		}
		stopPlayer();
	}

	/**
	 * The player for a new voice; the one playing before stops. null while sound is off.
	 */
	private static MediaPlayer newPlayer(OnCompletionListener listener) {
		stopPlayer();
		if (!PreferencesUtil.isSoundOn()) {
			done(listener);
			return null;
		}
		player = new MediaPlayer();
		playerListener = listener;
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (player == mp) {
					stopPlayer();
				}
			}
		});
		return player;
	}

	/** releases the player and tells its listener that the voice has ended */
	private static void stopPlayer() {
		if (player != null) {
			OnCompletionListener listener = playerListener;
			player.release();
			player = null;
			playerListener = null;
			if (listener != null) {
				listener.onCompletion(null);
			}
		}
	}

	/** posted, so that it runs after the caller has set up its playing state */
	private static void done(final OnCompletionListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onCompletion(null);
				}
			});
		}
	}
}
