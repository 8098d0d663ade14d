/*
 * One box in the public status view, with receiver and sender names and phone numbers; with no
 * constructor, every field starts null.
 */
package th.co.melvidor.TwBoxManager.Models;

public class PublicAllBoxIdModels {

    public String boxID;
    public String statusBox;
    public String NameReceive;
    public String TelReceive;
    public String UserDeliveryID;
    public String UserReceiveID;
    public String NameDelivery;
    public String TelDelivery;
    public String createdDate;
    public String sentby;
    public String transnumDelivery;

}
