package ru.lanvilio.apps.tma.tasks;

import java.lang.ref.WeakReference;

import javafx.application.Platform;

import ru.lanvilio.apps.tma.TempMeterArduino;
import ru.lanvilio.apps.tma.controllers.ApplicationController;
import ru.lanvilio.apps.tma.controllers.ApplicationInitController;
import ru.lanvilio.apps.tma.interfaces.Task;

/**
 * Dummy watch dog -- check temperature polling and if it is not occurring
 * try to restart. The user is notified about the problem in the message bar.
 */
public class TempPollingWatchDog
    implements Task
{
    private final WeakReference<ApplicationInitController> initController;
    /**
     * Static, so started() and the first-run skip are shared by all watchdogs. It becomes false
     * after the first doTask and is never set back.
     */
    private static boolean firstRun = true;
    
    public static boolean started()
    {
        return !firstRun;
    }
    /**
     * Watchdog may need access to the ApplicationInitController object.
     * This object cleans up and destroys itself upon completion of its tasks.
     * Need to wrap it into WeakReference in order to avoid
     * NPE if it was GCed:
     * any calls to methods of this object must be checked against null due to the issue
     * above.
     */

    public TempPollingWatchDog(ApplicationInitController aic)
    {
        initController = new WeakReference<ApplicationInitController>(aic);
    }

    @Override
    public void doTask()
    {
        long currTime = System.currentTimeMillis();
        
        // Stall threshold. Example: last poll at 0 ms and check at 12000 ms gives a delay of
        // 12000, which is more than 10000, so recovery starts.
        final int MAX_DELAY = 10000; // 10 seconds delay watchdog can tollerate.
        // With checks every 5 s and a 10 s threshold, a stall is detected somewhere between 10 and
        // 15 s after the last poll.
        long nextRun = currTime + 5000; // Re-run this watchDog every 5 seconds.
                                        // Adjust next time the watchDog runs
                                        // if either an error occurs (recovery process started)
                                        // or a longer delay required (for some reason).
        
        // Do not run this watch dog on its first run at all -- the whole system only initializing.
        if (firstRun == false)
        {
            long lastPollTime = TemperatureUpdateTask.getLastUpdateTime();
            // 0 means no poll has happened yet, so nothing counts as stalled before the first
            // temperature update.
            if (lastPollTime != 0l)
            {
                long delay = currTime - lastPollTime;
                if (delay > MAX_DELAY)
                {
                    ApplicationInitController aic = initController.get(); // Read once: it may be GCed between calls.
                    if (aic != null) // Guard against a possible GC of ApplicationInitController object.
                    {
                        // Recovery is skipped while initialization is active, so no restart starts
                        // on top of a running one. The next check comes 5 s later.
                        if (aic.isInitActive() == false)
                        {
                            setError("key.error.poll.stalled"); // This call will update proper message bar only.
                            aic.reStart();
                            // The longer wait gives the restart time to resume polling before the
                            // next check.
                            nextRun = currTime + 30000; // Adjust next run by half a minute.
                        }
                        else
                        {
System.out.println("TempPollingWatchDog::doTask() -- appInit is active!");                            
                        }
                    }
                } // EOF polling stalled scenario.
                // otherwise : there is time elapsed but it is within acceptable
                // range, so leave things alone and just rerun this watchdog task.
            } // EOF last polling time != 0 condition.
        } // EOF firstRun != true condition.
        
        if (firstRun == true)
        {
            firstRun = false;
        }

        // Every run reschedules this same instance, so once started the watchdog keeps running.
        TaskTimer.instance().scheduleTask(nextRun, this);
    }

    /**
     * Shows the message in the application message bar on the FX application thread.
     * @param msgKey The key for the message which is going to be displayed.
     */
    private void setError(String msgKey)
    {
        // Called from the timer's task thread, so the message bar update is handed to the JavaFX
        // thread.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                ApplicationController.AppStatusBar msgBar = TempMeterArduino.getApplicationController().getMessageBar();
                msgBar.setMessage(msgKey);
            }
        });
    } // EOF setError -- show appropriate error message in the Message bar.
}
