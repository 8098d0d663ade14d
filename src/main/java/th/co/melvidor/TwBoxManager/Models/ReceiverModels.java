/*
 * Instance version of the receiver fields in ReceiverModel, without NameReceive; every field is
 * text and starts null.
 */
package th.co.melvidor.TwBoxManager.Models;

public class ReceiverModels {

    public String id;
    public String username;
    public String password;
    public String email;
    public String telephone;
    public String firstName;
    public String lastName;
    public String citizenId;
    public String passportId;
    public String passportIssuePlace;
    public String countryId;
    public String uniqueId;
    public String age;
    public String birthday;
    public String sex;
    public String remoteNotificationId;
    public String image;
    public String createDate;
    public String updateDate;
    public String statusId;
    public String languageId;
    public String googleToken;
    public String lineToken;
    public String facebookToken;
    public String point;
    public String coinAmount;


    /**
     * Does nothing, so fields stay null until they are assigned one by one.
     */
    public ReceiverModels()
    {


    }

}
