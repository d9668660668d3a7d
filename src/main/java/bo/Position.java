/*
 * Three public values set by the constructor; nothing checks that the page exists or that the
 * point lies on it.
 */
package bo;

/**
 * A suggested signature point: 1-based page, x and y in PDF user space.
 */
public class Position {
    public int numberPageSign;
    public float x;
    public float y;

    public Position(int numberPageSign, float x, float y) {
        this.numberPageSign = numberPageSign;
        this.x = x;
        this.y = y;
    }
}
