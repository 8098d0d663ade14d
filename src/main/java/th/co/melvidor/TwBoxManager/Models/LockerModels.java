/*
 * One record that carries locker fields, box and access fields, and lists of boxes and delivery
 * entries side by side; its fields are instance fields rather than shared like those of
 * LockerModel.
 */
package th.co.melvidor.TwBoxManager.Models;

import java.util.ArrayList;
import java.util.List;

public class LockerModels {

    public String zoneID;
    public String lockerCode;
    public String transnumDelivery;
    public String boxID;
    public String lockerID;
    public String lockerName;
    public int lockerqtybox;
    public String lockerPassword;
    public String registryCode;
    public String lockerLat;
    public String lockerLon;
    public String lockerAddress;
    public String lockerActive;
    public String lockerTypeCode;
    public String accessID;
    public String userID;
    public String statusBox;
    public String statusAccess;
    public String authorize;
    public String mappingID;
    public String customerUserId;
    public String userType;
    public String scanPO;
    public String publicName;


    public List<DeliveryPOModels> DeliveryPO;
    public List<LockerBoxIdModels> LockerBoxId;


    /**
     * Both lists start empty, so callers can add entries or loop over them at once.
     */
    public LockerModels() {
        LockerBoxId = new ArrayList<LockerBoxIdModels>();
        DeliveryPO = new ArrayList<DeliveryPOModels>();

    }

}
