/*
 * Plays sound resources through the Mobile Media API. The constructor reads "/s.map", which maps
 * track numbers to resource numbers and gives each resource a type byte, then realizes one player
 * per resource. play validates a track, and startPlayback closes the single static player, builds
 * a new one with playTrack, applies volume and loop count, and starts it. All static state is
 * shared by every instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private static int loopCount;
    static boolean muted = false;
    private Player[] players;
    private static Player midiPlayer;
    private static byte[] trackIds;
    private static byte[] trackTypes;
    private static byte trackCount;
    private static byte playerCount;
    /**
     * Scratch value set by setMimeType before each createPlayer. Types 4 and 5, and unknown types,
     * leave the previous value.
     */
    private static String mimeType = "0";
    private int currentIndex = -1;
    private int pendingIndex = -1;
    private static int volume = 100;

    public MidiPlayer() {
        try {
            InputStream mapStream;
            // A count byte above 127 casts to a negative value, and end of stream (-1) does too;
            // either throws and is caught below.
            trackIds = new byte[trackCount = (byte) (mapStream = DataStreams.openResource("/s.map")).read()];
            for (int i = 0; i < trackCount; ++i) {
                trackIds[i] = (byte) mapStream.read();
            }
            trackTypes = new byte[playerCount = (byte) mapStream.read()];
            for (int j = 0; j < playerCount; ++j) {
                trackTypes[j] = (byte) mapStream.read();
            }
            mapStream.close();
        } catch (Exception ex) {
            // Returns with players still null, which play checks.
            return;
        }
        this.players = new Player[playerCount];
        for (int l = 0; l < playerCount; ++l) {
            setMimeType(l);
            try {
                InputStream stream = DataStreams.openResource(new StringBuffer().append("/").append(Integer.toString(l)).toString());
                (this.players[l] = Manager.createPlayer(stream, MidiPlayer.mimeType)).realize();
                this.players[l].addPlayerListener(CGame.playerListener);
            } catch (Exception ex2) {
                // Later slots stay null, and the loop count and volume setup is skipped.
                return;
            }
        }
        MidiPlayer.loopCount = 1;
        setVolume(100);
    }

    private static void setMimeType(int index) {
        switch (MidiPlayer.trackTypes[index]) {
            case 3:
                MidiPlayer.mimeType = "audio/x-tone";
                return;
            case 4:
            case 5:
                return;
            case 6:
                MidiPlayer.mimeType = "audio/midi";
                return;
            case 7:
                MidiPlayer.mimeType = "audio/x-wav";
                return;
            case 8:
                MidiPlayer.mimeType = "audio/mpeg";
                return;
            case 9:
                MidiPlayer.mimeType = "audio/amr";
                break;
            default:
                break;
        }
    }

    /**
     * If creation fails, realize throws, and the error is printed rather than propagated.
     */
    public static void initMidi() {
        try {
            midiPlayer = Manager.createPlayer("device://midi");
        } catch (Exception ignored) {
        }
        try {
            midiPlayer.realize();
            midiPlayer.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        checkMidiControl();
    }

    /**
     * Indices at or above trackCount are ignored; a negative index throws. The type and the
     * resource path "/<n>" both come from the track's resource number.
     */
    public static void playTrack(int index) {
        if (index >= trackCount) {
            return;
        }
        setMimeType(MidiPlayer.trackIds[index]);
        try {
            InputStream stream;
            midiPlayer = Manager.createPlayer(stream = DataStreams.openResource(new StringBuffer().append("/").append(Integer.toString(MidiPlayer.trackIds[index])).toString()), MidiPlayer.mimeType);
            try {
                MidiPlayer.midiPlayer.realize();
                MidiPlayer.midiPlayer.prefetch();
            } catch (Exception ignored) {
            }
            MidiPlayer.midiPlayer.addPlayerListener(CGame.playerListener);
            stream.close();
            System.gc();
        } catch (Exception ignored2) {
        }
        checkMidiControl();
    }

    private static void checkMidiControl() {
        try {
            midiPlayer.getControl("MIDIControl");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Guards run in order: no players, index out of range, muted. A negative id stops the running
     * player. The resource must index an existing preloaded player, yet playback uses a fresh
     * shared player.
     */
    public final void play(int trackId) {
        if (playerCount == 0) {
            return;
        }
        if (trackId >= trackCount) {
            return;
        }
        if (MidiPlayer.muted) {
            return;
        }
        if (trackId < 0) {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    try {
                        midiPlayer.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return;
        }
        byte resource;
        if ((resource = MidiPlayer.trackIds[trackId]) < 0) {
            return;
        }
        if (resource >= MidiPlayer.playerCount) {
            return;
        }
        if (this.players == null) {
            return;
        }
        if (this.players[resource] == null) {
            return;
        }
        this.startPlayback(trackId);
    }

    /**
     * Closing first keeps a single shared player. closeMidi nulls the reference, so playTrack runs
     * unless close threw. The volume is applied only when the player offers a VolumeControl.
     */
    public final void startPlayback(int index) {
        if (MidiPlayer.midiPlayer != null) {
            closeMidi();
        }
        if (MidiPlayer.midiPlayer == null) {
            playTrack(index);
        }
        if (MidiPlayer.midiPlayer == null) {
            return;
        }
        VolumeControl control;
        if ((control = (VolumeControl) MidiPlayer.midiPlayer.getControl("VolumeControl")) != null) {
            control.setLevel(MidiPlayer.volume);
        }
        MidiPlayer.midiPlayer.setLoopCount(MidiPlayer.loopCount);
        try {
            MidiPlayer.midiPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MidiPlayer.muted = false;
    }

    /**
     * If close throws, the reference is kept.
     */
    public static void closeMidi() {
        try {
            if (MidiPlayer.midiPlayer != null) {
                MidiPlayer.midiPlayer.close();
                MidiPlayer.midiPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The first exception abandons the remaining stops.
     */
    public final void stopAll() {
        try {
            if (MidiPlayer.midiPlayer != null && MidiPlayer.midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
            for (int i = 0; i < MidiPlayer.playerCount; ++i) {
                if (this.players != null && this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                    this.players[i].stop();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clamps to 0..100; for example, 150 becomes 100 and -5 becomes 0. The value is applied at the
     * next startPlayback.
     */
    public static void setVolume(int volume) {
        MidiPlayer.volume = volume;
        if (MidiPlayer.volume > 100) {
            MidiPlayer.volume = 100;
            return;
        }
        if (MidiPlayer.volume < 0) {
            MidiPlayer.volume = 0;
        }
    }

    /**
     * Applied at the next startPlayback. In the Mobile Media API, -1 loops forever and 0 is
     * rejected.
     */
    public static void setLoopCount(int count) {
        MidiPlayer.loopCount = count;
    }
}
