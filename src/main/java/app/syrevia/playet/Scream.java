package app.syrevia.playet;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

public class Scream extends Service {

    private final Handler handler = new Handler();

    MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        player = MediaPlayer.create(this, R.raw.dancingbanana);
        player.setLooping(false); // Play once
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        player.start();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player.isPlaying()) {
            handler.postDelayed(this::stopWhenPlaybackEnds, 1000);
        } else {
            player.stop();
            player.release();
            stopSelf();
            super.onDestroy();
        }
    }

    private void stopWhenPlaybackEnds() {
        if (player.isPlaying()) {
            handler.postDelayed(this::stopWhenPlaybackEnds, 1000);
        } else {
            player.stop();
            player.release();
            stopSelf();
            super.onDestroy();
        }
    }
}
