/*
 * The setters store both handlers in one eagerly created instance, and every reader reaches them
 * through getInstance.
 */
package com.seldevia.bps.inbound.actionHandler;

/**
 * Process-wide holder for the inbound action handler and the process data handler.
 */
public final class HandlerRegistry
{
    private static HandlerRegistry instance = new HandlerRegistry();

    private InboundActionHandler actionHandler;

    private ProcessDataHandler processDataHandler;

    private HandlerRegistry()
    {
        actionHandler = null;
    }

    public static HandlerRegistry getInstance()
    {
        return instance;
    }

    public InboundActionHandler getActionHandler()
    {
        // Reading the action handler before setActionHandler fails fast, while
        // getProcessDataHandler simply returns null until it is set.
        if (actionHandler == null)
        {
            throw new RuntimeException(
                    "Inbound Action Handler not yet initialized");
        }
        return actionHandler;
    }

    public void setActionHandler(InboundActionHandler actionHandler)
    {
        this.actionHandler = actionHandler;
    }

    public ProcessDataHandler getProcessDataHandler()
    {
        return processDataHandler;
    }

    public void setProcessDataHandler(ProcessDataHandler processDataHandler)
    {
        this.processDataHandler = processDataHandler;
    }
}
