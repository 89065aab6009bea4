/*
 * Called with the UPI option the user picked and its position in the list.
 */
package listeners;

import datamodels.PWEUPIOptionsDataModel;

public interface PWEUpiOptionListener {
    void selectUPIOption(PWEUPIOptionsDataModel option, int position);
}
