/**
 * Made once, at the first load: reads the model of the selected track into GameScreen's tables.
 */
public final class TrackInit {
	public TrackInit() {
		// Engine.trackIndex must be chosen before this is made.
		GameScreen.loadTrackData(Engine.trackIndex);
	}
}
