package com.seldevia.bps.inbound.actionHandler;

/**
 * Holds the process-wide handlers; BPSInboundFramework.initialize sets them.
 */
public final class HandlerRegistry {
	private static HandlerRegistry instance = new HandlerRegistry();

	private InboundActionHandler actionHandler = null;
	private ProcessDataHandler processDataHandler = null;

	private  HandlerRegistry() {
	}

	public static HandlerRegistry getInstance() {
		return instance;
	}

	public InboundActionHandler getActionHandler() {
		// The action handler fails fast when unset, but the process data handler getter returns
		// null instead.
		if (actionHandler == null) {
			throw new RuntimeException("Inbound Action Handler not yet initialized");
		}
		return actionHandler;
	}
	public void setActionHandler(InboundActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}
	public ProcessDataHandler getProcessDataHandler() {
		return processDataHandler;
	}
	public void setProcessDataHandler(ProcessDataHandler processDataHandler) {
		this.processDataHandler = processDataHandler;
	}

}
