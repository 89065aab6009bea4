/*
 * One PSP entry of a UPI option, found in its psp_list.
 */
package datamodels;

public class PWEUPIPspDataModel {
    private String upi_at;

    public String getUpi_at() { return upi_at; }
    public void setUpi_at(String upi_at) { this.upi_at = upi_at; }
}
