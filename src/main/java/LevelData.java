import java.io.InputStream;

/**
 * The game's tables, read from the plain data resource /levels.txt: a number list in which '#'
 * starts a comment line. In order: the track count and one row of 16 columns a track, the car
 * count and one row of 9 columns a car, a name id a track, and six weapon steps a track for its
 * boss.
 */
public final class LevelData {
	private static final int TRACK_COLUMNS = 16;
	private static final int CAR_COLUMNS = 9;

	/**
	 * Set only once load has read every table; loadTrack relies on the counts and on heroMarks
	 * that load leaves.
	 */
	public static boolean ready;
	public static int trackCount;
	public static int carCount;
	public static int[][] tracks;
	public static int[][] cars;
	public static int[] trackNameIds;
	public static int[][] heroMarks;

	/**
	 * Reads the tables every track shares; does nothing while ready is still set.
	 */
	public static void load() {
		if (ready) {
			return;
		}

		// Entries the file does not supply read as 0.
		int[] numbers = readNumbers();
		int cursor = 0;
		trackCount = numbers[cursor++];
		tracks = new int[trackCount][TRACK_COLUMNS];

		for (int track = 0; track < trackCount; ++track) {
			for (int column = 0; column < TRACK_COLUMNS; ++column) {
				tracks[track][column] = numbers[cursor++];
			}
		}

		carCount = numbers[cursor++];
		cars = new int[carCount][CAR_COLUMNS];

		for (int car = 0; car < carCount; ++car) {
			for (int column = 0; column < CAR_COLUMNS; ++column) {
				cars[car][column] = numbers[cursor++];
			}
		}

		trackNameIds = new int[trackCount];

		for (int track = 0; track < trackCount; ++track) {
			trackNameIds[track] = numbers[cursor++];
		}

		// Rows stay 0 until loadTrack fills the track's own row.
		heroMarks = new int[trackCount][6];
		ready = true;
	}

	/**
	 * Reads the rows that belong to one track only: its boss's six weapon steps.
	 */
	public static void loadTrack(int track) {
		int[] numbers = readNumbers();
		// Skips the track count, the track rows, the car count, the car rows and the name ids,
		// then six steps for each earlier track. With 3 tracks and 4 cars: 1 + 48 + 1 + 36 + 3 =
		// 89, so track 2 starts at 101.
		int cursor = 1 + trackCount * TRACK_COLUMNS + 1 + carCount * CAR_COLUMNS + trackCount + track * 6;

		for (int step = 0; step < 6; ++step) {
			heroMarks[track][step] = numbers[cursor + step];
		}
	}

	private static int[] readNumbers() {
		// Starts at 256 and doubles when full; the array is returned as is, so slots past the last
		// number read as 0.
		int[] numbers = new int[256];
		int count = 0;

		try {
			InputStream stream = LevelData.class.getResourceAsStream("/levels.txt");
			boolean comment = false;
			boolean inNumber = false;
			boolean negative = false;
			int value = 0;
			int next;

			do {
				// The end of the stream (-1) takes the separator branch, so a number at the very
				// end of the file still counts.
				next = stream.read();
				if (comment) {
					comment = next != '\n';
				} else if (next >= '0' && next <= '9') {
					value = value * 10 + next - '0';
					inNumber = true;
				} else if (next == '-') {
					// A '-' anywhere before the next separator makes the whole number negative.
					negative = true;
				} else {
					if (inNumber) {
						if (count == numbers.length) {
							int[] grown = new int[count * 2];
							System.arraycopy(numbers, 0, grown, 0, count);
							numbers = grown;
						}

						numbers[count++] = negative ? -value : value;
					}

					// A '#' also ends the number before it; the comment then runs to the next
					// newline.
					comment = next == '#';
					inNumber = false;
					negative = false;
					value = 0;
				}
			} while (next != -1);

			stream.close();
		} catch (Exception e) {
			// On a read error the numbers read so far are kept; a resource that cannot be found
			// gives an all-zero array.
			e.printStackTrace();
		}

		return numbers;
	}
}
