/*
 * When playback finishes, releases the owner's shared MediaPlayer and clears the field so a
 * released player is not reused.
 */
package com.norbetra.antiradar.view;

import android.media.MediaPlayer;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener
{
    final AddAudioNoticeButton owner;

    PlayerCompletionListener(final AddAudioNoticeButton owner)
    {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        owner.player.release();
        owner.player = null;
    }
}
