/*
 * Keeps form components under unique string keys and validates them as a group. Components are
 * added and fetched by key, removed by instance, and destroy drops the whole map.
 */
package se.norsazo.duo.auth.view.customviews.form;

import java.util.HashMap;
import java.util.Map;

/**
 * AuthFormManager
 * A simple Manager to Manager Auth Form Components
 */

public class AuthFormManager {

    private Map<String, IFormComponent> mFormComps = new HashMap<>();

    //
    // PUBLIC
    //

    public boolean validate(){

        boolean isValid = true;

        // The loop does not stop at the first failure, so validate() is called on every component
        // before the combined result is returned.
        for (IFormComponent formComp : mFormComps.values()){
            if(!formComp.validate()){
                isValid = false;
            }
        }

        return isValid;
    }

    public boolean add(String key, IFormComponent formComp) {

        // A key that is already present is refused with false, and the first component stays
        // registered.
        if(!mFormComps.containsKey(key)){
            mFormComps.put(key, formComp);
            return true;
        }
        return false;
    }

    public IFormComponent get(String key){
        return mFormComps.get(key);
    }

    public boolean remove(IFormComponent formComp){

        if(mFormComps.containsValue(formComp)){
            mFormComps.values().remove(formComp);
            return true;
        }
        return false;
    }

    public void destroy(){

        if(mFormComps != null) {
            mFormComps.clear();
            mFormComps = null;
        }
    }
}
