/*
 * Static fields holding one sender's account and profile shared by the whole app, all as text
 * starting empty.
 */
package th.co.melvidor.TwBoxManager.Models;

public class SenderModel {

    public static String id = "";
    public static String username = "";
    public static String password = "";
    public static String email = "";
    public static String telephone = "";
    public static String firstName = "";
    public static String lastName = "";
    public static String citizenId = "";
    public static String passportId = "";
    public static String passportIssuePlace = "";
    public static String countryId = "";
    public static String uniqueId = "";
    public static String age = "";
    public static String birthday = "";
    public static String sex = "";
    public static String remoteNotificationId = "";
    public static String image = "";
    public static String createDate = "";
    public static String updateDate = "";
    public static String statusId = "";
    public static String languageId = "";
    public static String googleToken = "";
    public static String lineToken = "";
    public static String facebookToken = "";
    public static String point = "";
    public static String coinAmount = "";
    /**
     * UserName, authorize and statusPublic exist only here and not in SenderModels, and UserName
     * is a separate field from username.
     */
    public static String UserName = "";
    public static String authorize = "";
    public static String statusPublic = "";

}
