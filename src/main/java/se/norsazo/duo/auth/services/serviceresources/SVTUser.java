/*
 * Keeps a user id and an ordered list of accounts, each a type string with a value and a verified
 * flag. Accounts are appended as added, removed by matching their type against an SVTAccountTypes
 * value's toString(), and looked up by type, with the first match winning.
 */
package se.norsazo.duo.auth.services.serviceresources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import se.norsazo.duo.auth.resources.SVTAccountTypes;

import timber.log.Timber;

public class SVTUser {

    private static final String LOG_TAG = "SVTUser";
    private ArrayList<SVTUserAccount> accounts = new ArrayList<>();
    public String userId;

    public void addAccount(SVTUserAccount account){
        this.accounts.add(account);
    }

    /**
     * Removes every account of this type (its key, such as "email").
     */
    public void removeAccount(SVTAccountTypes account){
        for ( Iterator<SVTUserAccount> iterator = this.accounts.iterator(); iterator.hasNext(); ){
            // Objects.equals lets an account with a null type pass without error, and removing
            // through the iterator keeps the loop from failing with a
            // ConcurrentModificationException.
            if ( Objects.equals(iterator.next().type, account.toString()) ){
                iterator.remove();
            }
        }
        Timber.tag(LOG_TAG).d("accounts after : = %s", accounts);
    }

    public ArrayList<SVTUserAccount> getUserAccounts(){
        // Returns the list itself, so a caller that adds or removes entries changes this user's
        // accounts.
        return accounts;
    }

    /**
     * First account whose type is exactly "email", or null when none; a null type is tolerated
     * here.
     */
    public String getEmail(){

        for ( SVTUserAccount userAccount : accounts ){
            if ( Objects.equals(userAccount.type, "email") ){
                return userAccount.value;
            }
        }

        return null;
    }

    public SVTUserAccount getAccountForKey(String accountTypeKey){
        if ( this.accounts != null) {
            for (SVTUserAccount account : this.accounts) {
                // Each account must have a non-null type here, since equals is called on it; when
                // two accounts share a type, the one added first is returned.
                if (account.type.equals(accountTypeKey)){
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "SVTUser{" +
                "userId='" + userId + '\'' +
                ", accounts=" + accounts +
                '}';
    }
}
