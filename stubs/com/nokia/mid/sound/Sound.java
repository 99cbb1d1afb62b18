/*
 * Stand-in for the Nokia sound API's Sound, which no registry serves. Tone sequences are played
 * by the phone's hardware; here the calls are accepted and nothing sounds.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
