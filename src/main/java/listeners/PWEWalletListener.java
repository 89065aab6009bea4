/*
 * Called with the wallet the user picked and its position in the list.
 */
package listeners;

import datamodels.CashCardWalletDataModel;

public interface PWEWalletListener {
    void selectWallet(CashCardWalletDataModel wallet, int position);
}
