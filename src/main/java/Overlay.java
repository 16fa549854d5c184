/**
 * One sprite that is drawn after the nearest row of the road, over everything else in the view;
 * an entity that is not drawn in the rows hands itself over here each frame it should show.
 */
public final class Overlay {
	/**
	 * Only one overlay a frame: a second entity that sets it replaces the first.
	 */
	public static boolean pending;
	public static Entity source;
	public static int x;
	public static int y;
	public static int scale;
}
