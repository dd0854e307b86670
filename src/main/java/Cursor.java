// Cursor: the menu arrow strip of image 17, four frames side by side (0 up, 1 right, 2 down, 3 left).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor extends javax.microedition.lcdui.game.Sprite {
	public Cursor(Image img, int frameWidth, int frameHeight) {
		super(img, frameWidth, frameHeight);
	}

	// Selects the frame, as setFrame does.
	public final void setAnchor(int frame) {
		setFrame(frame);
	}

	// Draws the current frame with its top-left corner at x, y.
	public final void paint(Graphics g, int x, int y) {
		// The sprite keeps this position after the call.
		setPosition(x, y);
		paint(g);
	}

	/**
	 * Same as paint(g, x, y): the sprite is moved to x, y and stays there after drawing, so later
	 * paint(g) calls draw there too.
	 */
	public final void draw(Graphics g, int x, int y) {
		paint(g, x, y);
	}
}
