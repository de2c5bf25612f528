package unnamed;

/**
 * An error raised by the screens of the Bluetooth client.
 */
public class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
