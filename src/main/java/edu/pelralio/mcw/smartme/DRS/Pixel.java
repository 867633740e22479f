package edu.pelralio.mcw.smartme.DRS;

/**
 * A pixel of a dark frame: its position and colour channels.
 */
public class Pixel {

    public int x, y;
    public int red, green, blue;

    public Pixel(int x, int y, int red, int green, int blue) {
        this.x = x;
        this.y = y;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
