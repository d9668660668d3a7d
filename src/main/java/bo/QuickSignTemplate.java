package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are skipped on read, so saved templates carrying extra keys still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickSignTemplate {
    //Template chứa vị trí ký của người dùng
    public String idQuickTemplate = null;
    public String nameQuickTemplate = null; //tên Template do người dùng đặt
    public int numberPageSign = 1;
    public int locateSign = 3;
    public float widthRectangle = 200;
    public float heightRectangle = 50;
    public float marginTopOfRectangle = 10;
    public float marginBottomOfRectangle = 10;
    public float marginRightOfRectangle = 10;
    public float marginLeftOfRectangle = 10;
    public String credentialId = null;

    //id ConfigDisplaySignTemplate tham chiếu tới template hiển thị ký
    public String idTemplate = null;
}
