package javax.microedition.media;

import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the handset's media support (JSR-135 Manager), which MicroEmulator 2.0.4 lacks:
 * it plays MIDI through MicroEmulator's own MidiAudioPlayer. Test and run classpaths only.
 *
 */
public final class Manager {
	/**
	 * @return the one content type this handset plays
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/midi" };
	}

	/**
	 * Opens a MIDI player on the stream; it is stopped when the MIDlet ends.
	 */
	public static Player createPlayer(InputStream stream, String type) throws MediaException {
		if (!"audio/midi".equals(type))
			throw new MediaException(type + " is not supported");
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
