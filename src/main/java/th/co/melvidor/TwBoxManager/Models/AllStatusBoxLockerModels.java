/*
 * Holds one locker as kept in GData.ListAllStatusBoxLocker, with its boxes in LockerBoxId;
 * LockerAccess reads lockerActive, where Y marks it active, and searches the box list.
 */
package th.co.melvidor.TwBoxManager.Models;

import java.util.ArrayList;
import java.util.List;

public class AllStatusBoxLockerModels {

    public String zoneID;
    public String lockerCode;
    public String mappingID;
    public String lockerID;
    public String publicName;
    public String lockerName;
    public int lockerqtybox;
    public String lockerPassword;
    public String registryCode;
    public String lockerLat;
    public String lockerLon;
    public String lockerAddress;
    public String lockerActive;
    public String lockerTypeCode;
    public String userID;
    public String userType;


    public List<LockerBoxIdModels> LockerBoxId;

    public AllStatusBoxLockerModels()
    {
        // Starting with an empty list lets the box loops run without a null check.
        LockerBoxId = new ArrayList<LockerBoxIdModels>();

    }

}
