/*
 * Mutable bean describing where a signature goes: an id, a page number, a position string, the
 * rectangle's width and height, four margins and a locateSign code. Each field is read and written
 * through a plain getter and setter.
 */
package bo;

public class SignatureLocation {
    private String id;
    /**
     * Shares its name with QuickSignTemplate's numberPageSign, but every numeric field here starts
     * at 0 rather than that class's defaults (page 1, locateSign 3, 200 by 50, margins of 10). An
     * instance therefore needs each value set before use.
     */
    private int numberPageSign;	
    /**
     * Held as free text; nothing in this class converts it to or from locateSign.
     */
    private String positionRectangle;
    private float width;
    private float height;
    private float marginTopOfRectangle;
    private float marginBottomOfRectangle;
    private float marginRightOfRectangle;
    private float marginLeftOfRectangle;
    private int locateSign;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public int getNumberPageSign() {
        return numberPageSign;
    }
    public void setNumberPageSign(int numberPageSign) {
        this.numberPageSign = numberPageSign;
    }
    public String getPositionRectangle() {
        return positionRectangle;
    }
    public void setPositionRectangle(String positionRectangle) {
        this.positionRectangle = positionRectangle;
    }
    public float getWidth() {
        return width;
    }
    public void setWidth(float width) {
        this.width = width;
    }
    public float getHeight() {
        return height;
    }
    public void setHeight(float height) {
        this.height = height;
    }
    public float getMarginTopOfRectangle() {
        return marginTopOfRectangle;
    }
    public void setMarginTopOfRectangle(float marginTopOfRectangle) {
        this.marginTopOfRectangle = marginTopOfRectangle;
    }
    public float getMarginBottomOfRectangle() {
        return marginBottomOfRectangle;
    }
    public void setMarginBottomOfRectangle(float marginBottomOfRectangle) {
        this.marginBottomOfRectangle = marginBottomOfRectangle;
    }
    public float getMarginRightOfRectangle() {
        return marginRightOfRectangle;
    }
    public void setMarginRightOfRectangle(float marginRightOfRectangle) {
        this.marginRightOfRectangle = marginRightOfRectangle;
    }
    public float getMarginLeftOfRectangle() {
        return marginLeftOfRectangle;
    }
    public void setMarginLeftOfRectangle(float marginLeftOfRectangle) {
        this.marginLeftOfRectangle = marginLeftOfRectangle;
    }
    public int getLocateSign() {
        return locateSign;
    }
    public void setLocateSign(int locateSign) {
        this.locateSign = locateSign;
    }
}
