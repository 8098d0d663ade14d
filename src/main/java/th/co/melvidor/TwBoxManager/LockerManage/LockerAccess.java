package th.co.melvidor.TwBoxManager.LockerManage;

import android.util.Log;

import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.global;

public class LockerAccess {


    public static boolean Find_LockerBoxId_Access(int Boxid) {
        Log.d("FindAcss","Input BoxId="+Boxid);

        if(GData.ListAllStatusBoxLocker.size() > 0) {
            for (int j = 0; j < GData.ListAllStatusBoxLocker.size(); j++) {
                AllStatusBoxLockerModels m = GData.ListAllStatusBoxLocker.get(j);

                for (int i1 = 0; i1 < m.LockerBoxId.size(); i1++) {

                    LockerBoxIdModels m1 = m.LockerBoxId.get(i1);

                    int kk = Integer.parseInt(m1.boxID);

                    Log.d("FindAcss","j="+i1+" lbm.boxID="+m1.boxID);



                    if (Boxid == kk) {

                        Log.d("FindAcss","j="+i1+" lbm.authorize="+m1.authorize);
                        Log.d("FindAcss","j="+i1+" lbm.statusBox="+m1.statusBox);
                        Log.d("FindAcss","j="+i1+"  m.lockerActive="+m.lockerActive);


                        boolean check = (m1.authorize.equals("PUBLIC") && m1.statusBox.equals("Empty") && m.lockerActive.equals("Y"));

                        Log.d("FindAcss","check=" + String.valueOf(check));

                        if( (m1.authorize.equals("PUBLIC") || m1.authorize.equals("Owner")) && m1.statusBox.equals("Empty") && m.lockerActive.equals("Y")) {
                            Log.d("FindAcss","m1.boxID="+m1.boxID+ " OK");
                            return true;
                        }
                        else
                        {
                            Log.d("FindAcss","m1.boxID="+m1.boxID+ " Cannot Access");
                            return false;
                        }
                    }

                }

            }

        }
        else
        {
            return false;
        }
        return false;
    }

    public static LockerBoxIdModels Get_LockerBoxId_Access(int Boxid) {


        LockerBoxIdModels lbm2 = new LockerBoxIdModels();



        if(GData.ListAllStatusBoxLocker.size() > 0) {
            for (int j = 0; j < GData.ListAllStatusBoxLocker.size(); j++) {
                AllStatusBoxLockerModels m = GData.ListAllStatusBoxLocker.get(j);

                for (int i1 = 0; i1 < m.LockerBoxId.size(); i1++) {

                    int kk = Integer.parseInt(m.LockerBoxId.get(i1).boxID);


                    if (Boxid == kk) {
                        return m.LockerBoxId.get(i1);
                    }

                }

            }

        }
        else
        {
            return lbm2;
        }
        return lbm2;
    }

    public static boolean Find_LockerBoxId_Show(int index) {


        if(GData.ListAllStatusBoxLocker.size() > 0) {

            if(index<=global.Lockerqtybox)
            {

                return true;


            }
            else
            {
                return false;
            }

        }
        else
        {
            return false;
        }
    }
}
