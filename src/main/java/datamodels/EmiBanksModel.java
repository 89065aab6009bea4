/*
 * Bean for a bank and its plans: five string fields plus a list of EmiPlansModel, each with a
 * plain getter and setter and no constructor logic or checks.
 */
package datamodels;

import java.util.ArrayList;

public class EmiBanksModel {
    private String id;
    private String bank_code;
    private String bank_logo;
    private String bank_display_name;
    private String bank_image_name;
    /**
     * Null until setEmi_list is called; the setter keeps the caller's list object itself, so later
     * changes to that list show through getEmi_list.
     */
    private ArrayList<EmiPlansModel> emi_list;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBank_code() { return bank_code; }
    public void setBank_code(String bank_code) { this.bank_code = bank_code; }
    public String getBank_logo() { return bank_logo; }
    public void setBank_logo(String bank_logo) { this.bank_logo = bank_logo; }
    public String getBank_display_name() { return bank_display_name; }
    public void setBank_display_name(String bank_display_name) { this.bank_display_name = bank_display_name; }
    public String getBank_image_name() { return bank_image_name; }
    public void setBank_image_name(String bank_image_name) { this.bank_image_name = bank_image_name; }
    public ArrayList<EmiPlansModel> getEmi_list() { return emi_list; }
    public void setEmi_list(ArrayList<EmiPlansModel> emi_list) { this.emi_list = emi_list; }
}
