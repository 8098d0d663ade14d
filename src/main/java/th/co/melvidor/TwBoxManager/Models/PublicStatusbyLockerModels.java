/*
 * One locker in the public status view, with its boxes in PublicAllBoxId; it matches
 * AllStatusBoxLockerModels but has no mapping or user fields.
 */
package th.co.melvidor.TwBoxManager.Models;

import java.util.ArrayList;
import java.util.List;

public class PublicStatusbyLockerModels {

    public String zoneID;
    public String lockerCode;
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

    public String publicName;



    public List<PublicAllBoxIdModels> PublicAllBoxId;

    public PublicStatusbyLockerModels()
    {
        // Starting with an empty box list lets callers add boxes without a null check.
        PublicAllBoxId = new ArrayList<PublicAllBoxIdModels>();

    }

}
