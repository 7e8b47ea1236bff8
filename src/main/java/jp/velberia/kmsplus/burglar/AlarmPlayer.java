package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.ikingsoftjp.onlytablet.R;

import java.io.IOException;

/**
 * 提示音播放器
 */
public class AlarmPlayer {
    private MediaPlayer player = null;

    private int playCount = 0;

    private static AlarmPlayer instance;

    public static AlarmPlayer getInstance() {
        if (instance == null) {
            instance = new AlarmPlayer();
        }
        return instance;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Only a playing player is released; a stopped but unreleased one is kept for reuse.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * 播放响声，绕过静音设置并可以循环播放
     *
     * @param context 上下文
     */
    public void play(Context context) throws IOException {
        // 设置铃声模式为普通模式，绕过静音设置
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer mode lets the alarm sound even on a silenced device.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // 将播放音量开到最大。如果当前音量小于最大，则设置为最大音量
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume < maxVolume) {
            // Flags 0 changes the volume without showing the system volume UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }

        // 播放音乐
        if (player == null) {
            player = MediaPlayer.create(context, R.raw.alarm);
        }
        if (player != null) {
            // create() returns a prepared player; stop() then prepare() resets it so a reused
            // instance can start again.
            player.stop();
            player.setLooping(true);
            player.prepare();
            player.start();

            // 半分钟后硬停止音乐播放
            final int current = ++playCount;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == playCount && player != null && player.isPlaying()) {
                        try {
                            player.stop();
                        } catch (Exception e) {
                        } finally {
                            player.release();
                            player = null;
                        }
                    }
                }
            }, 30 * 1000);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 按照安全方式播放。如果需要catch异常，直接调用play方法
     * @param context 上下文
     */
    public void playSafely(Context context) {
        try {
            this.play(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
