package com.seldevia.bps.inbound;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.services.ResourceContextCreator;
import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract Listener
 */
public abstract class AbstractListener implements Listener {
    private AtomicReference<ListenerState> currentState =
        new AtomicReference<ListenerState>(ListenerState.IDLE);
    protected String listenerName;
    private ResourceContext context;
    private List<ReceiveActivityInfo> recvActInfos;
    private IDfSessionManager manager;
    private String docbaseName;
    private static final int DEFAULT_TIMEOUT = 2;
    private static final int MAX_WAIT_SECS = 600;

    /**
     * This is called when the inbound agent is created, at this point the
     * overriding class has access to the ReceiveActivityInfo objects as that are passed in as
     * an argument. This method is called once.
     * 
     * @param recvActInfo
     * @param manager
     * @param docbaseName
     * @throws Exception
     */
    protected abstract void initialize(List<ReceiveActivityInfo> recvActInfo,
        IDfSessionManager manager, String docbaseName) throws Exception;

    /**
     * This is called when the inbound agent is kicked off -- it's called every time the
     * agent starts processing.
     * 
     * @param context
     * @param actProcessingInfos
     */
    protected abstract void startUpImpl(ResourceContext context,
        List<ActivityProcessingInfo> actProcessingInfos);

    /** Shutdown, only called once during the lifecycle of the inbound agent */
    protected abstract void shutDownImpl();

    /**
     * shutdown is waited till all resources have been shutdown
     * 
     * @return
     */
    protected abstract boolean areResourcesShutdown();
    
    protected abstract DataNodeCreator getDataNodeCreator();

    @Override
    public final void init(List<ReceiveActivityInfo> recvActInfo, IDfSessionManager manager,
        String docbaseName) throws Exception {
        // Only enforced when assertions are enabled; otherwise the name falls back to "" below.
        assert recvActInfo.size() > 0;
        recvActInfos = recvActInfo;
        this.manager = manager;
        this.docbaseName = docbaseName;
        this.manager = manager;
        this.docbaseName = docbaseName;
        // The name comes from the first receive activity only, even when several are passed in.
        listenerName = recvActInfo.size() > 0?recvActInfo.get(0).toString():"";
        System.out.println("Init Listener: " + listenerName);
        DfLogger.info(this, "Init Listener: {0}", new String[]{listenerName}, null);
        initialize(recvActInfo, manager, docbaseName);

    }

    /**
     * Returns a map of config parameter key and the value of the process parameter
     * its value refers to. Only values starting with "$" are resolved; the parameter
     * name is taken from between the first and the last character.
     * 
     * @param configParams
     * @param process
     * @return
     * @throws DfException
     */
    private Map<String, String> getProcessParametersValuesMap(Map<String, String> configParams,
        IDfProcessEx process) throws DfException {
        Map<String, String> processParameterValuesMap = new HashMap<String, String>();
        for (String key : configParams.keySet()) {
            String value = configParams.get(key);
            // Values without a leading "$" are not copied into the result at all.
            if (value.startsWith("$")) {
                // Drops both the leading "$" and the last character, so "$name$" gives "name". A
                // value of just "$" makes the end index 0, below the begin index of 1, and
                // substring throws.
                String parameterName = value.substring(1, value.length() - 1);
                // Only parameters that appear in the process's parameter_name values are resolved;
                // the others are left out of the map rather than mapped to null.
                if (process.findString("parameter_name", parameterName) >= 0) {
                    String parameterValue = ClassConversionUtils
                        .convertToString(process.getPrimitiveParameterValue(parameterName));
                    processParameterValuesMap.put(key, parameterValue);
                }
            } // end if starts with $
        } // end for each procesParam key
        return processParameterValuesMap;
    }

    @Override
    public final void startUp() throws Exception {
        // A listener can only be started from IDLE, including after a completed shutdown, but not
        // while a shutdown is still polling.
        if (getCurrentState() != ListenerState.IDLE) {
            throw new IllegalStateException("Listener: " + getName() + " is not in idle state: "
                + getCurrentState());
        }
        // get a session and for each activity create an ActivityProcessingInfo
        // object
        context = ResourceContextCreator.createResourceContext();
        IDfSession session = null;
        List<ActivityProcessingInfo> infos = new ArrayList<ActivityProcessingInfo>();
        try {
            // This session is used only while building the ActivityProcessingInfo objects and is
            // released before startUpImpl runs.
            session = manager.newSession(docbaseName);
            for (ReceiveActivityInfo receiveActivityInfo : recvActInfos) {
                // create the processing info class and store it
                infos.add(new ActivityProcessingInfo(session, receiveActivityInfo, getDataNodeCreator()));
            }
        } finally {
            // make sure we cleanup our session
            if (session != null) {
                manager.release(session);
            }
        }
        System.out.println("Starting Listener: " + getName());
        DfLogger.info(this, "Starting Listener: {0}", new String[]{getName()}, null);
        startUpImpl(context, infos);
        // RUNNING is set only after startUpImpl returns; if it throws, the state stays IDLE.
        setCurrentState(ListenerState.RUNNING);
    }

    /**
     * Sets the state to shutting down, lets the derived class release its
     * resources and starts a check that sets the state to idle once all
     * resources have been shut down.
     */

    @Override
    public final void shutDown() {
        // Calling this outside RUNNING throws, so waitForShutdown checks the state first.
        if (getCurrentState() != ListenerState.RUNNING) {
            throw new IllegalStateException("Listener: " + getName() + " is not running: "
                + getCurrentState());
        }
        // SHUTTING_DOWN is set before shutDownImpl, so a concurrent startUp is refused while
        // resources are released.
        setCurrentState(ListenerState.SHUTTING_DOWN);
        System.out.println("Shutting down Listener: " + getName());
        DfLogger.info(this, "Shutting down Listener: {0}", new String[]{getName()}, null);
        shutDownImpl();
        checkShutdownComplete();
        System.out.println("Completed Shutting down Listener: " + getName());
        DfLogger.info(this, "Completed Shutting down Listener: {0}", new String[]{getName()}, null);
    }

    /**
     * Terminates resource context and internally state is accordingly set
     * 
     */
    private void setShutDownComplete() {
        // The context is the one made by the last startUp; it is destroyed here before the state
        // goes back to IDLE.
        context.destroy();
        setCurrentState(ListenerState.IDLE);
    }

    private void checkShutdownComplete() {
        // loop in a separate thread till all resources are shut down, then
        // setShutDownComplete sets the state to idle
        Runnable checkState = new Runnable() {
            @Override
            public void run() {
                while (!areResourcesShutdown()) {
                    try {
                        // The poll interval is kept at 2 seconds, matching the sleep in
                        // sleepSmart.
                        Thread.sleep(2000); // sleep for 2 seconds time
                    } catch (InterruptedException e) {
                        // not going to do a thing here
                    }
                }
                // Reached only after areResourcesShutdown returns true; until then the state stays
                // SHUTTING_DOWN and startUp is rejected.
                setShutDownComplete();
            }
        };
        // The polling runs on its own thread so shutDown returns right away; callers that need
        // IDLE have to wait via waitForShutdown.
        new Thread(checkState).start();
    }

/**
 * This is to be called by the host server to do a clean shutdown,
 * All the derived classes must follow this contract. 
 * Checks the state every 2 seconds until the listener is idle.
 */

    @Override
    public final void waitForShutdown() throws InterruptedException {
        if (getCurrentState() == ListenerState.RUNNING) {
            shutDown(); // IDLE state is set once resources are shut down
        }
        // since we can't do a join on this thread
        // we'd have to resort to an ugly sleep and check
        // on each cycle, with an absolute wait limit of 10 minutes
        sleepSmart(MAX_WAIT_SECS);
    }
/**
 * This is to be called by the host server to do a clean shutdown,
 * All the derived classes must follow this contract. 
 * @param timeoutSec when specified a time is specified max wait this will be done
 * @throws InterruptedException
 */
    @Override
    public final void waitForShutdown(int timeoutSec) throws InterruptedException {
        if (getCurrentState() == ListenerState.RUNNING) {
            shutDown(); // IDLE state is set once resources are shut down
        }
        // since we can't do a join on this thread
        // we'd have to resort to an ugly sleep and check
        // on each cycle, with an absolute wait limit if the passed in value is
        // < some sane number
        if (timeoutSec < DEFAULT_TIMEOUT) {
            timeoutSec = DEFAULT_TIMEOUT;
        }
        sleepSmart(timeoutSec);
    }

    private void sleepSmart(int timeoutSec) throws InterruptedException {
        // Cycles of 2 seconds each; 600 gives 300 cycles, 7 gives 3 (integer division). A value of
        // 0 or 1 gives 0 cycles, and the loop then ends only when the state reaches IDLE.
        int totalCycles = timeoutSec / DEFAULT_TIMEOUT;
        boolean exit = false;
        int currCycle = 0;
        do {
            // The state is checked before sleeping, so every call sleeps at least once, even if
            // the listener is already idle.
            if (getCurrentState() == ListenerState.IDLE) {
                exit = true;
            } else if ((currCycle >= totalCycles) && (totalCycles != 0)) {
                exit = true;
            }
            Thread.sleep(2000); // sleep for 2 seconds
            currCycle++;
        } while (!exit);
    }

    @Override
    public String getName() {
        return listenerName;
    }

    @Override
    public boolean isRunning() {
        return currentState.get() == ListenerState.RUNNING;
    }

    /**
     * Returns state of listener
     * 
     * @return
     */
    @Override
    public final ListenerState getCurrentState() {
        return currentState.get();
    }

    @Override
    public abstract boolean isSynchronous();

    /** Sets state of listener */
    private void setCurrentState(ListenerState state) {
        currentState.set(state);
    }

    // /// Protected methods
    protected final ResourceContext getContext() {
        return context;
    }

    protected final String getDocbaseName() {
        return docbaseName;
    }

    protected final IDfSessionManager getManager() {
        return manager;
    }

    protected final List<ReceiveActivityInfo> getRecvActInfos() {
        return recvActInfos;
    }

}
