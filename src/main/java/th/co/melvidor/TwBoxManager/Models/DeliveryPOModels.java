/*
 * Model with no fields, kept in lists by LockerModels as DeliveryPO.
 */
package th.co.melvidor.TwBoxManager.Models;

public class DeliveryPOModels {

    public DeliveryPOModels()
    {

    }

}
