/*
 * One cancellation reason, fixed at construction, with a chosen flag that starts false and changes
 * only through its setter.
 */
package datamodels;

public class CancellationReasonModel {
    private String reason;
    private boolean selected_flag;

    public CancellationReasonModel(String reason) {
        this.reason = reason;
    }

    public String getReason() { return reason; }

    public boolean isSelected_flag() { return selected_flag; }

    public void setSelected_flag(boolean selected_flag) { this.selected_flag = selected_flag; }
}
