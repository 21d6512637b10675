// Stand-in for the Cordova host's callback to the page; this plug-in sends it nothing.
package org.apache.cordova;

/**
 * Has no members in this stub, unlike Cordova's CallbackContext, whose success and error calls
 * send results back to the page.
 */
public class CallbackContext {
}
