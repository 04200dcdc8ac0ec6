/*
 * User with an id and a map of accounts keyed by string; adding under an existing key replaces
 * that account.
 */
package se.norsazo.duo.helpers.auth;

import java.util.HashMap;

public class SVTUserDuo {
    public String id;
    private HashMap<String, SVTUserAccountDuo> accounts = new HashMap<>();

    public void addAccount(String key, SVTUserAccountDuo account) {
        accounts.put(key, account);
    }

    public void removeAccount(String key) {
        accounts.remove(key);
    }
}
