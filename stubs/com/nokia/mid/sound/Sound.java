// Stand-in for the Nokia UI API's Sound, which no registry serves. It keeps the tune it is given
// and its state, and plays nothing: there is no speaker here.
package com.nokia.mid.sound;

public class Sound {
	private static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	byte[] data;
	int type;
	int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
		state = SOUND_STOPPED;
	}

	/**
	 * Only sets the state; nothing sounds, and unlike the phone's class it never stops by itself.
	 */
	public void play(int loops) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
