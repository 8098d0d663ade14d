/*
 * Plain data holder for a condo registration found by telephone: owner name, ids, status, address
 * and a locker code list that starts empty.
 */
package th.co.melvidor.TwBoxManager.Receiver.model;

import java.util.ArrayList;
import java.util.List;

public class GetCondoRegisterbyTelnoModels {
    public String address;
    public int condoID;
    public String condoName;
    public String firstName;
    public int id;
    public String lastName;
    public String status;
    public String telephone;
    public int userid;

    public List<ListLockerCodeModels> ListLockerCode = new ArrayList<>();
}
