import javax.microedition.lcdui.Graphics;

/**
 * Scenery beside the road: frame sprite of image set 15, lane pixels from the road's left edge
 * at full size (negative is further left), drawn at param percent of its size at the nearest row.
 */
public final class SceneryObject extends Entity {
	private final int sprite;
	private final int param;

	public SceneryObject(int type, int sprite, int seg, int param, int lane) {
		this.type = type;
		this.sprite = sprite;
		this.param = param;
		segment = seg;
		lateral = lane;
	}

	/**
	 * Rows count from the far end of the view, so a higher row is nearer and drawn larger.
	 */
	public final void draw(Graphics graphics, int roadLeftX, int rowY, int row) {
		// The nearest row is 12: param 100 at row 12 gives 100 percent, at row 6 50 percent.
		int scale = param * row / 12;
		// The lane offset shrinks with the sprite, so scenery keeps its place beside the road.
		Engine.imageSets[15][sprite].draw(graphics, roadLeftX + lateral * scale / 100, rowY, scale);
	}
}
