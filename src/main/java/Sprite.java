/**
 * One slot of the sprite pool: the player (type 18), an enemy (type 17) or free (type 0).
 */
public final class Sprite
{
    public int type;
    public int x;
    public int y;
    public int width;
    public int height;
    public int dir;
    public int state;
    public int life;
    public int velX;
    public int velY;
    public int timer;
    public int targetX;
    public int targetY;
}
