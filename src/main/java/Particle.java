/**
 * Pooled particles of two kinds. In state 1 a particle owns several points whose velocities shrink
 * one step toward zero per update, and changed ends true only once every point has stopped. In
 * state 0 it is a single point moved by velocityX and velocityY each update. initPool must run
 * before acquire; it fills ten state 1 entries and eighteen state 0 entries. acquire hands out
 * only free state 0 entries and creates an unpooled one when none is left.
 */
public final class Particle
{
    private static Particle[] pool;
    public boolean free;
    private int x;
    private int y;
    private int state;
    public boolean changed;
    public boolean visible;
    public int velocityX;
    public int velocityY;
    private short[][] positions;
    private byte[][] velocities;
    
    public Particle() {
        this.free = true;
        this.state = 0;
    }
    
    public static void initPool() {
        for (int i = 0; i < 28; ++i) {
            if (i < 10) {
                Particle.pool[i] = new Particle(0, 0, 3, 0, 1);
            }
            else {
                Particle.pool[i] = new Particle();
            }
        }
    }
    
    /**
     * Searches in pool order and does not clear free, so the same entry comes back until a caller
     * marks it taken.
     */
    public static Particle acquire(final int n) {
        for (int i = 0; i < 28; ++i) {
            if (Particle.pool[i].free && Particle.pool[i].state == 0) {
                return Particle.pool[i];
            }
        }
        return new Particle();
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void update() {
        if (this.state == 1) {
            this.changed = true;
            for (int i = 0; i < this.positions.length; ++i) {
                if (this.velocities[i][0] > 0) {
                    --this.velocities[i][0];
                }
                else if (this.velocities[i][0] < 0) {
                    ++this.velocities[i][0];
                }
                if (this.velocities[i][1] > 0) {
                    --this.velocities[i][1];
                }
                else if (this.velocities[i][1] < 0) {
                    ++this.velocities[i][1];
                }
                // A point decayed to zero on both axes stays put; any point that still moves marks
                // the particle as not changed for this update.
                if (this.velocities[i][0] != 0 || this.velocities[i][1] != 0) {
                    // Moves by 1.5 times the decayed velocity, truncated toward zero: a velocity
                    // of 4 becomes 3 and moves the point 4.
                    this.positions[i][0] += this.velocities[i][0] * 3 / 2;
                    this.positions[i][1] += this.velocities[i][1] * 3 / 2;
                    this.changed = false;
                }
            }
        }
        else {
            this.changed = true;
            this.x += this.velocityX;
            this.y += this.velocityY;
        }
    }
    
    /**
     * Direction 0 gives horizontal speeds -3..-8, 1 gives 3..8, 2 gives -8..8 and any other gives
     * 0; vertical speed is 0..-5. spread must be at least 1, since randomInt divides by it.
     */
    public Particle(final int x, final int y, final int count, final int direction, final int spread) {
        this.free = true;
        this.state = 1;
        this.positions = new short[count][2];
        this.velocities = new byte[count][2];
        for (int i = 0; i < count; ++i) {
            if (direction == 0) {
                this.velocities[i][0] = (byte)(-3 - GameMath.randomInt(6));
            }
            else if (direction == 1) {
                this.velocities[i][0] = (byte)(3 + GameMath.randomInt(6));
            }
            else if (direction == 2) {
                this.velocities[i][0] = (byte)GameMath.randomSigned(9);
            }
            this.velocities[i][1] = (byte)(-GameMath.randomInt(6));
            this.positions[i][0] = (short)(x + this.velocities[i][0]);
            // Each point starts offset by its first velocity plus a vertical jitter from -2 -
            // spread to 1.
            this.positions[i][1] = (short)(y + this.velocities[i][1] + (GameMath.randomSigned(3) - 1 - GameMath.randomInt(spread)));
        }
    }
    
    static {
        Particle.pool = new Particle[28];
    }
}
