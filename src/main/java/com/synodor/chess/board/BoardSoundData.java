/*
 * Loads the board sound effects once and plays them on request through one shared instance from
 * getInstance. Short effects go through a SoundPool whose ids are stored by their position in
 * SOUND_IDS, and the notice uses the default notification ringtone. The clock tick uses a
 * MediaPlayer that playTick starts and stopTick rewinds.
 */
package com.synodor.chess.board;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.SparseIntArray;

import com.synodor.chess.R;

public class BoardSoundData {

    /**
     * Order matters: each play method looks its sound up by a fixed position here (index 5 is
     * capture), so inserting an entry shifts every later sound.
     */
    private static final int[] SOUND_IDS = {R.raw.newgame, R.raw.move_self, R.raw.move_opponent, R.raw.premove, R.raw.illegal, R.raw.capture, R.raw.up, R.raw.check, R.raw.castle, R.raw.timeout, R.raw.press};

    /**
     * open gates every play call; false mutes everything. stopTick pauses a playing tick either way.
     */
    private boolean open = true;

    private static BoardSoundData instance;

    private SoundPool sound;

    private SparseIntArray spMap;

    private Ringtone ring;

    private MediaPlayer mediaPlayer;

    private BoardSoundData(Context context) {
        // Up to four effects can sound at once.
        sound = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        spMap = new SparseIntArray();
        // Maps array position to the id that SoundPool.load returns; loading is asynchronous, so a
        // sound played right after creation may be silent.
        for (int i = 0; i < SOUND_IDS.length; i++)
            spMap.put(i, sound.load(context, SOUND_IDS[i], 1));
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ring = RingtoneManager.getRingtone(context, uri);
        mediaPlayer = MediaPlayer.create(context, R.raw.tick);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(final boolean open) {
        this.open = open;
    }

    public void playNewGame() {
        // Full volume on both channels, priority 0, no looping, normal rate.
        if(open) sound.play(spMap.get(0), 1, 1, 0, 0, 1);
    }

    public void playMove(final boolean myself) {
        if(open) sound.play(spMap.get(myself ? 1 : 2), 1, 1, 0, 0, 1);
    }

    public void playPreMove() {
        if(open) sound.play(spMap.get(3), 1, 1, 0, 0, 1);
    }

    public void playIllegal() {
        if(open) sound.play(spMap.get(4), 1, 1, 0, 0, 1);
    }

    public void playCapture() {
        if(open) sound.play(spMap.get(5), 1, 1, 0, 0, 1);
    }

    public void playUp() {
        if(open) sound.play(spMap.get(6), 1, 1, 0, 0, 1);
    }

    public void playCheck() {
        if(open) sound.play(spMap.get(7), 1, 1, 0, 0, 1);
    }

    public void playCastle() {
        if(open) sound.play(spMap.get(8), 1, 1, 0, 0, 1);
    }

    public void playTimeout() {
        if(open) sound.play(spMap.get(9), 1, 1, 0, 0, 1);
    }

    public void playPress() {
        if(open) sound.play(spMap.get(10), 1, 1, 0, 0, 1);
    }

    public void playNotice(){
        if(open) ring.play();
    }

    public void playTick() {
        if(open) mediaPlayer.start();
    }

    public void stopTick() {
        if(mediaPlayer.isPlaying()){
            // Pausing and then seeking to 0 makes the next playTick restart the clip from its
            // beginning instead of resuming mid-clip.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Created lazily on the first call; the context passed on any later call is ignored.
     */
    public static BoardSoundData getInstance(Context context) {
        if (instance == null)
            instance = new BoardSoundData(context);
        return instance;
    }
}
