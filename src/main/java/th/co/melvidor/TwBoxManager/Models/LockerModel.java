/*
 * Static fields, so the whole app shares one set, holding locker, box and access values together
 * as in LockerModels but without lists. String fields start as empty text, so reads before
 * assignment give "" rather than null.
 */
package th.co.melvidor.TwBoxManager.Models;

public class LockerModel {

    public static String zoneID = "";
    public static String lockerCode = "";
    public static String transnumDelivery = "";
    public static String boxID = "";
    public static String lockerID = "";
    public static String lockerName = "";
    public static int lockerqtybox;
    public static String lockerPassword = "";
    public static String registryCode = "";
    public static String lockerLat = "";
    public static String lockerLon = "";
    public static String lockerAddress = "";
    public static String lockerActive = "";
    public static String lockerTypeCode = "";
    public static String accessID = "";
    public static String userID = "";
    public static String statusBox = "";
    public static String statusAccess = "";
    public static String authorize = "";
    public static String mappingID = "";
    public static String customerUserId = "";
    public static String userType = "";
    public static String scanPO = "";
    /**
     * Unlike the other strings these two start as null, and they are plain strings here rather
     * than lists as in LockerModels.
     */
    public static String LockerBoxId;
    public static String DeliveryPO;




}
