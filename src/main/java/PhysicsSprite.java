import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PhysicsSprite extends Sprite {

    // Is the sprite enabled?
    private boolean active;

    // The sprite's weight
    private int weight;

    private int velocityX;

    private int velocityY;

    // Sub-pixel movement left over from the last update, in fixed point
    private int remainderX;
    private int remainderY;

    // Acceleration in fixed point
    private int accelerationX;
    private int accelerationY;

    // Describes how fast how the sprite falls
    private int gravity;

    // The maximum speed on the Y axis; 0 means no limit
    private int speedLimit;

    public PhysicsSprite(Image image, int width, int height) {
        super(image, width, height);
        // Centring the reference pixel makes transforms and reference-pixel positioning pivot on
        // the sprite's middle.
        defineReferencePixel(width / 2, height / 2);

        // Components are updated only if active is true
        active = true;
        // weight is never changed in this class, so the divisions in update never divide by zero.
        weight = 1;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    // Sets the gravity property. This value is directly related to the sprite speed when it falls.
    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public final void addGravity(int gravity) {
        this.gravity = this.gravity + gravity;
    }

    public final void setVelocityX(int velocityX) {
        this.velocityX = velocityX;
    }

    public final int getVelocityX() {
        return this.velocityX;
    }

    public final void setVelocityY(int velocityY) {
        this.velocityY = velocityY;
    }

    public final int getVelocityY() {
        return this.velocityY;
    }

    // Sets the maximum speed on the Y axis; the argument is ignored and a fixed limit is used.
    public final void setSpeedLimit(int speedLimit) {
        // Before any call speedLimit stays 0, so update never clamps velocityY. After any call the
        // limit is always 175.
        this.speedLimit = 175;
    }

    public final void update(int delta) {

        // Physics are not processed if the component is not enabled
        if (!active) {
            return;
        }

        accelerationX = NemoCanvas.fixedDivide(NemoCanvas.toFixed(0),
                NemoCanvas.toFixed(weight));
        accelerationY = NemoCanvas.fixedDivide(NemoCanvas.toFixed(gravity),
                NemoCanvas.toFixed(weight));

        velocityX = velocityX +
        		NemoCanvas.fromFixed(NemoCanvas.fixedMultiply(accelerationX, delta));
        // Velocity is a plain int, so any fractional velocity gained in one update is dropped.
        velocityY = velocityY +
        		NemoCanvas.fromFixed(NemoCanvas.fixedMultiply(accelerationY, delta));

        // The clamp runs before the position step, so this frame already moves at the limited
        // speed.
        if (speedLimit != 0) {
            if (velocityY > speedLimit) {
                velocityY = speedLimit;
            } else if (velocityY < -speedLimit) {
                velocityY = -speedLimit;
            }
        }

        // Only whole pixels are moved. The fractional part is carried to the next update so slow
        // speeds still add up to movement.
        remainderX = NemoCanvas.fixedMultiply(NemoCanvas.toFixed(velocityX), delta) + remainderX;
        remainderY = NemoCanvas.fixedMultiply(NemoCanvas.toFixed(velocityY), delta) + remainderY;

        int dx = NemoCanvas.fromFixed(remainderX);
        int dy = NemoCanvas.fromFixed(remainderY);

        remainderX = remainderX - NemoCanvas.toFixed(dx);
        remainderY = remainderY - NemoCanvas.toFixed(dy);

        move(dx, dy);
    }
}
