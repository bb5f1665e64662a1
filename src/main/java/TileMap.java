import java.io.IOException;
import java.io.InputStream;

/**
 * A level map read from a text resource of decimal integers separated by white space: cols and
 * rows, then the tile layer and the object layer, each row by row. Both layers are indexed
 * [column][row]. Tile 0 is empty, a positive tile is drawn and passable, a negative one is solid.
 */
public final class TileMap
{
    public int cols;
    public int rows;
    public int mapX;
    public int mapY;
    public int[][] tiles;
    public int[][] objects;
    
    public TileMap(final String name) {
        try {
            final InputStream in = this.getClass().getResourceAsStream("/" + name);
            this.cols = readInt(in);
            this.rows = readInt(in);
            this.tiles = this.readLayer(in);
            this.objects = this.readLayer(in);
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private int[][] readLayer(final InputStream in) throws IOException {
        final int[][] layer = new int[this.cols][this.rows];
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                layer[col][row] = readInt(in);
            }
        }
        return layer;
    }
    
    private static int readInt(final InputStream in) throws IOException {
        int c = in.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = in.read();
        }
        boolean negative = false;
        if (c == '-') {
            negative = true;
            c = in.read();
        }
        if (c < '0' || c > '9') {
            throw new IOException("map: number expected");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            c = in.read();
        }
        return negative ? -value : value;
    }
}
