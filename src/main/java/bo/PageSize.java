/*
 * Width and height of one page, set once by the constructor.
 */
package bo;

public class PageSize {
    public float width;
    public float height;

    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
