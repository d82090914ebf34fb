/*
 * Schedules tasks by wall-clock time and hands each one to the TaskExecutor once it is due. A map
 * from due time in milliseconds to a list of tasks is filled by the scheduleTask methods and
 * drained by one daemon runner thread. All of these lock on the map. The runner is started by
 * start() and wakes about every TICK milliseconds while nothing is due, so tasks are handed on at
 * most about one TICK late. Scheduled tasks do not run until start() has been called. After a
 * hand-off, the TaskExecutor's own tick adds further delay before the task actually runs.
 */
package ru.lanvilio.apps.tma.tasks;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lanvilio.apps.tma.interfaces.JobExecutor;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.interfaces.Timer;

/**
 * This timer runs the tasks which were given to it with the given time assigned.
 * While the timestamps could be as fine as any units of time as long as it is
 * not in the past this timer has a resolution of TICK value - meaning that
 * it checks what tasks should run at most every TICK milliseconds.
 */
public class TaskTimer
    implements Timer
{
    private static final long TICK = 200l;
    /**
     * Tasks that share a millisecond share one list and keep the order in which they were added.
     */
    private final Map<Long, List<Task>> tasks;
    private static TaskTimer theOne;
    private AtomicBoolean stopRequested = new AtomicBoolean();
    private final Thread runner;
    
    public static TaskTimer instance()
    {
        if (theOne == null)
        {
            theOne = new TaskTimer();
        }
        return theOne;
    }

    @Override
    public void scheduleTask(Task task) throws IllegalArgumentException
    {
        // This overload has no past-time check, because it takes the current time itself.
        if (task == null)
            throw new IllegalArgumentException("Task argument cannot be null!");
        
        // Keying by the current time makes the task due at once, so the runner picks it up on its
        // next pass.
        Long millis = System.currentTimeMillis();
        Long key = Long.valueOf(millis);
        List<Task> t;
        synchronized(tasks)
        {
            if (tasks.containsKey(key))
                t = tasks.get(key);
            else
                t = new LinkedList<Task>();
    
            t.add(task);
            // Puts the list back under its key. This either replaces the existing list with itself
            // or stores the new list.
            tasks.put(millis, t);
        } // EOF synchronized block
    } // EOF scheduleTask(Task) method
    
    @Override
    public void scheduleTask(long millis, Task task) throws IllegalArgumentException
    {
        // The due time must be no earlier than the clock at the moment of the check, or an
        // IllegalArgumentException is thrown.
        sanityCheck(millis, task);
        
        Long key = Long.valueOf(millis);
        List<Task> t;
        synchronized(tasks)
        {
            if (tasks.containsKey(key))
                t = tasks.get(key);
            else
                t = new LinkedList<Task>();
    
            t.add(task);
            tasks.put(millis, t);
        } // EOF synchronized block
    } // EOF scheduleTask() method

    @Override
    public void removeScheduledTask(long millis, Task task)
    {
        synchronized(tasks)
        {
            if (tasks.containsKey(millis))
            {
                // Removes only the first equal task at that exact time. A task stored under any
                // other time is left alone.
                tasks.get(millis).remove(task);
            }
        }
    }

    public void start()
    {
        stopRequested.set(false);
        // Clearing the flag first lets a runner that is still alive keep looping. The daemon flag
        // keeps the runner from holding the JVM open.
        if (runner.isAlive() == false)
        {
            runner.setDaemon(true);
            runner.start();
        }
    }
    
    public void stop()
    {
        // The runner ends after its current pass, and it also checks the flag between hand-offs.
        stopRequested.set(true);
    }
    
    private void sanityCheck(long millis, Task task) throws IllegalArgumentException
    {
        // A time equal to the current millisecond passes. For example, scheduling at
        // currentTimeMillis() + 500 is accepted and becomes due about half a second later.
        if (millis < System.currentTimeMillis())
            throw new IllegalArgumentException("Time to run the task cannot be in the past!");
        if (task == null)
            throw new IllegalArgumentException("Task argument cannot be null!");
    }
    
    private TaskTimer()
    {
        tasks = new ConcurrentHashMap<Long, List<Task>>();
        
        runner = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Due tasks are only queued on the executor and run on its thread, so a slow
                    // task does not delay this timer's checks.
                    JobExecutor executor = TaskExecutor.instance();
                    do
                    {
                        List<Task> toRun = new LinkedList<>();

                        Long currentTime = Long.valueOf(System.currentTimeMillis());
                        
                        synchronized(tasks)
                        {
                            // The ConcurrentHashMap key view allows the entries to be removed
                            // while the loop walks over it.
                            Set<Long> times = tasks.keySet();
                            for (Long scheduledTime : times)
                            {
                                // Every key at or before now is collected, so a task whose time
                                // has passed is still run, only late.
                                if (scheduledTime <= currentTime)
                                {
                                    toRun.addAll(tasks.get(scheduledTime));
                                    tasks.remove(scheduledTime);
                                }
                            }
                        } // EOF synchronized session!
                        
                        // After a pass that found work, the runner loops again without sleeping,
                        // to pick up tasks that came due meanwhile.
                        if (toRun.isEmpty() == false)
                        {
                            for (Task task : toRun)
                            {
                                // Tasks taken out of the map but not yet handed on when stop is
                                // requested are not put back.
                                if (isStopRequested()) break;
                                executor.runTask(task);
                            }
                        }
                        else
                            Thread.sleep(TICK); // Run every TICK milliseconds.
                    }
                    while (isStopRequested() == false);
                }
                catch (Throwable t)
                {
                    // Any throwable, including an interruption during sleep, ends the runner loop.
                    t.printStackTrace();
                }
            } // EOF run() method
            
            private boolean isStopRequested()
            {
                return stopRequested.get();
            }
                
        }); // EOF runner
    } // EOF TaskTimer() constructor
    
} // EOF TaskTimer class definition
