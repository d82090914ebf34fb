/*
 * Drives one output pin for the probe whose address it holds, as a small state machine.
 * temperatureChanged() ignores other probes. When control is enabled in Settings, it passes the
 * reading to CtrlProbeHelper for the current state, then sets the probe's indicator to match the
 * resulting state. engage() and disengage(false) schedule device tasks and enter a waiting state.
 * The device's answer comes back through report() to the helper. init() and disengage(true) send a
 * disengage command directly. Every setting is read per probe through getKey().
 */
package ru.lanvilio.apps.tma.controllers;

import ru.lanvilio.apps.tma.adapters.DeviceAdapter;
import ru.lanvilio.apps.tma.adapters.PressureProbeProxy;
import ru.lanvilio.apps.tma.adapters.TemperatureProbeProxy;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.CommandResponse;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.DisengageControlHandler;
import ru.lanvilio.apps.tma.adapters.commandHandling.handlers.EngageControlHandler;
import ru.lanvilio.apps.tma.interfaces.Controller;
import ru.lanvilio.apps.tma.interfaces.Task;
import ru.lanvilio.apps.tma.tasks.DisengageControlTask;
import ru.lanvilio.apps.tma.tasks.EngageControlTask;
import ru.lanvilio.apps.tma.tasks.TaskTimer;
import ru.lanvilio.apps.tma.utility.Constants;
import ru.lanvilio.apps.tma.utility.Settings;

public class CtrlProbeController implements Controller
{
    /**
     * ENGAGED and MONITORING_DOWN count as engaged in isEngaged(); the two *_RESP_WAITING states
     * are entered by engage() and disengage(false).
     */
    public enum STATES
    {
        IDLE, MONITORING_UP, MONITORING_DOWN, ENGAGED, CTRL_ON_RESP_WAITING, CTRL_OFF_RESP_WAITING
    }

    /**
     * Serves both to filter temperature events and to build the per-probe Settings keys.
     */
    private String probeAddress;
    private STATES state = STATES.IDLE;
    private Task engageTask = null;
    private Task disengageTask = null;
    /**
     * Built with this controller, so the per-state handling kept in the helper can act back on it.
     */
    private CtrlProbeHelper helper = new CtrlProbeHelper(this);

    public CtrlProbeController(String probeAddress)
    {
        setProbeAddress(probeAddress);
    }


    @Override
    public void init()
    {
        // The command goes out only when control is enabled and the pin is above 0. The handler is
        // built with this controller, so the reply is routed through report(). The cast keeps only
        // the low 8 bits of the pin, so values above 127 arrive negative, for example 200 as -56.
        if (Settings.getPropertyBoolean(getKey(Constants.CTRL_ENABLED), false))
        {// Настройками включено управление -- закрываем запасной выход на случай, если он был открыт
            int controllingPin = Settings.getPropertyInt(getKey(Constants.CTRL_PIN), 0);
            if (controllingPin > 0)
            {// параметр пина определен, -- отсылаем устройству команду выключения запасного выхода
                final DisengageControlHandler handler = new DisengageControlHandler(this);

                DeviceAdapter.getOperations().disengageControl((byte)controllingPin, handler, getControllingLevel());
            }
        }
    }

    @Override
    public void temperatureChanged(TemperatureProbeProxy proxy)
    {
        // если адрес пробоса из сообщения не равен адресу текущего пробоса, обратившегося к контроллеру
        if (proxy.getAddress().equals(probeAddress) == false)
        {
            return;
        }

        if (Settings.getPropertyBoolean(getKey(Constants.CTRL_ENABLED), false))
        {// Управление разрешено -- обрабатываем в зависимости от стостояния
            // The two waiting states fall to default, so readings do not drive the helper while a
            // command reply is pending.
            switch (state)
            {
                case IDLE:
                    helper.processIDLE(proxy);
                    break;
                case MONITORING_UP:
                    helper.processMONITORING_UP(proxy);
                    break;
                case MONITORING_DOWN:
                    helper.processMONITORING_DOWN(proxy);
                    break;
                case ENGAGED:
                    helper.processENGAGED(proxy);
                    break;

                default:
                    break;
            }

            if (proxy.getController() != null)
            {
                // Runs after the helper, so the indicator shows the state the helper may just have
                // set; IDLE and CTRL_ON_RESP_WAITING share the same lamp.
                switch (state)
                {
                    // Включение сигнальной лампы о состоянии запасного выхода
                    case IDLE:
                    case CTRL_ON_RESP_WAITING:
                    {
                        // *** Сигнальная лампа о включении управления запасным выходом
                        proxy.getController().setControlEnabled();
                        break;
                    }

                    // Включение сигнальной лампы о состоянии запасного выхода
                    case MONITORING_UP:
                    case MONITORING_DOWN:
                    {
                        // *** Сигнальная лампа о разрешении управления запасным выходом
                        proxy.getController().setControlMonitoring();
                        break;
                    }

                    case ENGAGED:
                    case CTRL_OFF_RESP_WAITING:
                    {
                        // *** Сигнальная лампа о включении запасного выхода
                        proxy.getController().setControlEngaged();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

            }
            else
            {
                System.out.println("CtrlProbeController::temperatureChanged() -- displayController == null!!!");
            }
        }
        else
        {// Управление запрещено -- отключаем лампу состояния запасного выхода
            if (proxy.getController() != null)
            {
                // The state is left as it is; only the indicator is switched off while control is
                // disabled.
                proxy.getController().setControlDisabled();
            }
        }
    }

    // Контроллер не обрабатывает изменения давления
    @Override
    public void pressureChanged(PressureProbeProxy proxy)
    {

    }


    @Override
    public void report(CommandResponse handler)
    {
        if (handler instanceof EngageControlHandler)
        {
            helper.processEngageResponce((EngageControlHandler)handler);
        }
        else if (handler instanceof DisengageControlHandler)
        {
            helper.processDisengageResponce((DisengageControlHandler)handler);
        }
    }

    @Override
    public void disengageController()
    {
        // Disengages without scheduling a task or changing state, as the registry's
        // shutdownControllers() needs.
        disengage(true);
    }

    @Override
    public int getControllingPin()
    {
        // Returns 0 when no pin is stored; callers treat 0 and below as no pin.
        return Settings.getPropertyInt(getKey(Constants.CTRL_PIN), 0);
    }

    @Override
    public boolean isEngaged()
    {
        return state == STATES.ENGAGED || state == STATES.MONITORING_DOWN;
    }

    @Override
    public Constants.LEVEL getControllingLevel()
    {
        final String controlLevelKey = getKey(Constants.CTRL_PIN_LEVEL);
        // The comparison is exact, so only the stored text "HIGH" or a missing key gives HIGH; any
        // other value, such as "high", gives LOW.
        final String level = Settings.getProperty(controlLevelKey, Constants.LEVEL.HIGH.name());

        if (level.equals(Constants.LEVEL.HIGH.name()))
        {
            return Constants.LEVEL.HIGH;
        }
        else
        {
            return Constants.LEVEL.LOW;
        }
    }

    public void setProbeAddress(String probeAddress)
    {
        this.probeAddress = probeAddress;
    }

    public void engage()
    {
        // EngageControl::  Посылаем команду на включение запасного выхода
        engageTask = new EngageControlTask(this);
        // The state changes after scheduling, and temperature events are ignored until the reply
        // moves it on.
        TaskTimer.instance().scheduleTask(engageTask);
        state = STATES.CTRL_ON_RESP_WAITING;
    }

    public void disengage(boolean immediately)
    {
        // DisengageControl::  Посылаем команду на отключение запасного выхода
        if (immediately)
        {// дисконнект с PC или отключение
            // With a null receiver the reply is not routed to report(), and this path leaves the
            // state unchanged.
            final DisengageControlHandler handler = new DisengageControlHandler(null);
            // As in init(), nothing is sent when no pin is configured.
            final boolean result = getControllingPin() > 0
                    && DeviceAdapter.getOperations().disengageControl((byte)getControllingPin(), handler, getControllingLevel());
            if (result)
            {// команда послана в устройство
                // Blocks the caller until the reply arrives or the wait given by 1000 ends, so the
                // command is not cut off by an immediate port shutdown.
                if (handler.waitForResponse(1000))
                {// ответ устройства не важен
                }
            }
        }
        else
        {
            // The reply comes back through report() to helper.processDisengageResponce.
            disengageTask = new DisengageControlTask(this);
            TaskTimer.instance().scheduleTask(disengageTask);
            state = STATES.CTRL_OFF_RESP_WAITING;
        }
    }

    public void setState(STATES newState)
    {
        state = newState;
    }

    public STATES getState()
    {
        return state;
    }

    public String getKey(String unformattedKey)
    {
        // Substitutes the probe address into the key pattern, so each probe keeps its own enable
        // flag, pin and level.
        return String.format(unformattedKey, probeAddress);
    }
}
