/*
 * Bank entry holding a name, an id kept as a string, and an image name, all set once by the
 * constructor.
 */
package datamodels;

public class DebitAtmPinBankModel {
    public String bank_name;
    public String bank_id;
    public String bank_image_name;

    public DebitAtmPinBankModel(String bank_name, String bank_id, String bank_image_name) {
        this.bank_name = bank_name;
        this.bank_id = bank_id;
        this.bank_image_name = bank_image_name;
    }
}
