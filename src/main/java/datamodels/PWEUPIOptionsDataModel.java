/*
 * A UPI option as the options list gets it: its image, key, lable and whether to show that label,
 * plus the PSP entries in psp_list. PWEUpiOptionListener hands a picked one back to its screen.
 */
package datamodels;

import java.util.ArrayList;

public class PWEUPIOptionsDataModel {
    private String image;
    private String key;
    private String lable;
    private boolean show_label;
    /**
     * Null until setPsp_list is called, since nothing here creates the list.
     */
    private ArrayList<PWEUPIPspDataModel> psp_list;

    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getLable() { return lable; }
    public void setLable(String lable) { this.lable = lable; }
    public boolean isShow_label() { return show_label; }
    public void setShow_label(boolean show_label) { this.show_label = show_label; }
    public ArrayList<PWEUPIPspDataModel> getPsp_list() { return psp_list; }
    public void setPsp_list(ArrayList<PWEUPIPspDataModel> psp_list) { this.psp_list = psp_list; }
}
