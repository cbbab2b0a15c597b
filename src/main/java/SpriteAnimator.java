import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimator {

	private Sprite sprite;

	private int[] frames;

	// 0 = play once, 1 = loop, 2 = ping-pong
	private int mode;

	// Time interval between changing frame in the abstract time scale
	private int frameInterval;

	// Value of the last frame update in the abstract time scale
	private int lastAdvance;

	// Value of the current time in the abstract time scale
	private int elapsed;

	// Number of frame changes per unit of the abstract time scale
	private int speed;

	private boolean reversing;
	private boolean playing;

	public SpriteAnimator(Sprite sprite, int frames[], int mode, int speed) {
		this.sprite = sprite;
		this.frames = frames;
		this.mode = mode;

		if (speed <= 0) {
			speed = 1;
		}
		this.speed = speed;
		frameInterval = NemoCanvas.fixedDivide(NemoCanvas.toFixed(1), NemoCanvas.toFixed(this.speed));

		elapsed = 0;
		lastAdvance = 0;
	}

	public final void stop() {
		if (playing) {
			reversing = false;
			elapsed = 0;
			lastAdvance = 0;
			playing = false;
		}
	}

	public final void play() {
		if (!playing) {
			sprite.setFrameSequence(frames);
			playing = true;
		}
	}

	public final void setSpeed(int speed) {
		if (speed <= 0) {
			speed = 1;
		}
		this.speed = speed;
		frameInterval = NemoCanvas.fixedDivide(NemoCanvas.toFixed(1), NemoCanvas.toFixed(this.speed));
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final void update(int delta) {

		if (playing) {
			elapsed += delta;

			if ((elapsed - lastAdvance) >= frameInterval) {
				lastAdvance = elapsed;

				switch (mode) {

				case 0:
					if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1) {
						stop();
						return;
					}
					sprite.nextFrame();
					break;

				case 1:
					if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1) {
						sprite.setFrame(0);
						return;
					}
					sprite.nextFrame();
					break;

				case 2:
					if ((!reversing) && (sprite.getFrame() == sprite.getFrameSequenceLength() - 1)) {
						reversing = true;
					} else if ((reversing) && (sprite.getFrame() == 0)) {
						reversing = false;
					}

					if (!reversing) {
						sprite.nextFrame();
					} else {
						sprite.prevFrame();
					}
					break;
				}
			}
		}
	}
}
