/*
 * Starts the stand-in web and game servers (not this product's servers) once per JVM, for the
 * tests and for the start command.
 */
package standin;

public final class StandIns {
	private StandIns() {
	}

	public static void start() {
		WebStandIn.start();
		GameStandIn.start();
	}
}
