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
	public static final char[] fontGlyphs = (" !\"#$%&'()*+,-./0123456789:;<=>?@"
		+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~").toCharArray();
	public static final byte[] fontWidths = new byte[fontGlyphs.length];

	private static int quality;

	private String[] names = new String[10];
	private int[] scores = new int[10];

	public int score;

	static {
		// Every glyph is 7 pixels wide except the space at index 0, which is 4.
		for (int i = 0; i < fontWidths.length; i++) {
			fontWidths[i] = 7;
		}
		fontWidths[0] = 4;
	}

	/**
	 * Loads the settings (record 1) and the high-score table (record 2),
	 * or stores the defaults.
	 */
	public GameStore() {
		if (Storage.exists(STORE)) {
			// Record ids follow the order of the two addRecord calls below, so settings are 1 and
			// the table is 2. Keep that order.
			quality = Storage.getRecord(STORE, 1)[0];
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.getRecord(STORE, 2)));
			try {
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
		}
		Storage.create(STORE);
		// The quality stored here is whatever the static field holds, 0 unless setQuality was
		// called.
		Storage.addRecord(STORE, new byte[] {(byte) quality});
		Storage.addRecord(STORE, tableBytes());
	}

	private byte[] tableBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < names.length; i++) {
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
		} catch (IOException e) {
		}
		return bytes.toByteArray();
	}

	/**
	 * Saves the settings.
	 */
	public static void save() {
		Storage.setRecord(STORE, 1, new byte[] {(byte) quality});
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
	public boolean isHighScore() {
		// The table is sorted from high to low, and the score must beat the tenth entry strictly.
		// A tie with it does not enter.
		return score > scores[scores.length - 1];
	}

	/**
	 * Enters the score, which isHighScore() admits, under the name at its rank
	 * and stores the table.
	 */
	public void addHighScore(String name) {
		int rank = 0;
		// The new score goes below equal scores. For scores 500, 300, 300 and a new 300, rank is
		// 3.
		while (rank < scores.length && scores[rank] >= score) {
			rank++;
		}
		// Shifts entries down from the bottom, so the tenth entry is dropped.
		for (int i = scores.length - 1; i > rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank] = name;
		scores[rank] = score;
		Storage.setRecord(STORE, 2, tableBytes());
	}
}
