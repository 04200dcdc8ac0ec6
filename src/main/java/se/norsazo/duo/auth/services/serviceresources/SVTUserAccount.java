/*
 * Plain record of one account on a user: its type key, such as "email", its value, and whether it
 * is verified, with a readable toString for logs.
 */
package se.norsazo.duo.auth.services.serviceresources;

public class SVTUserAccount {

    public String type;
    public String value;
    public boolean verified;

    public SVTUserAccount(String sType, String sValue, boolean bVerified){
        type = sType;
        value = sValue;
        verified = bVerified;
    }

    @Override
    public String toString() {
        return "SVTUserAccount{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", verified=" + verified +
                '}';
    }
}
