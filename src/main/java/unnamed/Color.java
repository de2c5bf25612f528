package unnamed;

/**
 * An RGB colour, each component from 0 to 255.
 */
public final class Color {
	public final int red;
	public final int green;
	public final int blue;

	public Color(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
