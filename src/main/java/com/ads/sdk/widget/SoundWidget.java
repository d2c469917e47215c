/*
 * A mute toggle for the music stream whose icon follows the stream volume. When the widget is
 * built, it reads whether the stream is at zero and picks the sound or no-sound bitmap. Clicks
 * call toggleMute, which saves the current volume and sets it to zero, or puts the saved volume
 * back. pressMuted records a mute made through the widget. onVolumeChanged, the page enter and
 * leave hooks, and the headset hooks use that flag to keep the icon and volume in step with
 * changes made elsewhere. Bitmaps are loaded lazily and recycled in release.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.tool.Tool;

public class SoundWidget extends ImageView implements View.OnClickListener {

	private Context context;
	private AudioManager audioManager;
	/**
	 * Records whether the stream was already at zero when the widget was built; release only
	 * restores the volume when this is false.
	 */
	private boolean wasMuted = false;
	/**
	 * Volume restored by unmute; it stays at 5 if the stream started at zero and nothing else
	 * updates it.
	 */
	private int savedVolume = 5;

	public AudioManager getAudioManager() {
		return audioManager;
	}
	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public int getSavedVolume() {
		return savedVolume;
	}
	public void setSavedVolume(int savedVolume) {
		this.savedVolume = savedVolume;
	}
	
	private Bitmap soundBitmap;
	private Bitmap noSoundBitmap;

	public SoundWidget(Context context) {
		super(context);
		try {
			this.context = context;
			audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			// Any failure here, such as a missing audio service, is printed and the widget is left
			// without an icon.
			if (isVolumeZero()) {
				wasMuted = true;
				loadNoSoundBitmap();
				setImageBitmap(noSoundBitmap);
			} else {
				wasMuted = false;
				// Remembers the starting volume, so a later unmute or release returns to it.
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				loadSoundBitmap();
				setImageBitmap(soundBitmap);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setOnClickListener(this);
	}
	
	
	/**
	 * Each icon is loaded at most once and reused until release recycles it.
	 */
	private void loadSoundBitmap(){
		if(null == soundBitmap){
			soundBitmap = BitmapLoader.loadBitmap(context, "v_sound.png");
		}
	}
	
	private void loadNoSoundBitmap(){
		if(null == noSoundBitmap){
			noSoundBitmap = BitmapLoader.loadBitmap(context, "v_nosound.png");
		}
	}

	/** 标识是否手动点击了一次静音 */
	private boolean pressMuted = false;

	/**
	 * 切换静音状态：静音时恢复音量，否则记录当前音量并静音
	 */
	public void toggleMute() {
		if (isVolumeZero()) {
			// 如果此时为静音
			unmute();
			pressMuted = false;
		} else {
			// 如果此时不是静音
			savedVolume = getVolume();
			mute();
			pressMuted = true;
		}
	}

	/**
	 * 设置音量 0
	 */
	private void mute() {
		showMutedIcon();
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}

	/**
	 * 恢复原来的音量(根据原来手机音量)
	 */
	private void unmute() {
		showSoundIcon();
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
	}

	private void showMutedIcon() {
		loadNoSoundBitmap();
		setImageBitmap(noSoundBitmap);
	}

	private void showSoundIcon() {
		loadSoundBitmap();
		setImageBitmap(soundBitmap);
	}

	/**
	 * 音量改变监听，所有改变音量动作都需要通知widget更改
	 */
	public void onVolumeChanged() {
		// Call this after any outside volume change, so the icon and pressMuted follow the real
		// stream volume.
		int currentVolume = getVolume();
		Tool.logInfo("volumeChange isPressMute " + pressMuted + " volume " + currentVolume);
		// Zero or below is treated as muted, and the widget takes ownership of the mute.
		if (currentVolume <= 0) {
			// 音量为0之后，在去判断是否点击过静音按钮
			if (pressMuted) {
				mute(); // 点过静音，恢复静音
			} else {
				// 没有点静音按钮，则标记为静音状态
				mute();
				pressMuted = true;
				// An outside mute has no volume to return to, so an unmute will restore 5.
				savedVolume = 5;
			}
		} else {
			// 音量不为0，无论是点击了静音，或者改动了音量，都取消静音状态
			if (pressMuted) {
				showSoundIcon();
				// Raising the volume after a widget mute clears the flag and saves the new level,
				// so the next mute and unmute return to it.
				savedVolume = getVolume(); // 记录音量方便恢复
				pressMuted = false;
			} else {
				// 音量大于0且没有点击过静音，肯定是自己改动了音量，改为显示音量状态
				showSoundIcon();
			}
		}
	}

	/**
	 * 进入页面时，如手动静音过则保持静音
	 */
	public void onEnterPage() {
		Tool.logInfo("enterPage " + pressMuted);
		// Mutes the stream again on entry only if the user muted through the widget.
		if (pressMuted)
			mute();
	}

	/**
	 * 离开页面时，如手动静音过则恢复音量
	 */
	public void onLeavePage() {
		Tool.logInfo("leaveViewPage " + pressMuted);
		// Gives back the saved volume on leave, so a widget mute does not outlast the page.
		if (pressMuted)
			unmute();
	}

	/**
	 * 得到当前音量
	 */
	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 是否为静音
	 * 
	 * @return 如果为静音返回true
	 */
	private boolean isVolumeZero() {
		// Negative readings count as silent, the same as zero.
		return getVolume() <= 0; // 可能用户会有负数，应该讲音量小于0的也视为静音
	}

	/**
	 * 释放资源：如果本来不是静音状态，则恢复原来的手机音量
	 */
	private void release() {
		// Restores savedVolume only when the stream was audible at construction, then recycles
		// both icons and drops them.
		if (!wasMuted) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
		if(null != noSoundBitmap){
			noSoundBitmap.recycle();
			noSoundBitmap = null;
		}
		
		if(null != soundBitmap){
			soundBitmap.recycle();
			soundBitmap = null;
		}
	}

	@Override
	public void onClick(View v) {
		toggleMute();
	}
	
	/**
	 * Plugging or unplugging a headset can change the music stream volume, so both hooks re-sync
	 * through onVolumeChanged.
	 */
	public void onHandsetPlugged(){
		onVolumeChanged();
		Tool.logInfo("handset plug");
	}
	
	public void onHandsetUnplugged(){
		onVolumeChanged();
		Tool.logInfo("handset unplug");
	}

}
