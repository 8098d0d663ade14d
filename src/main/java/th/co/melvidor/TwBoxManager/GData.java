/*
 * Holds the app's shared state as public static fields: the signed-in sender, the current locker
 * and receiver, lists of locker, box and delivery records, and the current parcel-process step.
 * Screens read and write these fields directly. Clear resets the locker and receiver selection
 * together with the matching fields in global.
 */
package th.co.melvidor.TwBoxManager;

import java.util.ArrayList;
import java.util.List;

import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.Models.LockerModel;
import th.co.melvidor.TwBoxManager.Models.LockerModels;
import th.co.melvidor.TwBoxManager.Models.LogDeliveryModel;
import th.co.melvidor.TwBoxManager.Models.LogDeliveryModels;
import th.co.melvidor.TwBoxManager.Models.PublicStatusbyLockerModels;
import th.co.melvidor.TwBoxManager.Models.ReceiverModel;
import th.co.melvidor.TwBoxManager.Models.SenderModel;

public class GData {
    public static SenderModel Sender;
    public static List<LockerModels> ListLocker = new ArrayList<>();
    public static List<LockerBoxIdModels> LockerBoxId = new ArrayList<>();
    public static List<AllStatusBoxLockerModels> ListAllStatusBoxLocker = new ArrayList<>();
    public static List<PublicStatusbyLockerModels> ListPublicStatusbyLocker = new ArrayList<>();
    public static List<LogDeliveryModels> ListDelivery = new ArrayList<>();

    public static LockerModel Locker;
    public static LogDeliveryModel Delivery;
    public static ReceiverModel Receiver;

    public static ProcessParcelStatus processParcelStatus = ProcessParcelStatus.Idel;

    public enum ProcessParcelStatus{
        Idel,
        OpenBox,
        InsertParcel,
        TakeOutParcel,
        OpenBox_MoreBoxId20
    }

    /**
     * Resets only the locker and receiver side; Sender, ListPublicStatusbyLocker, ListDelivery,
     * Delivery and processParcelStatus keep their values.
     */
    public static void Clear(){
        global.LockerCode="";

        GData.Locker = null;
        ListLocker.clear();
        LockerBoxId.clear();
        ListAllStatusBoxLocker.clear();
        Receiver = null ;
        // ReceiverModel's fields are static, so the receiver's phone outlives Receiver = null.
        ReceiverModel.telephone = "";
        global.Receiver_Telnum="";
    }
}
