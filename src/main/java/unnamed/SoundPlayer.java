/*
 * Manages one media Player per sound resource, indexed by sound id across the parallel path, type
 * and enabled arrays given to the constructor. load creates, realizes and prefetches a player,
 * after which play, stop and releasePlayer act on it. Every method skips a disabled id, and errors
 * are logged and swallowed rather than thrown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	/**
	 * typeIndexes select from this array: 0 for WAV, 1 for MIDI.
	 */
	private static final String[] MIME_TYPES={"audio/x-wav","audio/midi" };
	private String[] resourcePaths;
	private int[] typeIndexes;
	private boolean[] enabled;
	private int count;
	private Player[] players;
	/**
	 * Id and loop count of the last sound started; -1 means none yet.
	 */
	private int currentIndex;
	private int currentLoops;

	public SoundPlayer(String[] sounds,int[] types,boolean[] audio) {
		resourcePaths=sounds;
		typeIndexes=types;
		enabled=audio;
		count=resourcePaths.length;
		players=new Player[count];
		currentIndex=-1;
		currentLoops=0;
	}

	/**
	 * Returns false for a disabled id or a failed load. Any existing player for the id is released
	 * first, so reloading replaces it.
	 */
	public boolean load(int soundId) {
		try {
			if(!enabled[soundId]) return false;
			if(players[soundId]!=null) releasePlayer(soundId);
			InputStream audioStream=getClass().getResourceAsStream(resourcePaths[soundId]);
			players[soundId]=Manager.createPlayer(audioStream,MIME_TYPES[typeIndexes[soundId]]);
			players[soundId].realize( );
			players[soundId].prefetch( );
			return true;
		}
		catch (Exception ex) {
			Log.log("Player::load("+soundId+") : "+ex);
			return false;
		}
	}

	public void play(int soundId, int loops) {
		try {
			// A sound already playing is not restarted. Calling this before load fails inside the
			// try and is only logged.
			if(enabled[soundId] && players[soundId].getState( )!=Player.STARTED) {
				// setLoopCount rejects 0, so a count of 0 plays once.
				if(loops==0) loops=1;
				players[soundId].setLoopCount(loops);
				players[soundId].start( );
				currentIndex=soundId;
				currentLoops=loops;
			}
		}
		catch (Exception ex) {
			Log.log("Player::play("+soundId+") : "+ex);
		}
	}

	public void stop(int soundId) {
		try {
			if(enabled[soundId]) players[soundId].stop( );
		}
		catch (Exception ex) {
			Log.log("Player::stop("+soundId+") : "+ex);
		}
	}

	/**
	 * Only enabled ids with a loaded player are touched.
	 */
	public void stopAll( ) {
		for(int index=0;index<count;index++) if(enabled[index] && players[index]!=null) stop(index);
	}

	/**
	 * Stops, closes and clears the slot so load can create it again. Errors from stop are logged
	 * inside stop and do not prevent the close.
	 */
	public void releasePlayer(int soundId) {
		try {
			if(enabled[soundId]) {
				stop(soundId);
				players[soundId].close( );
				players[soundId]=null;
			}
		}
		catch (Exception ex) {
			Log.log("Player::clear("+soundId+") : "+ex);
		}
	}

	public void releaseAll( ) {
		for(int index=0;index<count;index++) if(enabled[index] && players[index]!=null) releasePlayer(index);
	}
}
