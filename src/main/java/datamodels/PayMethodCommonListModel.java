/*
 * A plain holder whose public fields are set once by the constructor; image is an int, unlike the
 * String image names elsewhere.
 */
package datamodels;

/** One way to pay in the options list: its label, its image and the code that picks its screen. */
public class PayMethodCommonListModel {
    public String label;
    public int image;
    public String unique_code;

    public PayMethodCommonListModel(String label, int image, String unique_code) {
        this.label = label;
        this.image = image;
        this.unique_code = unique_code;
    }
}
