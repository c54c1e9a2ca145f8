/*
 * Value object for one activation-history row: six strings set once by the constructor and read
 * back through getters. There is no parsing or checking, so null or empty values pass through
 * unchanged.
 */
package prototype.blastudio.locationdetector.model;

public class SearchHistory {
    private String activationId;
    private String note;
    private String date;
    private String dealer;
    private String name;
    private String total;

    public SearchHistory(String activationId, String note, String date, String dealer, String name, String total) {
        this.activationId = activationId;
        this.note = note;
        this.date = date;
        this.dealer = dealer;
        this.name = name;
        this.total = total;
    }

    public String getNote() {
        return note;
    }

    public String getDate() {
        return date;
    }

    public String getDealer() {
        return dealer;
    }

    public String getName() {
        return name;
    }

    public String getTotal() {
        return total;
    }
}
