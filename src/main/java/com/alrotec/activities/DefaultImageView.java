/*
 * Shows a splash layout, plays a launch sound from the assets unless muted, and after three
 * seconds opens either the landing page or merchant selection, depending on
 * AppContext.requiresLandingScreen, then finishes itself.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrotec.AppContext;
import com.alrotec.R;

import java.io.IOException;

public class DefaultImageView extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultimage);

        final DefaultImageView view = this;
        // Created in onCreate, so it runs on the main thread's looper, where starting an activity
        // and finishing this one are allowed.
        final class FadeHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // The user left the splash with Back before the delay ran out.
                if (view.isFinishing()) {
                    return;
                }
                Intent intent = new Intent();
                if (AppContext.requiresLandingScreen()) {
                    intent.setClass(view, LandingPageActivity.class);
                } else {
                    intent.setClass(view, SelectMerchant.class);
                }
                startActivity(intent);
                view.finish();
            }
        }

        // Handler that leaves the splash screen after a delay
        Handler myHandler;
        myHandler = new FadeHandler();

        Message m = new Message();
        m.obj = this;
        // After 3000 ms the message triggers the switch to the next screen.
        myHandler.sendMessageDelayed(m, 3000);

        AssetManager assetMgr = getAssets();
        MediaPlayer mp = new MediaPlayer();
        try {
            // When the launch sound is muted, the player is released without ever playing.
            if (!AppContext.getMuteLaunchSound()) {
                AssetFileDescriptor afd = assetMgr.openFd("sound.mp3");
                long offset = afd.getStartOffset();
                long fLength = afd.getLength();
                // The asset is read through its descriptor with its own offset and length, so the
                // player reads only that asset's bytes.
                mp.setDataSource(afd.getFileDescriptor(), offset, fLength);
                afd.close();

                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.prepare();
                // The player is released once the sound has played.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            } else {
                mp.release();
            }
            // hasSoundFile is also set true when muted; only an IOException while opening or
            // preparing the asset clears it.
            AppContext.hasSoundFile = true;
        } catch (IOException e) {
            // On failure the player is released and the splash still advances on its timer.
            mp.release();
            AppContext.hasSoundFile = false;
        }

    }
}
