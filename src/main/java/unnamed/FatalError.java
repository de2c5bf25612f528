package unnamed;

/**
 * An error that the client can't recover from, such as a menu that can't be built.
 */
public final class FatalError extends Exception {
	/**
	 * Constructor.
	 * @param message What went wrong.
	 */
	public FatalError(String message) {
		super(message);
	}
}
