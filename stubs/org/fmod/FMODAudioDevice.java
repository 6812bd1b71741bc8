/*
 * Stand-in for the Java side of the FMOD sound engine, which is not rebuilt here: the app's own
 * native library plays sound through android.media.AudioTrack, so init and close have nothing to
 * set up or tear down.
 */
package org.fmod;

import android.content.Context;

public class FMODAudioDevice {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
