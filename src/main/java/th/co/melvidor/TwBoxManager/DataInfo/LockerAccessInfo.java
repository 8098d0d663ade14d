package th.co.melvidor.TwBoxManager.DataInfo;

public class LockerAccessInfo {
}
