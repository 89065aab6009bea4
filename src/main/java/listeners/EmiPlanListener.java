/*
 * Called with the EMI plan the user picked and its position in the list.
 */
package listeners;

import datamodels.EmiPlansModel;

public interface EmiPlanListener {
    void selectPlan(EmiPlansModel model, int position);
}
