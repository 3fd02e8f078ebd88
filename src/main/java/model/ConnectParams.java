/*
 * Holds one public address string that callers set and read directly.
 */
package model;

public class ConnectParams {
    public String address;
}
