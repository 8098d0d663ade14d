/*
 * Plain data holder for one locker entry: id, code, public name and active flag.
 */
package th.co.melvidor.TwBoxManager.Receiver.model;

public class ListLockerCodeModels {
    public int id;
    public String lockerActive;
    public String lockerCode;
    public String publicName;
}
