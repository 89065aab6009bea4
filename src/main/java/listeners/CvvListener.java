/*
 * Both callbacks get the card together with its position in the saved-card list.
 */
package listeners;

import datamodels.CardDataModel;

/** Told when a saved card row is tapped, or its delete control. */
public interface CvvListener {
    void selectCard(CardDataModel data, int position);

    void deleteCard(CardDataModel data, int position);
}
