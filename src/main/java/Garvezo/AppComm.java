/*
 * Holds no state, and both constructors, including the String one, do nothing.
 */
package Garvezo;

public class AppComm {

    public AppComm() {}

    public AppComm(String MainObj) {
    }
}
