/*
 * Field-only coupon record with no constructor; being Serializable, a coupon can travel as an
 * Intent or Bundle extra.
 */
package datamodels;

import java.io.Serializable;

/** A coupon the merchant offers with the transaction; coupon_selectedFlag is 1 when it is chosen. */
public class CouponDataModel implements Serializable {
    public String coupon_id;
    public String coupon_brand;
    public String coupon_offer_title;
    public String coupon_content;
    public String coupon_tnc;
    public String coupon_image_name;
    public String coupon_image_location;
    public float coupon_price;
    public int coupon_selectedFlag;
}
