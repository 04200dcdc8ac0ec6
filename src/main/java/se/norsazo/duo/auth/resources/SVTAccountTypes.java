/*
 * Account kinds whose toString() gives a lowercase key such as "phone", while name() stays PHONE.
 */
package se.norsazo.duo.auth.resources;

public enum SVTAccountTypes {
    GOOGLE("google"), EMAIL("email"), PHONE("phone");

    private final String name;

    SVTAccountTypes(String s) {
        this.name = s;
    }
    public String toString() {
        return this.name;
    }
}
