package com.welreria.library.utils;

/**
 * Lets a screen consume the back press. Returning false leaves the default handling.
 */
public interface BackPressListener {

    /**
    * Implementer classes should return <b>true</b> whenever they want to override
     * backPress event
    * @return boolean
    * */
    boolean onBackPressed();
}
