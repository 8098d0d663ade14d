/*
 * Instance delivery log entry with the same fields as LogDeliveryModel; the fields stay null until
 * set.
 */
package th.co.melvidor.TwBoxManager.Models;

public class LogDeliveryModels {

    public String deliveryID;
    public String lockerCode;
    public String boxID;
    public String accessID;
    public String userID;
    public String userType;
    public String openDate;
    public String customerUserId;
    public String status;
    public String createdDate;
    public String createdBy;

    public LogDeliveryModels() {

    }
}
