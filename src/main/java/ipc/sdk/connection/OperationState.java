/*
 * Holds two private flags, user logged in and camera opened, both initially false.
 */
package ipc.sdk.connection;

public class OperationState 
{
    private boolean userLoggedIn = false;
    private boolean cameraOpened = false;
}
