/*
 * Records microphone speech, compresses it frame by frame into a bounded code buffer, and plays
 * compressed voice back on the music stream, with short cues from a shared sound pool. StartRecord
 * starts a thread that reads 16-bit mono PCM at 8000 Hz and feeds it through HandleRawData into
 * CodeBuffer; StopRecord ends that thread and joins it. Each StartPlay starts a thread that
 * decodes its own copy of the code, and each play waits for the one started before it. The atomic
 * audioWorking flag keeps recording and playback from holding the audio at the same time.
 */
package com.jaltatix.car.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.util.Log;

import com.jaltatix.car.R;
import com.jaltatix.car.app.activity.MapActivity;
import com.jaltatix.car.app.util.CrashHandler;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class Voice {
	/**
	 * 10000 bytes hold 1000 code frames, about 20 seconds of speech at 20 ms a frame.
	 */
	final static int KCodeBufferSize = 10000;
	final static int KRawBufferSize = 3200;
	/**
	 * 320 bytes are 160 16-bit samples, or 20 ms at 8000 Hz; each such frame is encoded into
	 * KFrameCodeSize bytes.
	 */
	final static int KFrameRawSize = 320;
	final static int KFrameCodeSize = 10;

	final static int frequency = 8000;
	final static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	static final AtomicBoolean audioWorking = new AtomicBoolean(false);

	static SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	static int[] SoundId = new int[3];
	static boolean SoundInit = false;

	private boolean play = true;

	Vocoder vocoder = new Vocoder();
	AudioTrack audioTrack = null;
	boolean audioRecording = false;
	RecordThread recordThread = null;
	PlayThread lastPlay = null;

	byte[] RawBuffer = new byte[KRawBufferSize]; // 原始数据
	byte[] CodeBuffer = new byte[KCodeBufferSize]; // 压缩后数据
	byte[] RawFrame = new byte[KFrameRawSize]; // 原始帧数据
	byte[] CodeFrame = new byte[KFrameCodeSize]; // 压缩后帧数据
	int CodeDataLength = 0; // 压缩后数据长度
	int RawLength = 0; // 原始数据长度
	private MapActivity mapActivity;

	public Voice(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	public byte[] GetRecordData() {
		return Arrays.copyOfRange(CodeBuffer, 0, CodeDataLength);
	}

	public int GetRecordLength() {
		return CodeDataLength;
	}

	public void setCodeDataLength(int codeDataLength) {
		this.CodeDataLength = codeDataLength;
	}

	/**
	 * Consumes whole 320-byte frames and moves any tail to the front, so the next read appends
	 * after it; e.g. RawLength 700 yields two frames, 20 code bytes, and leaves 60 raw bytes. Once
	 * CodeBuffer has no room for another frame, raw data is no longer consumed.
	 */
	public void HandleRawData() {
		int ret;
		int RawPos = 0;
		// Encodes while a whole raw frame is left and a code frame still fits.
		while ((KCodeBufferSize - CodeDataLength) >= KFrameCodeSize && (RawLength - RawPos) >= KFrameRawSize) {
			System.arraycopy(RawBuffer, RawPos, RawFrame, 0, KFrameRawSize);
			RawPos += KFrameRawSize;

			ret = vocoder.Encode(RawFrame, CodeFrame);
			Log.i("poc", "EnCode:" + ret);
			System.arraycopy(CodeFrame, 0, CodeBuffer, CodeDataLength, KFrameCodeSize);
			CodeDataLength += KFrameCodeSize;
		}
		RawLength -= RawPos;
		if (RawLength > 0) {
			System.arraycopy(RawBuffer, RawPos, RawBuffer, 0, RawLength);
		}
	}

	public void StartRecord() {
		// A recording that cannot take the audio leaves nothing, not the last voice.
		CodeDataLength = 0;
		audioRecording = true;
		recordThread = new RecordThread();
		recordThread.setPriority(Thread.MAX_PRIORITY);
		recordThread.start();
	}

	/**
	 * Ends the recording and waits for its thread, so that GetRecordData holds all of it.
	 */
	public void StopRecord() {
		audioRecording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public class RecordThread extends Thread {
		@Override
		public void run() {
			Voice.PlaySpk();
			try {
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// audioWorking is shared by recording and playback, so only one of them runs at a
			// time; a recording started while it is taken returns without doing anything (a play
			// waits for it).
			if (audioWorking.compareAndSet(false, true)) {
				// Raw bytes left over from an earlier recording are dropped, so frames start at
				// the new audio.
				CodeDataLength = 0;
				RawLength = 0;
				try {
					int bufferRecordSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration,
							audioEncoding);
					// Rounds up to a multiple of 320 and always adds one frame: a minimum of 640
					// gives 960, and 700 also gives 960.
					bufferRecordSize = (bufferRecordSize / KFrameRawSize + 1) * KFrameRawSize;
					AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
							channelConfiguration, audioEncoding, bufferRecordSize);

					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
						int ret;
						while (audioRecording) {
							// Reads only into the free tail of RawBuffer, behind the unconsumed
							// bytes; a result of zero or less is ignored and the loop reads again.
							ret = audioRecord.read(RawBuffer, RawLength, KRawBufferSize - RawLength);
							Log.i("poc", "read:" + ret);
							if (ret > 0) {
								RawLength += ret;
								HandleRawData();
							}
						}
						audioRecord.stop();
						audioRecord.release();
					} else {
						audioRecord.release();
						mapActivity.showToast(mapActivity.getString(R.string.recordInitFailed));
					}
				} catch (IllegalStateException e) {
					CrashHandler.handleException(mapActivity, e);
					mapActivity.showToast(mapActivity.getString(R.string.recordFailed));
				}
				// Freed before the replay below, so the new play thread can take the audio.
				audioWorking.set(false);
				// Replays only recordings over 200 code bytes, that is more than 20 frames or 400
				// ms, and only while play is set.
				if (CodeDataLength > 200) {
					Voice.PlaySpk();
					if (play) {
						StartPlay();
					}
				}
			}

		}
	}

	public void StartPlay() {
		// Copies the current recording, so a later recording or saveData does not change what this
		// play decodes.
		StartPlay(Arrays.copyOfRange(CodeBuffer, 0, CodeDataLength));
	}

	/**
	 * Plays this code once the plays started before it have ended, leaving the recording as it is.
	 */
	public synchronized void StartPlay(byte[] code) {
		PlaySpk();
		// The new thread reads lastPlay as its previous while this synchronized method runs, so
		// concurrent calls are chained in the order they enter here.
		PlayThread playThread = new PlayThread(code);
		lastPlay = playThread;
		playThread.setPriority(Thread.MAX_PRIORITY);
		playThread.start(); // 启动播放线程
	}

	public class PlayThread extends Thread {
		/** Its own code, which no recording or later voice changes. */
		final byte[] code;
		/** The play started before this one; this one waits for it to end. */
		PlayThread previous = lastPlay;

		PlayThread(byte[] code) {
			this.code = code;
		}

		@Override
		public void run() {
			try {
				if (previous != null) {
					previous.join();
				}
				// A recording keeps the audio until it ends.
				while (!audioWorking.compareAndSet(false, true)) {
					sleep(20);
				}
			} catch (InterruptedException e) {
				// An interrupted play never took the audio, so it returns without clearing
				// audioWorking.
				return;
			}
			previous = null;
			int PlayPos = 0;
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration,
						audioEncoding, KFrameRawSize, AudioTrack.MODE_STREAM);
				audioTrack.play();
				// Trailing bytes shorter than a code frame are not played; a 25-byte code plays
				// two frames.
				while ((code.length - PlayPos) >= KFrameCodeSize) {
					System.arraycopy(code, PlayPos, CodeFrame, 0, KFrameCodeSize);
					PlayPos += KFrameCodeSize;
					vocoder.Decode(CodeFrame, RawFrame);
					audioTrack.write(RawFrame, 0, KFrameRawSize);
				}
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			} catch (Exception e) {
				if (audioTrack != null) {
					audioTrack.release();
					audioTrack = null;
				}
				CrashHandler.handleException(mapActivity, e);
				mapActivity.showToast(mapActivity.getString(R.string.playFailed));
			}
			audioWorking.set(false);
			PlaySpk();
		}
	}

	/**
	 * Runs only once; later calls are ignored whatever their context. Slots 0, 1 and 2 hold recv,
	 * send and spk, which PlayRecv, PlaySend and PlaySpk play.
	 */
	public static void InitSoundPool(Context context) {
		if (!SoundInit) {
			SoundInit = true;
			SoundId[0] = soundPool.load(context, R.raw.recv, 0);
			SoundId[1] = soundPool.load(context, R.raw.send, 0);
			SoundId[2] = soundPool.load(context, R.raw.spk, 0);
		}
	}

	public static void PlaySpk() {
		soundPool.play(SoundId[2], 1, 1, 0, 0, 1);
	}

	public static void PlaySend() {
		soundPool.play(SoundId[1], 1, 1, 0, 0, 1);
	}

	public static void PlayRecv() {
		soundPool.play(SoundId[0], 1, 1, 0, 0, 1);
	}

	/**
	 * Replaces the recording with the given code, cut to the 10000-byte buffer, so that
	 * StartPlay() and GetRecordData use it.
	 */
	public void saveData(byte[] data) {
		int dataLength = data.length;
		if (dataLength > KCodeBufferSize) {
			dataLength = KCodeBufferSize;
		}
		System.arraycopy(data, 0, CodeBuffer, 0, dataLength);
		CodeDataLength = dataLength;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}
}
