/*
 * One box in a locker, with its boxID as numeric text and the statusBox and authorize values that
 * LockerAccess tests.
 */
package th.co.melvidor.TwBoxManager.Models;

import java.util.ArrayList;
import java.util.List;

public class LockerBoxIdModels {

    public String boxID;
    public String accessID;
    public String customerUserId;
    public String statusBox;
    public String transnumDelivery;
    public String statusAccess;
    public String sendTime;
    public String authorize;
    public String receiverName;
    public String receiverTel;

    public List<POIdModels> POId;

    public LockerBoxIdModels()
    {

        // An empty list, so a new box is never missing its POId list.
        POId = new ArrayList<POIdModels>();

    }

}
