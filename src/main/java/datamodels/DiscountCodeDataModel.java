/*
 * Plain holder of four strings, all set by the constructor and left as public fields;
 * discount_type and description are stored as given.
 */
package datamodels;

/** A discount code that the merchant offers, with the mode it applies to ("netbankingview", ...). */
public class DiscountCodeDataModel {
    public String discount_code;
    public String discount_type;
    public String description;
    public String mode;

    public DiscountCodeDataModel(String discount_code, String discount_type, String description, String mode) {
        this.discount_code = discount_code;
        this.discount_type = discount_type;
        this.description = description;
        this.mode = mode;
    }
}
