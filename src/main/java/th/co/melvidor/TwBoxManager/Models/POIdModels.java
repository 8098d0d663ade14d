/*
 * One entry in a box's POId list, with fields starting as empty text.
 */
package th.co.melvidor.TwBoxManager.Models;

public class POIdModels {
    public String id = "";
    public String createDate = "";
    public String customerUserId = "";

    public POIdModels()
    {


    }
}
