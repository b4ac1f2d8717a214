/*
 * Records microphone audio to an AMR file at a fixed external-storage path and reports a coarse
 * volume level to a listener. start deletes any old file, runs MediaRecorder setup on a worker
 * thread, and starts a poller that reads amplitude every 100 ms; stop ends the recording and
 * interrupts the poller. Setup and teardown are synchronized, and the isStopped flag lets a stop
 * that arrives before setup keep recording from starting. Each instance supports one start, since
 * its poller Thread cannot be started twice and isStopped is never cleared.
 */
package com.dorriro.onlineanswer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.dorriro.onlineanswer.ui.OnVolumeChangeListener;

import java.io.File;

public class Recorder implements MediaRecorder.OnErrorListener {
	private static final String TAG = "OnlineAnswer";
	/**
	 * Read once, when the class loads.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getPath();
	private static final String FILE_EXTENSION_AMR = ".amr";
	private boolean isRecording = false;
	private boolean isStopped = false;
	private File mSampleFile;
	private MediaRecorder mRecorder;
	OnVolumeChangeListener listener;
	public Recorder(){
		
	}
	public Recorder(Context context){

	}
	public void setVolumeChangeListener(OnVolumeChangeListener listener){
		this.listener = listener;
	}
	
	/**
	 * @return the mSampleFile
	 */
	public File getSampleFile() {
		return mSampleFile;
	}


	public boolean isRecording() {
		return isRecording;
	}
	static String fileName = "olVoice";
	/**
	 * Scales amplitude (0 to 32767) to 0..9: 32767*10/32768 = 9 and 16384*10/32768 = 5. The loop
	 * runs until it is interrupted during sleep, which stop() does.
	 */
	Thread mThread = new Thread(){
		public void run() {
			try {
				while(true){
					int vol = (getMaxAmplitude()*10) / 32768;
					if(listener!=null){
						listener.onVolumeChange(vol);
					}
					sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		};
	};
	/**
	 * 开始录音
	 * @param high 音频质量
	 * @return mSampleFile 绝对路径
	 */
	public String start(boolean high){
		// The file name is fixed, so each recording overwrites the previous file.
		mSampleFile = new File(SDPATH, fileName + FILE_EXTENSION_AMR);
		if(mSampleFile.exists()) mSampleFile.delete();
		// Setup runs on its own thread, so the returned path may name a file that does not exist
		// yet.
		new Thread(new RecorderRunnable(high)).start();
		mThread.start();
		LogX.print("mTHread start111");
		return mSampleFile.getAbsolutePath();
	}

	class RecorderRunnable implements Runnable{
		private boolean high;
		public RecorderRunnable(boolean high){
			this.high = high;
		}
		@Override
		public void run() {
			startRecording(high);
		}
	}
	public void stop(){
		stopRecording();
		if(mThread.isAlive()){
			mThread.interrupt();
		}
	}
	
	@SuppressLint("NewApi") private synchronized void startRecording(boolean high) {
		if (isStopped) return; // stop() came before the recording thread
		int outputfileformat = 0;
		if(high){
			outputfileformat = MediaRecorder.OutputFormat.AMR_WB;
		}else{
			outputfileformat = MediaRecorder.OutputFormat.AMR_NB;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// High quality means AMR wide-band at 16 kHz; otherwise AMR narrow-band at 8 kHz.
		mRecorder.setAudioSamplingRate(high?16000:8000);
		mRecorder.setOutputFormat(outputfileformat);
		
		mRecorder.setAudioEncoder(high?MediaRecorder.AudioEncoder.AMR_WB:MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
		try {
			mRecorder.prepare();
			mRecorder.setOnErrorListener(this);
			mRecorder.start();
			isRecording = true;
			// MediaRecorder reports the maximum since the previous call, so this first call throws
			// away the value from startup.
			mRecorder.getMaxAmplitude();
		} catch (Exception e) {
			Log.e(TAG, "startRecording error :" + e);
			mRecorder.release();
			mRecorder = null;
			isRecording = false;
		}
	}
	private synchronized void stopRecording() {
		// Set first so that a startRecording still waiting for the lock returns without recording.
		isStopped = true;
		if (mRecorder != null && isRecording ) {
			try{
				// A failed stop is retried once after 100 ms, and the recorder is released either
				// way.
				mRecorder.stop();
			}catch(Exception e){
				Log.e(TAG, "stopRecording error :" + e);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					mRecorder.stop();
				} catch (Exception e2) {
					Log.e(TAG, "second stop error :" + e2);
				}
				
				
			}
			mRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
			mRecorder.release(); // Now the object cannot be reused
			mRecorder = null;
			isRecording = false;
		}
	}
	/**
	 * 返回当前录音振幅
	 */
	public synchronized int getMaxAmplitude(){
		// Returns 0 when not recording, so the poller never calls into a missing recorder.
		return isRecording?mRecorder.getMaxAmplitude():0;
	}


	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		System.out.println("\ufffd\ufffd\ufffd\ufffd\u02e3\ufffd");
	}
}
