/*
 * Called with the picked cancellation reason, whether it is the free-text "Other" entry, and its
 * index.
 */
package listeners;

import datamodels.CancellationReasonModel;

public interface CancelReasonListener {
    void selectReason(CancellationReasonModel cr_model, boolean is_other, int index);
}
