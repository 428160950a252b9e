/*
 * Plays a short bundled WAV for each named event unless the system property Constants.PROP_BELL
 * holds something other than on.
 */
package com.valrinia.absuite.util;

import com.valrinia.absuite.contract.Constants;

import javafx.scene.media.AudioClip;

public class SoundBox {
    
    static AudioClip abSound;
    
    public enum Sound {
        DELETE,
        MONEY_BELL,
        BLACKLIST,
        CONFIRM
    }
    
    public static void playSound(Sound sound) {
        // An unset property defaults to on, so sound stays enabled until the property is changed.
        if(System.getProperty(Constants.PROP_BELL, "on").equals("on")){
            switch (sound) {
                case DELETE:
                    abSound = new AudioClip(SoundBox.class.getResource("/sound/recycle.wav").toString());
                    break;
                case BLACKLIST:
                    abSound = new AudioClip(SoundBox.class.getResource("/sound/blacklist.wav").toString());
                    break;
                case CONFIRM:
                    abSound = new AudioClip(SoundBox.class.getResource("/sound/tada.wav").toString());
                    break;
                // MONEY_BELL has no case of its own and plays bell.wav here.
                default:
                    abSound = new AudioClip(SoundBox.class.getResource("/sound/bell.wav").toString());
                    break;
            }
            // Each call builds a new clip, keeps it in abSound and plays it at full volume.
            abSound.setVolume(1);
            abSound.play();
        }
    }
    
}
