/*
 * Immutable description of a card type: three strings set by the constructor and exposed only
 * through getters.
 */
package datamodels;

/** A card type: the pattern that the typed digits match, and the path of its image. */
public class CardValidationModel {
    private String card_type;
    /**
     * Stored as the raw pattern text; nothing here compiles or checks it.
     */
    private String card_reg_exp;
    private String card_type_image;

    public CardValidationModel(String card_type, String card_reg_exp, String card_type_image) {
        this.card_type = card_type;
        this.card_reg_exp = card_reg_exp;
        this.card_type_image = card_type_image;
    }

    public String getCard_type() { return card_type; }
    public String getCard_reg_exp() { return card_reg_exp; }
    public String getCard_type_image() { return card_type_image; }
}
