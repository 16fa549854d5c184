/**
 * Build switch for the debug keys (1: force a win, 3: force the finish, #: god mode) and the
 * version text; off in the shipped build.
 */
public final class DebugConfig {
	/**
	 * Not final, so reads of it are not folded in as a constant when compiled.
	 */
	public static boolean enabled = false;
}
