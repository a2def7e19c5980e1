/*
 * Holds the RequestType enum, whose only value is SELECTED_SERVER.
 */
package com.mirelin.utilities;

public class CredentialCheck {

    public enum RequestType {SELECTED_SERVER}
}
