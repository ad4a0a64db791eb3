import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The score of the game in play, the high-score table and the settings.
 * The table and the settings are kept in the record store.
 */
public final class GameStore {

	private static final String STORE = "GameStore";

	// Menu font: the glyphs of image 8, side by side, and their widths
	public static final char[] fontMetrics = (" !\"#$%&'()*+,-./0123456789:;<=>?@"
		+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~").toCharArray();
	public static final byte[] fontBitmap = new byte[fontMetrics.length];

	private static String[] names = new String[10];
	private static int[] scores = new int[10];
	private static int quality;

	public int score;

	static {
		for (int i = 0; i < fontBitmap.length; i++) {
			fontBitmap[i] = 7;
		}
		fontBitmap[0] = 4;
	}

	/**
	 * Loads the high-score table and the settings, or stores the defaults.
	 */
	public GameStore() {
		if (Storage.exists(STORE)) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.getRecord(STORE, 1)));
			try {
				quality = in.readByte();
				for (int i = 0; i < names.length; i++) {
					names[i] = in.readUTF();
					scores[i] = in.readInt();
				}
			} catch (IOException e) {
			}
			return;
		}

		for (int i = 0; i < names.length; i++) {
			names[i] = "-----";
			scores[i] = 0;
		}
		Storage.create(STORE);
		Storage.addRecord(STORE, toBytes());
	}

	private static byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(quality);
			for (int i = 0; i < names.length; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	public static void save() {
		Storage.setRecord(STORE, 1, toBytes());
	}

	public static void setQuality(int value) {
		quality = value;
	}

	public String[] getHighScoreNames() {
		return names;
	}

	public int[] getHighScores() {
		return scores;
	}

	/**
	 * @return whether the score enters the high-score table
	 */
	public boolean isEnabled() {
		return score > scores[scores.length - 1];
	}

	/**
	 * Enters the score under the name at its rank and saves the table.
	 */
	public void addHighScore(String name) {
		int rank = 0;
		while (rank < scores.length && scores[rank] >= score) {
			rank++;
		}
		if (rank == scores.length) {
			return;
		}
		for (int i = scores.length - 1; i > rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank] = name;
		scores[rank] = score;
		save();
	}
}
