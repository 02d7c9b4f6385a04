/*
 * Stand-in for the uni-app runtime's JavaScript callback (the host program): the host hands one to
 * a module method and gets the module's reply through invoke.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
