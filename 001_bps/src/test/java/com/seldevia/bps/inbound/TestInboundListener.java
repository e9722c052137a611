/*
 * Provides a request/reply listener for the tests, driven synchronously through send. On startup
 * each listener registers itself in RUNNING under every activity name it serves, and on shutdown
 * it removes itself again. send looks up the listener and runs a MessageTask on the calling
 * thread. The task reads inputs from the message map and writes outputs into reply, using as key
 * the path held by each MessageNode that getDataNodeCreator produced. It records any processing
 * error instead of throwing it, so a test reads reply and error once send returns.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.inbound.messageStore.MessageStoreConstants;
import com.seldevia.bps.inbound.messageStore.MessageStoreWritable;
import com.seldevia.bps.test.MockInboundListener;
import com.seldevia.bps.utils.XMLUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The listener module of the tests, deployed as "MockInboundRuntimeModule": a request/reply
 * transport whose messages are maps from paths "/msg/&lt;name&gt;" to values, handed over by the
 * tests through {@link #send}.
 */
public class TestInboundListener extends MockInboundListener
{
    /** The running listeners by the names of their activities. */
    static final Map<String, TestInboundListener> RUNNING = new ConcurrentHashMap<String, TestInboundListener>();

    private List<ActivityProcessingInfo> infos;

    @Override
    protected void startUpImpl(ResourceContext context, List<ActivityProcessingInfo> infos)
    {
        super.startUpImpl(context, infos);
        // The infos are kept because every MessageTask built by send passes this list on to
        // AbstractTask.
        this.infos = infos;
        for (ActivityProcessingInfo info : infos)
        {
            // One listener can serve several activities, so it is registered under each name; a
            // later listener with the same activity name replaces the earlier entry.
            RUNNING.put(info.getReceiveActivityInfo().getActivityName(), this);
        }
    }

    @Override
    protected void shutDownImpl()
    {
        // Removing through the values view drops every entry that maps to this listener, whatever
        // the activity names.
        RUNNING.values().removeAll(Collections.singleton(this));
        super.shutDownImpl();
    }

    @Override
    public boolean isSynchronous()
    {
        // Reported as synchronous, which matches send running each task on the caller's thread.
        return true;
    }

    @Override
    protected DataNodeCreator getDataNodeCreator()
    {
        // Each node keeps only its path, which the task uses as the key into both the message and
        // reply maps.
        return new DataNodeCreator()
        {
            public DataNode createDataNode(String path)
            {
                return new MessageNode(path);
            }
        };
    }

    /**
     * Hands a message to the listener of the activity and returns the task, after it ran.
     */
    static MessageTask send(String activityName, String correlationId, Map<String, Object> message)
    {
        // When no listener runs for the activity this is null, and the MessageTask constructor
        // fails when it calls getManager on it.
        TestInboundListener listener = RUNNING.get(activityName);
        MessageTask task = new MessageTask(listener, correlationId, message);
        // The task runs on this thread, so reply and error are already filled when the task is
        // returned.
        task.run();
        return task;
    }

    static class MessageNode implements DataNode
    {
        final String path;

        MessageNode(String path)
        {
            this.path = path;
        }
    }

    static class MessageTask extends AbstractTask implements MessageStoreWritable
    {
        private final String correlationId;

        private final Map<String, Object> message;

        /**
         * A LinkedHashMap keeps the outputs in the order they were written.
         */
        final Map<String, Object> reply = new LinkedHashMap<String, Object>();

        /**
         * This stays null after a run unless doPostProcessing received an error.
         */
        Throwable error;

        MessageTask(TestInboundListener listener, String correlationId, Map<String, Object> message)
        {
            super(listener.getManager(), listener.getDocbaseName(), listener.infos, listener);
            this.correlationId = correlationId;
            this.message = message;
        }

        @Override
        protected String getCorrelationId()
        {
            return correlationId;
        }

        /**
         * Left empty because the task keeps no state for each activity.
         */
        @Override
        public void setProcessingActivity(ActivityProcessingInfo activityProcessingInfo)
        {
        }

        @Override
        public Object getInputNodeValue(DataNode inputDataNode)
        {
            // The cast holds because every node comes from getDataNodeCreator; a path that is
            // absent from the message yields null.
            return message.get(((MessageNode) inputDataNode).path);
        }

        @Override
        protected void setOutputNodeValue(ExecutionContext context, DataNode outputDataNode, Object value,
                int targetWriteOption)
        {
            reply.put(((MessageNode) outputDataNode).path, value);
        }

        @Override
        protected void doPostProcessing(ExecutionContext context, Throwable processMessageError)
        {
            // The error is stored rather than rethrown so that tests can assert on it.
            error = processMessageError;
        }

        /** The message as "&lt;msg fullname="msg"&gt;&lt;v fullname="name" type="Integer"&gt;5&lt;/v&gt;...". */
        public Document getDocumentForMessageStore(File dataDir) throws Exception
        {
            // For each entry, the full-name attribute is the key after its last slash, so
            // "/msg/count" becomes "count" and a key without a slash stays whole. The type
            // attribute is the value's simple class name, for example "Integer". A null value
            // fails at toString.
            Document doc = XMLUtils.getDocumentBuilder().newDocument();
            Element root = doc.createElement("msg");
            root.setAttribute(MessageStoreConstants.MESSAGE_STORE_FULL_NAME, "msg");
            doc.appendChild(root);
            for (Map.Entry<String, Object> entry : message.entrySet())
            {
                Element value = XMLUtils.appendChildElement(root, "v", entry.getValue().toString());
                value.setAttribute(MessageStoreConstants.MESSAGE_STORE_FULL_NAME,
                        entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1));
                value.setAttribute(MessageStoreConstants.MESSAGE_STORE_ELEMENT_TYPE,
                        entry.getValue().getClass().getSimpleName());
            }
            return doc;
        }
    }
}
