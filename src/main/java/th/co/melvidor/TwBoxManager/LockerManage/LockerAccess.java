/*
 * Searches GData.ListAllStatusBoxLocker, a shared list of lockers that each hold a list of boxes,
 * for a box whose numeric boxID equals the given id. Find_LockerBoxId_Access turns the first match
 * into a yes or no for use, and Get_LockerBoxId_Access returns the matching box record itself.
 * Find_LockerBoxId_Show only compares an index with global.Lockerqtybox. The shared list must be
 * filled before any call, since an empty list gives false or a blank record.
 */
package th.co.melvidor.TwBoxManager.LockerManage;

import android.util.Log;

import th.co.melvidor.TwBoxManager.GData;
import th.co.melvidor.TwBoxManager.Models.AllStatusBoxLockerModels;
import th.co.melvidor.TwBoxManager.Models.LockerBoxIdModels;
import th.co.melvidor.TwBoxManager.global;

public class LockerAccess {


    /**
     * Only the first box with a matching id decides the answer, even if a later locker has a box
     * with the same id, and no match at all gives false.
     */
    public static boolean Find_LockerBoxId_Access(int Boxid) {
        Log.d("FindAcss","Input BoxId="+Boxid);

        if(GData.ListAllStatusBoxLocker.size() > 0) {
            for (int j = 0; j < GData.ListAllStatusBoxLocker.size(); j++) {
                AllStatusBoxLockerModels m = GData.ListAllStatusBoxLocker.get(j);

                for (int i = 0; i < m.LockerBoxId.size(); i++) {

                    LockerBoxIdModels lbm = m.LockerBoxId.get(i);

                    // boxID is held as text, so a null or non-numeric value makes parseInt throw
                    // NumberFormatException here.
                    int parsedBoxId = Integer.parseInt(lbm.boxID);

                    Log.d("FindAcss","j="+i+" lbm.boxID="+lbm.boxID);



                    if (Boxid == parsedBoxId) {

                        Log.d("FindAcss","j="+i+" lbm.authorize="+lbm.authorize);
                        Log.d("FindAcss","j="+i+" lbm.statusBox="+lbm.statusBox);
                        Log.d("FindAcss","j="+i+"  m.lockerActive="+m.lockerActive);


                        // check is only logged, and it accepts PUBLIC alone, while the test below
                        // also accepts Owner.
                        boolean check = (lbm.authorize.equals("PUBLIC") && lbm.statusBox.equals("Empty") && m.lockerActive.equals("Y"));

                        Log.d("FindAcss","check=" + String.valueOf(check));

                        // The comparisons are exact and case-sensitive: authorize Owner, statusBox
                        // Empty and lockerActive Y return true, while any other statusBox, or
                        // lockerActive N, returns false.
                        if( (lbm.authorize.equals("PUBLIC") || lbm.authorize.equals("Owner")) && lbm.statusBox.equals("Empty") && m.lockerActive.equals("Y")) {
                            Log.d("FindAcss","m1.boxID="+lbm.boxID+ " OK");
                            return true;
                        }
                        else
                        {
                            Log.d("FindAcss","m1.boxID="+lbm.boxID+ " Cannot Access");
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

    /**
     * Returns the list's own object for the first match, so changes made to it show in the shared
     * list.
     */
    public static LockerBoxIdModels Get_LockerBoxId_Access(int Boxid) {


        // Returned on no match; its fields are null and its POId list is empty.
        LockerBoxIdModels empty = new LockerBoxIdModels();



        if(GData.ListAllStatusBoxLocker.size() > 0) {
            for (int j = 0; j < GData.ListAllStatusBoxLocker.size(); j++) {
                AllStatusBoxLockerModels m = GData.ListAllStatusBoxLocker.get(j);

                for (int i = 0; i < m.LockerBoxId.size(); i++) {

                    int parsedBoxId = Integer.parseInt(m.LockerBoxId.get(i).boxID);


                    if (Boxid == parsedBoxId) {
                        return m.LockerBoxId.get(i);
                    }

                }

            }

        }
        else
        {
            return empty;
        }
        return empty;
    }

    /**
     * True when the list is non-empty and index is at most global.Lockerqtybox; with 12 boxes,
     * index 12 gives true and 13 gives false.
     */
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
