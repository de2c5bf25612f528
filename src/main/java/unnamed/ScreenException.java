package unnamed;

/**
 * An error raised while a screen handles its input.
 */
public class ScreenException extends AppException {
	public ScreenException(String message) {
		super(message);
	}
}
