/*
 * Plain holder for a saved card, filled once by the constructor; its public fields can still be
 * changed by any caller.
 */
package datamodels;

/** A saved card: its id at the gateway, its masked number and its type. */
public class CardDataModel {
    public int card_id;
    public String card_str;
    public String card_type;

    public CardDataModel(int card_id, String card_str, String card_type) {
        this.card_id = card_id;
        this.card_str = card_str;
        this.card_type = card_type;
    }
}
