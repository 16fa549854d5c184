/**
 * Constants shared by the race screen, the maths and the engine: the view's layout on the
 * 176x220 full-screen canvas, the colours of each track and the ids of its resources.
 */
public interface GameConstants {
	// The view lies between a 16 pixel bar at the top and one at the bottom.
	int centerX = 88;
	// Points at any depth with the camera's height project onto this row.
	int horizonLine = 148;
	/**
	 * 188 rows of view: from row 16 down to row 204, the 220 rows of the screen less its two 16
	 * pixel bars.
	 */
	int viewHeight = 188;
	/**
	 * First row of the bottom bar: 220 - 16.
	 */
	int viewBottom = 204;

	// Pairs of colours: a car's body colour, then the colour a rival's copy of it is given.
	int[] palette = { 0x2050D0, 0xD02828, 0xE0E0E0, 0x303030, 0xF0A000, 0x20A040 };

	// One entry per track.
	int[] skyColors = { 0x78B4F0, 0x5A6E82, 0xA0C8F0 };
	/**
	 * Indexed by track number like skyColors, so a new track needs an entry in every one of these
	 * tables.
	 */
	int[] roadColors = { 0x606060, 0x484850, 0x6E6458 };
	int[] hudColors = { 0x203040, 0x202428, 0x302418 };
	int[] horizonImageIds = { 33554900, 33554901, 33554902 };
	int[] trackFiles = { 621347100, 621347101, 621347102 };
	int[] bossNameIds = { 570360306, 570360307, 570360308 };
	int[] bossHintIds = { 570360309, 570360310, 570360311 };
	int[] winHintIds = { 570360312, 570360313, 570360314 };
	int[] unlockTextIds = { 570360315, 570360316, 570360317 };

	// Health bar colour by the car's health level: high, middle, low.
	int[] healthColors = { 0x30C030, 0xE0C020, 0xE03020 };

	// Race music; a zero entry falls back to the default tune.
	int[] musicIds = { 184549746, 0, 184549747, 184549748 };

	// Names of race modes 0 to 2.
	int[] optionNameIds = { 570360300, 570360301, 570360302 };
}
