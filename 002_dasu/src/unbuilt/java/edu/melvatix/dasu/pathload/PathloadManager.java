/*
 * Periodically makes sure the pathload sender thread is running: run waits 10 seconds, then every
 * sleepInterval minutes starts the singleton PathloadSender if it is not alive. Because the
 * sender's run loop does not return on its own, later rounds normally find it alive and do
 * nothing. stop ends the cycle after the current sleep.
 */
package edu.melvatix.dasu.pathload;

import edu.melvatix.dasu.util.logging.Logging;

public class PathloadManager implements Runnable {

    private static boolean isActive = true;
    private static PathloadManager sInstance;
    /**
     * Minutes between checks; 30 gives a sleep of 1,800,000 ms.
     */
    int sleepInterval = 30; //in minutes
    static PathloadReceiver pathloadReceiver;
    static PathloadSender pathloadSender;
    public boolean pathloadFinished = false;

    private PathloadManager(){

    }

    public static synchronized PathloadManager getInstance(){
        if(sInstance == null){

            sInstance = new PathloadManager();
        }

        return sInstance;
    }

    public void run(){
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        while(isActive){
            startPathloadSender();

            Logging.debug("PATHLOAD", "sleeping for %i minutes...", sleepInterval);

            try {
                // Interrupts are ignored, so stop takes effect only when the current sleep ends.
                Thread.sleep(sleepInterval*60*1000);
            } catch (InterruptedException e) {

            }
        }
    }

    protected void startPathloadReceiver(String sender){
        if(pathloadReceiver == null)
            pathloadReceiver = PathloadReceiver.getInstance(sender);

        if(!pathloadReceiver.isAlive()){
            pathloadReceiver.start();
        }
    }

    protected void startPathloadSender(){
        if(pathloadSender==null)
            pathloadSender = PathloadSender.getInstance();

        // The isAlive check avoids calling start on a thread that is already running.
        if(!pathloadSender.isAlive()){
            pathloadSender.start();
        }
    }

    public static void stop(){
        // Clears the loop flag and drops the singleton, so the next getInstance creates a new
        // manager.
        isActive = false;
        sInstance = null;
    }
}
