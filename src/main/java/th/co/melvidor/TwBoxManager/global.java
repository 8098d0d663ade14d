/*
 * Process-wide static settings and working values shared by the screens: the server base URLs,
 * mode flags, shared-preference names and keys, and loose fields for the current sender, receiver,
 * locker, zone and box. Values are read and overwritten directly, with no accessors, and
 * StartAppScreenActivity fills several of them at launch. Most start as empty text or zero; a few
 * have no initializer and start as null.
 */
package th.co.melvidor.TwBoxManager;

import th.co.melvidor.TwBoxManager.Models.LockerModel;

public class global {

    /**
     * Package-private and not final, so code in this package can change it before
     * StartAppScreenActivity.onCreate rebuilds the URLs from it.
     */
    static String Base_ServerName = "api.parcelbox.example";

    //true-Enable_TestMode = false
    //false-Enable_TestMode = true
    public static boolean ProductionMode = true;

    /**
     * Read from preferences at launch, then forced to false whenever ProductionMode is true.
     */
    public static boolean Enable_TestMode = false;

    public static boolean Enable_Token = false;
    public static boolean Sender_Remember = false;
    public static boolean User_Active = true;
    public static boolean Enable_Bluetooth = true;

    public static String app_version = "V1.2.4";

    /**
     * Name of the SharedPreferences file; StartAppScreenActivity reads KEY_Telephone, KEY_Remember
     * and KEY_TESTMODE from it.
     */
    public static final String PREF_NAME = "SenderPreferences";

    public static final String KEY_Id = "id";
    public static final String KEY_FirstName  = "firstName";
    public static final String KEY_LastName  = "lastName";
    public static final String KEY_Telephone  = "telephone";

    public static final String KEY_Remember  = "remember";

    public static final String KEY_TESTMODE  = "testMode";

    /**
     * Both tokens start as the four-letter text "null", not as a null reference.
     */
    public static String Token = "null";
    public static String TokenShareBox = "null";
    public static String Token_Pwa = "";
    public static String Sender_Telnum="";
    public static String Sender_OTP = "";
    public static String Token_Navyjone = "";
    public static String Receiver_Telnum="";
    /**
     * No initializer, so it stays null until a successful startup lookup copies GData.Sender.id
     * into it.
     */
    public static String id;
    /**
     * LockerCode and Lockercode are separate fields that differ only in case; GData.Clear resets
     * only LockerCode.
     */
    public static String LockerCode = "";
    public static String Lockercode = "";
    public static String LockerID = "";
    public static String LockerAuthorize = "";
    public static String LockerOpenDate = "";
    public static String LockerPassword = "";

    //eLocker
    public static String ELockerID = "";
    public static String ELockerCode = "";
    public static String ELockerName = "";
    public static String ELockerTypeCode = "";
    public static String ELockerAddress = "";
    public static String ELockerPassword = "";
    public static String ELockerQtyBox = "";
    public static String SLockerQtyBox = "";
    /**
     * Numeric coordinates; the String fields ElockerLat and ElockerLon further down are separate,
     * and nothing here keeps the two pairs in step.
     */
    public static double ELockerLat = 0;
    public static double ELockerLon = 0;
    //ElockerMappint
    public static String EMappingID = "";


    public static String StsLockerID = "";
    public static String StsLockerCode = "";
    public static String StsLockerName = "";
    public static String StsLockerTypeCode = "";
    public static String StsLockerAddress = "";
    public static String StsLockerPassword = "";
    public static double StsLockerLat = 0;
    public static double StsLockerLon = 0;
    public static String StslockerLat = "";
    public static String StslockerLon = "";
    public static String StszoneID = "";
    //StsMappint
    public static String StsMappingID = "";
    public static String StsUserID = "";
    public static String StsUserName="";
    public static String StsUserLastname = "";
    public static String StsUserTelNum = "";
    public static String StsRegistryCode = "";

    //eZoneInfo
    public static String EzoneID = "";
    public static String EUserID = "";
    public static String EUserName="";
    public static String EUserLastname = "";
    public static String EUserTelNum = "";
    public static String ERegistryCode = "";
    public static String ElockerLat = "";
    public static String ElockerLon = "";


    public static int lang = 0;

    public static String lockerActive= "";
    public static String registercode = "";
    public static String lockername = "";
    public static String lockerpassword = "";
    public static String lockerAddress = "";
    public static String Address = "";
    public static int swift_layout = 0;
    public static int back = 0;

    /**
     * Kept as text, starting at "0".
     */
    public static String transnumDelivery = "0";
    public static String version = "1.0.0.0";
    public static String GuestTelnum;
    public static String UserName;
    public static String Telnum;
    public static String lat= "";
    public static String lats= "";
    public static String lnt = "";
    public static String lngs= "";
    public static int BoxID = 0;
    public static int BoxStatus = 0;
    public static String lockertypecode = "";
    public static String zoneID= "";
    public static String createdBy = "";
    public static String createdDate = "";
    public static String updatedBy = "";
    public static String updatedDate = "";

    public static int WhatScanQrCode = 0;

    /**
     * A separate field from GData.Locker, though of the same type; GData.Clear nulls only
     * GData.Locker.
     */
    public static LockerModel Locker;

    public static int Feature = 1;

    public static int AllowAccessID = 0;
    public static String Allowlockercode;
    public static String AllowlockerName;

    public static String[] key = {"00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00","00"};
    public static String UniqId;
    public static boolean longuF = true;
    public static boolean longRegisLocker = false;
    public static int Lockerqtybox = 0;

    /**
     * Static fields initialize in textual order: Base_ServerName is already set by this point, and
     * BASE_TWISTER_URL below can copy these only because it is declared after them; placed above
     * them, it would copy null.
     */
    public static String Base_url_Navyjone = "https://"+global.Base_ServerName+"/twisterApi/api";
    public static String Base_url_Twister_API = "https://"+global.Base_ServerName+"/TwisterLocker/api";
    public static String Base_url_TwisterSharebox_API = "https://"+global.Base_ServerName+"/TwisterSharebox/api";

    /**
     * Holds the reference taken at class load, so later assignments to Base_url_Twister_API do not
     * reach it; StartAppScreenActivity assigns both fields again after rebuilding the URLs.
     */
    public static String BASE_TWISTER_URL = global.Base_url_Twister_API;
    public static String BASE_TWISTER_Navyjone = global.Base_url_Navyjone;
}
