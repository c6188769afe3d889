package com.pelviza.mac.avoidsleep;

import java.io.IOException;

public class MacAvoidSleep {

    /**
     * A failed load throws from the static block, so this is true whenever the class is usable.
     */
    public static boolean loaded = false;
    static {
        try {
            System.loadLibrary("AvoidSleep");
            loaded = true;
        } catch(UnsatisfiedLinkError uel) {
        	// Rethrowing fails class initialization, so the first use gets
        	// ExceptionInInitializerError and later uses get NoClassDefFoundError.
        	throw new RuntimeException(uel);
        }
    }

    /**
     * Register a token to OS to avoid auto sleep
     * 
     * @param reason - Description why the token needed
     * @return token ID on success, -1 on failure
     */
    public static native int requestAvoidSleep(String reason);
    
    /**
     * Release special request token
     * 
     * @param tokenID - the ID of the token to release
     * @return true if the token was released
     */
    public static native boolean releaseAvoidSleep(int tokenID);

    /**
     * For testing only
     */
    public static void main(String[] args) {
        System.out.println("Requesting system no sleep token....");

        int requestID = MacAvoidSleep.requestAvoidSleep("I am not tired yet");
        if (requestID == -1) {
            System.out.println("Request failed! program will exit now.");
            System.exit(1);
        }

        System.out.println("Request succeed with ID " + requestID);
        System.out.println("System will now be alive until <ENTER> key is pressed...");

        try {
            // This blocks for one byte, but end of input also returns at once, so a closed stdin
            // releases the token immediately.
            System.in.read();
        } catch (IOException e) {
            // ignore
        }

        System.out.println("Releasing avoid sleep token...");
        boolean success = MacAvoidSleep.releaseAvoidSleep(requestID);

        if (success) {
            System.out.println("The avoid sleep token was successfully released!");
            System.exit(0);
        } else  {
            System.out.println("System failed to release the avoid sleep token");
            System.exit(1);
        }
    }
}
