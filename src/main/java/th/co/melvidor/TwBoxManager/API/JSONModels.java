/*
 * Holds one exchange's HTTP status code and body text; unset fields stay 0 and null.
 */
package th.co.melvidor.TwBoxManager.API;

public class JSONModels {
    public int statusCode;
    public String responseBody;
}
