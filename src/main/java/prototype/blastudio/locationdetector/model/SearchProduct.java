/*
 * Value object for one product returned by a search: seven strings set once by the constructor and
 * read through getters. Quantity and price stay as text here, so any code that sums prices or
 * checks stock must parse them itself, and nothing here rejects null or empty values.
 */
package prototype.blastudio.locationdetector.model;

public class SearchProduct {
    private String quantity;
    private String itemId;
    private String sku;
    private String imei1;
    private String imei2;
    private String price;
    private String fullname;

    public SearchProduct(String quantity, String itemId, String sku, String imei1, String imei2, String price, String fullname) {
        this.quantity = quantity;
        this.itemId = itemId;
        this.sku = sku;
        this.imei1 = imei1;
        this.imei2 = imei2;
        this.price = price;
        this.fullname = fullname;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public String getSku() {
        return sku;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public String getPrice() {
        return price;
    }

    public String getFullname() {
        return fullname;
    }
}
