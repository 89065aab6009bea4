/*
 * Built by PWEWalletActivity from one list entry: id from bank_id, image name as the last path
 * segment, image URL as the full image value.
 */
package datamodels;

/** A wallet of the stored bank list (category "Cash Card"). */
public class CashCardWalletDataModel {
    public int cash_card_id;
    public String bank_name;
    public String cash_card_img_name;
    public String cash_card_img_url;
    /**
     * The constructor leaves this unset, so it is false until other code sets it.
     */
    public boolean isBankSelected;

    public CashCardWalletDataModel(int cash_card_id, String bank_name, String cash_card_img_name, String cash_card_img_url) {
        this.cash_card_id = cash_card_id;
        this.bank_name = bank_name;
        this.cash_card_img_name = cash_card_img_name;
        this.cash_card_img_url = cash_card_img_url;
    }
}
