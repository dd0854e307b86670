// Sprite: a position that slides from a start to a target over time; GameScreen draws at x, y (it never draws itself).
public class Sprite {
	// state: 0 waiting to come in, 1 coming in, 2 at target, 3 waiting to leave, 4 moving out, 5 left, 6 gone (set by GameScreen)
	public int x, y, startX, startY, targetX, targetY, anchor, state;
	public boolean arrived; // the current movement has finished
	private int fromX, fromY, toX, toY, duration, delay;
	private long time;

	public Sprite(int startX, int startY, int targetX, int targetY, int durationMs, int delayMs, int anchor) {
		x = fromX = this.startX = startX;
		y = fromY = this.startY = startY;
		toX = this.targetX = targetX;
		toY = this.targetY = targetY;
		duration = durationMs;
		delay = delayMs;
		this.anchor = anchor;
	}

	// Each frame: waits out the delay, then moves; a duration of 0 arrives at once. States 2, 5 and 6 rest.
	public final void update(long dt) {
		// State 2 rests until startSlide or startMove sets state 3.
		if (state == 2 || state >= 5) return;
		time += dt;
		if (state == 0 || state == 3) {
			if (time < delay) return;
			// Time past the delay counts toward the move: with a delay of 100 and dt 150, the move
			// starts 50 ms in.
			time -= delay;
			state++;
		}
		if (time >= duration) {
			x = toX;
			y = toY;
			// Arrival takes 1 to 2 and 4 to 5; a duration of 0 arrives in the same frame the delay
			// ends.
			state++;
			arrived = true;
		} else {
			// time is a long, so the product is computed in long: 0 to 100 over 400 ms gives 25 at
			// 100 ms.
			x = fromX + (int) ((toX - fromX) * time / duration);
			y = fromY + (int) ((toY - fromY) * time / duration);
		}
	}

	// Jumps to the target at once (state 2).
	public final void update() {
		x = targetX;
		y = targetY;
		state = 2;
		arrived = true;
	}

	// Slides from where it is back to the start after delayMs (states 3, 4, then 5).
	public final void startMove(int durationMs, int delayMs) {
		startSlide(durationMs, delayMs, startX, startY);
	}

	// Slides from where it is to (toX, toY) after delayMs (states 3, 4, then 5).
	public final void startSlide(int durationMs, int delayMs, int toX, int toY) {
		fromX = x;
		fromY = y;
		this.toX = toX;
		this.toY = toY;
		duration = durationMs;
		delay = delayMs;
		time = 0;
		state = 3;
		arrived = false;
	}
}
