/*
 * Bean for one net banking row: name, bank id and code, image path and name, and an int image.
 * toString returns the name, so widgets that display an item's toString show the bank name.
 */
package datamodels;

public class NetBankingChild {
    /**
     * toString returns this field as it is, so a row whose name was never set gives null.
     */
    private String name;
    private String bankId;
    private String bankCode;
    private String image_Path;
    private String imageName;
    private int image;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBankId() { return bankId; }
    public void setBankId(String bankId) { this.bankId = bankId; }
    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }
    public String getImage_Path() { return image_Path; }
    public void setImage_Path(String image_Path) { this.image_Path = image_Path; }
    public String getImageName() { return imageName; }
    public void setImageName(String imageName) { this.imageName = imageName; }
    // A drawable id, for the placeholder row; 0 for a bank.
    public int getImage() { return image; }
    public void setImage(int image) { this.image = image; }

    // The text that the searchable spinner filters on.
    @Override
    public String toString() { return name; }
}
