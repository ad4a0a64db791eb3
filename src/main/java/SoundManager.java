/*
 * Plays short sound effects from a packed resource and drives vibration and the backlight through
 * the Nokia device API. The constructor that takes a count sizes the per-entry arrays, reads every
 * entry from "/sound.dat" into memory and restores the on/off flags from a record store, so it has
 * to run before play. play and stopAsync hand their work to one background thread built from one
 * of two shared Runnable instances. While that thread is alive, play requests are dropped and stop
 * requests are deferred through stopPending.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {

	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	private static boolean lightsEnabled = true;
	private static int currentIndex = -1;
	private static Player[] players;
	private static Thread thread;
	private static Runnable playRunnable = new SoundManager((byte) 0);
	private static Runnable stopRunnable = new SoundManager((byte) 1);
	private static int volume;
	/**
	 * Indexed by an entry's type byte; type 2 maps to an empty string but never reaches
	 * createPlayer, because play and loadPlayer return early for it.
	 */
	private static final String mimeTypes[] = {"audio/midi", "audio/x-wav", "", "audio/amr"};
	private static byte types[];
	private static ByteArrayInputStream streams[];
	private static byte data[][];
	private static short count;
	private static byte dataFormat = -1;
	private static boolean loop;
	private static int pendingIndex;
	private static boolean pendingLoop;
	private static boolean stopPending;
	private byte mode;

	protected SoundManager(short soundCount) {
		volume = 100;
		count = soundCount;
		types = new byte[count];
		streams = new ByteArrayInputStream[count];
		data = new byte[count][];
		players = new Player[count];
		loadData();
		loadSettings();
	}

	private SoundManager(byte mode) {
		this.mode = mode;
	}

	private static void loadData() {
		try {
			DataInputStream in = Storage.openStream("/sound.dat");
			// The header is an entry count n followed by n+1 offsets, and entry i spans
			// ptrs[i+1]-ptrs[i] bytes. For example, offsets 0,10,25 give two entries of 10 and 15
			// bytes.
			int[] ptrs = new int[(in.readInt() + 1)];

			for (int i = 0; i < ptrs.length; i++) {
				ptrs[i] = in.readInt();
			}

			for (int i = 0; i < ptrs.length - 1; i++) {
				// The first entry is always read with a leading type byte, since dataFormat is
				// still -1 then.
				if (dataFormat == 1) {
					types[i] = 2;
					data[i] = new byte[ptrs[i + 1] - ptrs[i]];
				} else {
					types[i] = in.readByte();
					data[i] = new byte[ptrs[i + 1] - ptrs[i] - 1];
				}

				in.readFully(data[i]);

				// The first entry decides whether the file carries per-entry type bytes
				if (dataFormat == -1) {
					if (types[i] == 2 && data[i][0] == 'J' && data[i][1] == ':') {
						// The type byte already consumed is put back in front, so this entry ends
						// up the full span long, like the later format-1 entries.
						byte data2[] = new byte[data[i].length + 1];
						data2[0] = 2;
						System.arraycopy(data[i], 0, data2, 1, data[i].length);
						data[i] = data2;
						dataFormat = 1;
					} else {
						dataFormat = 0;
					}
				}

				streams[i] = new ByteArrayInputStream(data[i]);
			}

			in.close();
		} catch (Exception ex) {
		}
	}

	private static synchronized void loadPlayer(int index) {
		try {
			if (types[index] == 2) {
				return;
			} else {
				// Rewinds to byte 0 so a player rebuilt after earlier playback reads the whole
				// clip.
				streams[index].reset();
				players[index] = Manager.createPlayer(streams[index], mimeTypes[types[index]]);
				players[index].realize();
			}
		} catch (Exception ex) {
		}
	}

	public static synchronized void play(int index, boolean loop) {
		if (soundEnabled && index >= 0) {
			if (types[index] == 2) {
				return;
			}

			// A request that arrives while any worker thread exists, including during its
			// one-second sleep, is dropped rather than queued.
			if (thread == null) {
				pendingIndex = index;
				pendingLoop = loop;
				thread = new Thread(playRunnable);
				thread.start();
			}
		}
	}

	private static void releasePlayers() {
		try {
			for (int i = 0; i < count; i++) {
				if (types[i] != 2 && players[i] != null && players[i].getState() != Player.CLOSED) {
					players[i].stop();
					players[i].deallocate();
				}
			}

			currentIndex = -1;
		} catch (Exception ex) {
		}
	}

	public static void stopAsync() {
		if (thread == null) {
			thread = new Thread(stopRunnable);
			thread.start();
		} else {
			// The running thread sees this flag only after its sleep and then releases every
			// player.
			stopPending = true;
		}
	}

	public static void stop2() {
		SoundManager.stopAsync();
	}

	public static void vibrate() {
		if (vibrationEnabled) {
			try {
				// Runs the vibrator at level 100 for 200 ms.
				DeviceControl.startVibra(100, 200);
			} catch (Exception ex) {
			}
		}
	}

	public synchronized static void flashLights() {
		if (lightsEnabled) {
			DeviceControl.setLights(0, 100);
		}
	}

	private static void loadSettings() {
		// Record 1 holds the sound flag and record 2 the vibration flag. On first run the store is
		// created with sound on and vibration off.
		if (Storage.exists("GameEffect")) {
			byte[] sound = Storage.getRecord("GameEffect", 1);
			byte[] vibration = Storage.getRecord("GameEffect", 2);
			SoundManager.setSoundEnabled(sound[0] != 0);
			SoundManager.setVibrationEnabled(vibration[0] != 0);
			return;
		}

		Storage.create("GameEffect");
		Storage.addRecord("GameEffect", new byte[]{1});
		Storage.addRecord("GameEffect", new byte[1]);
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		Storage.setRecord("GameEffect", 1, new byte[]{(byte) (enabled ? 1 : 0)});
		soundEnabled = enabled;
		if (!enabled) {
			SoundManager.stopAsync();
		}
	}

	private static void setVibrationEnabled(boolean enabled) {
		Storage.setRecord("GameEffect", 2, new byte[]{(byte) (enabled ? 1 : 0)});
		vibrationEnabled = enabled;
	}

	private static synchronized void playSound() {
		// Stopping every player first keeps only one sound playing at a time.
		releasePlayers();
		currentIndex = pendingIndex;
		loop = pendingLoop;

		if (players[currentIndex] == null || players[currentIndex].getState() == Player.CLOSED) {
			loadPlayer(currentIndex);
		}

		if (players[currentIndex] == null) {
			return;
		}

		try {
			streams[currentIndex].reset();
			players[currentIndex].prefetch();

			// Type 3 is the AMR entry, which skips the rewind.
			if (types[currentIndex] != 3) {
				players[currentIndex].setMediaTime(0);
			}
		} catch (Exception ex) {
			// A failed prefetch is not fatal; the code still tries to start the player.
			System.gc();
		}

		if (players[currentIndex].getState() != Player.STARTED) {
			// A loop count of -1 repeats forever and 1 plays once.
			players[currentIndex].setLoopCount(loop ? -1 : 1);
		}

		VolumeControl vc = (VolumeControl) players[currentIndex].getControl("VolumeControl");

		if (vc != null) {
			vc.setLevel(volume);
		}

		try {
			players[currentIndex].start();
		} catch (Exception ex) {
			System.gc();
		}
	}

	// Mode 0 starts the pending sound, mode 1 stops all players
	public final void run() {
		switch (mode) {
			case 0:
				playSound();
				break;
			case 1:
				releasePlayers();
				break;
		}

		try {
			// Keeping thread non-null for this second is what blocks new plays and defers stops.
			Thread.sleep(1000);
		} catch (Exception ex) {
		}

		// A stop asked for while this thread ran
		if (stopPending) {
			stopPending = false;
			releasePlayers();
		}

		thread = null;
	}
}
