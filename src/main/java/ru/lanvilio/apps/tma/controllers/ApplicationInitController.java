/*
 * Runs the device start-up handshake as a chain of scheduled tasks, each answered through
 * report(). The chain is a status check, then an init or shutdown command, then a probe-address
 * request. report() dispatches each response by handler type to a process method, and that method
 * schedules the next task. The chain ends with one initCompleted() call on the application
 * controller. A successful address response rebuilds the temperature proxy list, ordered by the
 * per-probe order stored in Settings. Timeouts and failed connects close the port and restart the
 * chain, up to the retry limit; device errors end it at once with FAIL.
 */
package ru.lanvilio.apps.tma.controllers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.ProbeAddress;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DownCmdHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.InitCmdHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.ProbeAddressHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.StatusCheckHandler;
import ru.lanvilio.apps.tma.interfaces.ReportReceiver;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.AppDownTask;
import ru.lanvilio.apps.tma.tasks.AppInitTask;
import ru.lanvilio.apps.tma.tasks.ProbeAddressTask;
import ru.lanvilio.apps.tma.tasks.StatusCheckTask;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class ApplicationInitController implements ReportReceiver
{
    /**
     * Outcomes passed to initCompleted(): FIRST_TIME_OK when no port is set in Settings, FAIL on a
     * device error or when retries run out, OK after the probe list is built.
     */
    public enum InitState{OK, FIRST_TIME_OK, RECONNECT_OK, FAIL}

    /**
     * Sorts proxies by ascending order. It uses comparisons rather than subtraction, so extreme
     * int orders cannot overflow. Collections.sort is stable, so equal orders return 0 and keep
     * the order in which the handler listed the addresses.
     */
    private class ProxyListSorter implements Comparator<TemperatureProbeProxy>
    {
        @Override
        public int compare(TemperatureProbeProxy o1, TemperatureProbeProxy o2)
        {
            if (o1.getOrder() > o2.getOrder())
            {
                return 1;
            }
            else if (o1.getOrder() < o2.getOrder())
            {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Counts the timeouts since the last completed handshake; start() and reStart() leave it
     * unchanged.
     */
    private int retries = 0;
    /**
     * Weak, so this controller does not keep the application controller alive; each use must check
     * get() for null.
     */
    private final WeakReference<ApplicationController> appController;
    /**
     * Filled in place on each successful address response; getProxyList() hands out this same
     * list, so holders see it cleared and refilled.
     */
    private List<TemperatureProbeProxy> proxyList = new LinkedList<>();
    private PressureProbeProxy pressureProxy = null;
    private List<ProbeAddress> probeAddresses = new LinkedList<>();
    private boolean isPressureSupported = false;
    /**
     * True from start() until an outcome is reported; the retry path keeps it true because start()
     * sets it again.
     */
    private boolean initActive = false;
    private boolean reconnect = false;


    public ApplicationInitController(ApplicationController appController)
    {
        this.appController = new WeakReference<ApplicationController>(appController);
    }

    /**
     * The response arrives later through report(); retries is not reset here, so restarts inside
     * one handshake share the same count.
     */
    public void start()
    {
        initActive = true;
        reconnect = false;
        sendStatusCheckRequest();
    }

    /**
     * Closes the port first, so the new status check runs on a freshly opened connection.
     */
    public void reStart()
    {
        reconnect = false;
        shutdownPortAndStart();
    }

    private void sendStatusCheckRequest()
    {
        final Task task = new StatusCheckTask(this);
        TaskTimer.instance().scheduleTask(task);
    }

    private void sendInitRequest()
    {
        final Task task = new AppInitTask(this);
        TaskTimer.instance().scheduleTask(task);
    }

    private void sendDownRequest()
    {
        final Task task = new AppDownTask(this);
        TaskTimer.instance().scheduleTask(task);
    }

    private void sendAddressRequest()
    {
        final Task task = new ProbeAddressTask(this);
        TaskTimer.instance().scheduleTask(task);
    }

    public List<ProbeAddress> getProbeAddresses()
    {
        return probeAddresses;
    }

    public List<TemperatureProbeProxy> getProxyList()
    {
        return proxyList;
    }

    public PressureProbeProxy getPressureProxy()
    {
        return pressureProxy;
    }

    public boolean isPressureSupported()
    {
        return isPressureSupported;
    }

    public boolean isInitActive()
    {
        return initActive;
    }

    /**
     * Responses of any other handler type are ignored.
     */
    @Override
    public void report(CommandResponse handler)
    {
        if (handler instanceof StatusCheckHandler)
        {
            processStatusResponse((StatusCheckHandler)handler);
        }
        else if (handler instanceof InitCmdHandler)
        {
            processInitResponse((InitCmdHandler)handler);
        }
        else if (handler instanceof DownCmdHandler)
        {
            processDownResponse((DownCmdHandler)handler);
        }
        else if (handler instanceof ProbeAddressHandler)
        {
            processGetAddressResponse((ProbeAddressHandler)handler);
        }
    }

    /**
     * Branch order matters: a received response wins over a timeout, and an undefined port is
     * checked only when neither happened.
     */
    private void processStatusResponse(StatusCheckHandler handler)
    {
        if (handler.isResponseReceived())
        {
            if (handler.isInitialised() == false)
            {
                sendInitRequest();
            }
            else
            {
                sendDownRequest();
            }
        }
        else if (handler.isTimedout())
        {
            handleTimeout();
        }
        else if (handler.isPortDefined() == false)
        {// порт не определен -- проверяем, задан ли порт в настройках, чтобы предотвратить
            // возникновение замацикленности, когда
            // первый раз порт не определен, потом появляется диалог с
            // настройками, пользователь меняет настройки и произошла ошибка
            final String portName = Settings.getProperty(Constants.PORT_NAME_KEY, null);
            // For example, a saved port name that cannot be opened is retried like a timeout,
            // while a missing or empty name ends with FIRST_TIME_OK and no device.
            if (portName != null && !portName.isEmpty())
            {
                handleTimeout();
            }
            else
            {
                reportInit(InitState.FIRST_TIME_OK);
                initActive = false;
            }
        }
        else
        {
            // A defined port with neither a response nor a timeout fails at once, without a retry.
            reportInit(InitState.FAIL);
            initActive = false;
        }
    }

    private void processInitResponse(InitCmdHandler handler)
    {
        if (handler.isResponseReceived())
        {
            if (handler.isInitiated())
            {
                // A new pressure proxy replaces the previous one on every successful init, even
                // when no pressure sensor was detected.
                isPressureSupported = handler.isPressureSensorDetected();
                pressureProxy = new PressureProbeProxy();
                sendAddressRequest();
            }
            else if (handler.isError())
            {// показать сообщение
                handleError(handler);
            }
            else
            {// не смог законнектится -- перебить порт
                // This failure reopens the port as a timeout does, so it counts towards the
                // five-attempt limit.
                handleTimeout();
            }
        }
        else if (handler.isTimedout())
        {
            handleTimeout();
        }
    }

    /**
     * A confirmed shutdown calls start(), which schedules a fresh status check; retries are not
     * reset here.
     */
    private void processDownResponse(DownCmdHandler handler)
    {
        if (handler.isResponseReceived())
        {
            if (handler.isShutdown())
            {
                start();
            }
            else if (handler.isError())
            {// показать сообщение
                handleError(handler);
            }
            else
            {// не смог законнектится -- перебить порт
                handleTimeout();
            }
        }
        else if (handler.isTimedout())
        {
            handleTimeout();
        }
    }

    private void processGetAddressResponse(ProbeAddressHandler handler)
    {
        if (handler.isResponseReceived())
        {
            if (handler.isError() == false)
            {
                // Cleared first so that probes no longer reported by the device drop out of the
                // list.
                proxyList.clear();
                for (ProbeAddress addr : handler.getProbeAddresses())
                {
                    final TemperatureProbeProxy proxy = new TemperatureProbeProxy(addr);
                    final String probeKey = String.format(Constants.PROBE_ORDER_ID, proxy.getAddress());

                    // Probes with no stored order get 100, so they sort after probes whose saved
                    // orders are smaller.
                    proxy.setOrder(Settings.getPropertyInt(probeKey, 100));
                    proxyList.add(proxy);
                }

                // Сортировка списка организовала порядок DS-пробов, если в настройках не хранятся их порядковые
                // номера.
                Collections.sort(proxyList, new ProxyListSorter());

                // если в списке пробов оказались пробы с одинаковыми order (100), тогда присвоим им неодинаковые
                // order-а. Это скорее всего произошло, когда пробы прицеплены первый раз или их много просто
                for (int count = 0; count < proxyList.size(); count++)
                {
                    final TemperatureProbeProxy probe = proxyList.get(count);
                    // For example, stored orders 3, 100, 1 sort to 1, 3, 100 and are renumbered
                    // and saved as 0, 1, 2, so orders end up consecutive from zero.
                    probe.setOrder(count);
                    final String probeKey = String.format(Constants.PROBE_ORDER_ID, probe.getAddress());
                    // Order забитый в Settings, пригодится, если в дальнейшем появятся DS-пробы и у них не будет
                    // настроечки
                    Settings.setPropertyInt(probeKey, probe.getOrder());
                }

                // Without an application controller nothing is reported, and initActive stays
                // true. A completed handshake starts the timeout count afresh.
                retries = 0;
                if (appController.get() != null)
                {
                    if (reconnect)
                    {
                        appController.get().initCompleted(InitState.RECONNECT_OK);
                        reconnect = false;
                    }
                    else
                    {
                        appController.get().initCompleted(InitState.OK);
                    }
                    initActive = false;
                }
            }
            else
            {
                handleError(handler);
            }
        }
        else if (handler.isTimedout())
        {
            handleTimeout();
        }
    }

    /**
     * Shows the handler's error key on the message bar, then reports FAIL. Unlike the success
     * path, it clears initActive even when the application controller is gone.
     */
    private void handleError(CommandResponse handler)
    {
        if (appController.get() != null)
        {
            appController.get().getMessageBar().setMessage(handler.getLastErrorKey());
            appController.get().initCompleted(InitState.FAIL);
        }
        initActive = false;
    }

    /**
     * retries is incremented before the comparison. With MAX_RETRIES = N, timeouts 1 to N-1 each
     * wait 3000 ms and reopen the port, and timeout N reports FAIL. The sleep blocks whichever
     * thread delivered the response. An interrupt is only printed, and the retry goes ahead at
     * once.
     */
    private void handleTimeout()
    {
        if (++retries < Task.MAX_RETRIES)
        {
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            shutdownPortAndStart();
        }
        else
        {
            reportInit(InitState.FAIL);
            initActive = false;
        }
    }

    /**
     * The application controller is read once, so it cannot be collected between the check and
     * the call; without it nothing is reported.
     */
    private void reportInit(InitState state)
    {
        final ApplicationController app = appController.get();
        if (app != null)
        {
            app.initCompleted(state);
        }
    }

    /**
     * Shared by reStart() and the timeout retry: closes the device port, then runs the handshake
     * again from the status check.
     */
    private void shutdownPortAndStart()
    {
        DeviceAdapter.shutdown();
        start();
    }
}
