/*
 * Static fields holding one delivery log entry shared by the whole app, each starting as empty
 * text.
 */
package th.co.melvidor.TwBoxManager.Models;

public class LogDeliveryModel {

    public static String deliveryID = "";
    public static String lockerCode = "";
    public static String boxID = "";
    public static String accessID = "";
    public static String userID = "";
    public static String userType = "";
    public static String openDate = "";
    public static String customerUserId = "";
    public static String status = "";
    public static String createdDate = "";
    public static String createdBy = "";


}
