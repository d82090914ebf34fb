package ru.lanvilio.apps.tma.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanvilio.apps.tma.interfaces.JobExecutor;
import ru.lanvilio.apps.tma.interfaces.Task;

/**
 * This executor runs the Tasks it is given ordinary as soon as it can - in sequence
 * based on the order it received them. Only one task per tick is allowed.
 * 
 * @implNote Note that this is NOT the same tick used in TaskTimer class.
 * Two classes perform their operations independently.
 */
public class TaskExecutor
    implements JobExecutor
{
    /**
     * The runner sleeps this long after every poll, so at most 1000 / 200 = 5 tasks run per
     * second.
     */
    private static final long TICK = 200l;
    private final LinkedBlockingQueue<Task> queue;
    private static TaskExecutor theOne;
    private AtomicBoolean stopRequested = new AtomicBoolean();
    private final Thread runner;
    
    /**
     * Created on first call. All callers share one queue and one runner thread.
     */
    public static TaskExecutor instance()
    {
        if (theOne == null)
        {
            theOne = new TaskExecutor();
        }
        return theOne;
    }
    
    @Override
    public void runTask(Task task)
    {
        // The queue has no capacity limit, so add never throws and no handed-off task is lost.
        queue.add(task);
    }
    
    public void start()
    {
        stopRequested.set(false);
        if (runner.isAlive() == false)
        {
            // The daemon flag must be set before start, so the runner never keeps the JVM alive.
            runner.setDaemon(true);
            runner.start();
        }
    }
    
    public void stop()
    {
        stopRequested.set(true);
    }
    
    private TaskExecutor()
    {
        queue = new LinkedBlockingQueue<Task>();
        
        runner = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Tasks run one at a time on this thread, so a slow task delays everything
                    // queued. The stop flag is checked only after the task and the sleep finish.
                    do
                    {
                        Task task = queue.poll(); // Try to retrieve a task if available.
                        if (task != null)
                            try
                            {
                                task.doTask();
                            }
                            catch (RuntimeException e)
                            {
                                e.printStackTrace(); // A failed task must not end the runner.
                            }
                        
                        Thread.sleep(TICK); // Run every TICK milliseconds.
                    }
                    while (stopRequested.get() == false);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

            } // EOF run()
        });
    } // EOF TaskExecutor() constructor
}
