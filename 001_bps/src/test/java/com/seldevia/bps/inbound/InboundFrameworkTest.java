/*
 * Drives the inbound framework end to end on a freshly created docbase. setUp deploys the test
 * listener module, installs an Order process with Start, Wait and Done activities and writes a
 * configuration file; the steps then start the framework, poll for process changes, send messages
 * through the test listener to start workflows and complete correlated workitems, replay stored
 * failed messages, check a refused commit and shut down. The steps share the static framework
 * singleton, the session manager and the message store, so each relies on what earlier steps left.
 * The package-visible helpers are also used by HighAvailabilityTest.
 */
package com.seldevia.bps.inbound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bps.inbound.actionHandler.DocbaseInboundActionHandler;
import com.seldevia.bps.inbound.actionHandler.HandlerRegistry;
import com.seldevia.bps.inbound.actionHandler.InboundActionHandler;
import com.seldevia.bps.inbound.messageStore.MessageStoreProcessor;
import com.seldevia.bps.inbound.utils.InstallationLocator;
import com.seldevia.bps.utils.anttasks.BOFModuleManager;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The inbound framework from its configuration file: listeners of installed processes, workflows
 * started and workitems completed by messages, failed messages stored and replayed, shut down.
 * The steps build on each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InboundFrameworkTest
{
    static final String DOCBASE = "InboundFrameworkTest";

    /**
     * Name under which the test listener is deployed and which the service definitions name as
     * their runtime module.
     */
    static final String MODULE = "MockInboundRuntimeModule";

    private static final File DIR = new File("target/InboundFrameworkTest");

    /**
     * Home of the message store; stored messages sit under docbase, process, activity and error
     * category, as storedMessages and step6 show.
     */
    private static final File STORE = new File(DIR, "store");

    private static IDfSessionManager sessionManager;

    /**
     * One framework instance for all steps, so state set by a step is seen by the next.
     */
    private static BPSInboundFramework framework = BPSInboundFramework.getInstance();

    @BeforeClass
    public static void setUp() throws Exception
    {
        sessionManager = openDocbase(DOCBASE);
        IDfSession session = sessionManager.newSession(DOCBASE);
        try
        {
            deployListenerModule(session);
            // Start (subtype 2) copies orderId and amount from the message into process variables;
            // Wait (subtype 1) copies status in, sends amount back in the reply and correlates on
            // orderId; Done has no service definition.
            installProcess(session, "Order", new String[][] {
                    { "Start", "2", "start",
                            "<InputMsgCopyRules>" + rule("/msg/orderId", "/Process Data/Process Variables/orderId")
                                    + rule("/msg/amount", "/Process Data/Process Variables/amount")
                                    + "</InputMsgCopyRules>" },
                    { "Wait", "1", "wait",
                            "<InputMsgCopyRules>" + rule("/msg/status", "/Process Data/Process Variables/status")
                                    + "</InputMsgCopyRules><OutputMsgCopyRules>"
                                    + rule("/Process Data/Process Variables/amount", "/msg/amount")
                                    + "</OutputMsgCopyRules><CorrelationMsgCopyRules>"
                                    + rule("/msg/orderId", "/Process Data/Process Variables/orderId")
                                    + "</CorrelationMsgCopyRules>" },
                    { "Done", "0", null, null } });
        }
        finally
        {
            sessionManager.release(session);
        }
        // Removes the store and configuration of earlier runs, deleting files before their
        // directories by walking in reverse order.
        if (DIR.exists())
        {
            Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        new File(DIR, "conf").mkdirs();
        // The password is written in plain text; step1 checks that initialize rewrites it
        // encrypted.
        Files.write(new File(DIR, "conf/bps.xml").toPath(), ("<config><instance_name>Main</instance_name>"
                + "<message_store_home_dir>" + STORE.getAbsolutePath() + "</message_store_home_dir>"
                + "<polling_interval>2</polling_interval><connections><docbase-connection><docbase>" + DOCBASE
                + "</docbase><user>inbound</user><password>secret</password><domain/></docbase-connection>"
                + "</connections></config>").getBytes(StandardCharsets.UTF_8));
        // Points the framework at this configuration directory.
        System.setProperty(InstallationLocator.CONFIG_DIR_PROPERTY, new File(DIR, "conf").getPath());
        // the configuration is a singleton of the process: start from none, as a new process does
        Field instance = BPSInboundConfiguration.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void step1_startsTheListenersOfTheInstalledProcesses() throws Exception
    {
        try
        {
            // A configuration name with no file must fail with a FileNotFoundException naming it.
            framework.initialize("nosuch");
            fail("a missing configuration must be reported");
        }
        catch (FileNotFoundException e)
        {
            assertTrue(e.getMessage().contains("nosuch"));
        }
        // a configuration that could not be read is read again by the next start
        try
        {
            BPSInboundConfiguration.getInstance("nosuch");
            fail("a missing configuration must be reported");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("nosuch"));
        }
        framework.initialize("bps");
        String file = new String(Files.readAllBytes(new File(DIR, "conf/bps.xml").toPath()), StandardCharsets.UTF_8);
        // Initializing rewrites the file with the password encrypted, while the framework still
        // hands out the plain value.
        assertTrue(file.contains("encrypted=\"true\"") && !file.contains("secret"));
        assertEquals("secret", framework.getDocbaseInfo(DOCBASE).getPassword());

        framework.startUp();
        assertTrue(framework.getListenerManager(DOCBASE).isRunning());
        // The test listener registers each running instance under its activity's name.
        assertNotNull(TestInboundListener.RUNNING.get("Start"));
        assertNotNull(TestInboundListener.RUNNING.get("Wait"));

        // what the framework serves
        assertArrayEquals(new String[] { DOCBASE }, BPSInboundDetails.getDocbasesServed());
        Listener[] listeners = BPSInboundDetails.getLsnrsForDocbase(DOCBASE);
        // Only Start and Wait have service definitions, so Done gets no listener.
        assertEquals(2, listeners.length);
        assertTrue(listeners[0].isRunning() && listeners[1].isRunning());
        assertTrue(BPSInboundDetails.getInboundModulesForDocbase(DOCBASE)[0].startsWith(MODULE));
    }

    @Test
    public void step2_rePollPicksUpNewProcessesAndDropsRemovedOnes() throws Exception
    {
        // a process whose listener module cannot be created is left out, and the polls go on
        IDfSession session = sessionManager.newSession(DOCBASE);
        IDfProcessEx broken;
        IDfProcessEx process;
        try
        {
            // Broken's activity names a runtime module that was never deployed.
            broken = installProcess(session, "Broken", new String[][] { { "Lost", "2", "lost", "", "NoSuchRuntimeModule" } });
            // Six seconds with a polling interval of 2 in the configuration lets polls meet the
            // broken process alone before Other appears.
            Thread.sleep(6000);
            process = installProcess(session, "Other", new String[][] { { "Begin", "2", "other", "" } });
        }
        finally
        {
            sessionManager.release(session);
        }
        // Begin's listener starting shows that polling went on past the broken process.
        waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return TestInboundListener.RUNNING.containsKey("Begin");
            }
        });
        // Kept to check after removal that its listener was stopped.
        Listener begin = TestInboundListener.RUNNING.get("Begin");
        session = sessionManager.newSession(DOCBASE);
        try
        {
            ((IDfProcessEx) session.getObject(process.getObjectId())).uninstall();
            ((IDfProcessEx) session.getObject(broken.getObjectId())).uninstall();
        }
        finally
        {
            sessionManager.release(session);
        }
        // Once both are uninstalled, only the listeners of Start and Wait remain.
        waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return framework.getListenerManager(DOCBASE).getAllListeners().length == 2;
            }
        });
        // The removed listener has been stopped, not just forgotten.
        assertEquals(ListenerState.IDLE, begin.getCurrentState());
    }

    @Test
    public void step3_messageOnInitiateActivityStartsWorkflow() throws Exception
    {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("/msg/orderId", "A-1");
        message.put("/msg/amount", 5);
        // No error means the Start listener started a workflow.
        assertNull(TestInboundListener.send("Start", null, message).error);

        String workflowId = workflowOf("A-1");
        // The integer 5 is stored and read back through String.valueOf as the text 5.
        assertEquals("5", variable(workflowId, "amount"));
        // The new workflow waits at Wait: one workitem in runtime state 0.
        assertEquals(1, dormantWorkitems(workflowId, "Wait"));
    }

    @Test
    public void step4_messageOnStepActivityCompletesWorkitemOfCorrelatedWorkflow() throws Exception
    {
        // Two workflows wait at Wait; only the one matching the message's orderId may move on.
        startWorkflow("B-1", 7);
        String other = startWorkflow("B-2", 8);

        // by content: the workflow whose orderId is B-2
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("/msg/orderId", "B-2");
        message.put("/msg/status", "paid");
        TestInboundListener.MessageTask task = TestInboundListener.send("Wait", null, message);
        assertNull(task.error);
        // The output rule copies the workflow's amount into the reply: 8 for B-2.
        assertEquals(8, ((Number) task.reply.get("/msg/amount")).intValue());
        assertEquals("paid", variable(other, "status"));
        assertEquals(0, dormantWorkitems(other, "Wait"));
        // B-1 still waits, so the match went by content.
        assertEquals(1, dormantWorkitems(workflowOf("B-1"), "Wait"));

        // by correlation id, which the workflow carries
        String byId = workflowOf("B-1");
        // The message below carries an orderId that matches nothing, so only this identifier can
        // find the workflow.
        setCorrelationIdentifier(byId, "corr-B-1");
        message.put("/msg/orderId", "unknown");
        message.put("/msg/status", "sent");
        assertNull(TestInboundListener.send("Wait", "corr-B-1", message).error);
        assertEquals("sent", variable(byId, "status"));

        // a message without the correlated value matches no workflow
        message.remove("/msg/orderId");
        // Without orderId there is nothing to correlate on; the stored copy is deleted so the next
        // count starts from zero.
        assertTrue(TestInboundListener.send("Wait", null, message).error instanceof NoWorkflowFoundException);
        for (File stored : storedMessages("UNKNOWN_ERROR"))
        {
            stored.delete();
        }

        // no workflow matches
        message.put("/msg/orderId", "C-9");
        assertTrue(TestInboundListener.send("Wait", null, message).error instanceof NoWorkflowFoundException);
        // An unmatched message is stored under the UNKNOWN_ERROR category of Order's Wait.
        assertEquals(1, storedMessages("UNKNOWN_ERROR").length);
    }

    @Test
    public void step5_storedMessageIsReplayedOnceTheWorkflowExists() throws Exception
    {
        // Creating C-9 now gives the message stored by step4 a workflow to reach.
        String workflowId = startWorkflow("C-9", 3);
        // Replays the UNKNOWN_ERROR messages of Order's Wait; the stored status sent reaches C-9
        // and its workitem completes.
        MessageStoreProcessor.main(new String[] { DOCBASE, "Order", "Wait", "UNKNOWN_ERROR" });
        assertEquals("sent", variable(workflowId, "status"));
        assertEquals(0, dormantWorkitems(workflowId, "Wait"));
        // Once replayed, nothing of Order is left in the store.
        assertFalse(new File(STORE, DOCBASE + "/Order").exists());
    }

    @Test
    public void step6_storedMessageReadsTheSchemaDocumentsOfEachNode() throws Exception
    {
        IDfSession session = sessionManager.newSession(DOCBASE);
        IDfProcessEx process;
        try
        {
            // Schema document at /Temp/any.xsd, the path that each schema configuration names.
            IDfSysObject xsd = (IDfSysObject) session.newObject("dm_document");
            xsd.setObjectName("any.xsd");
            xsd.link("/Temp");
            xsd.setContentType("xml");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>".getBytes(StandardCharsets.UTF_8));
            xsd.setContent(content);
            xsd.save();
            // Receive copies orderId, and its second rule runs Count over every order's amount
            // instead of Copy; the schema configurations attach documents at /msg/orders[ALL] and
            // /msg/customer.
            process = installProcess(session, "Batch", new String[][] { { "Receive", "2", "batch",
                    "<InputMsgCopyRules>" + rule("/msg/orderId", "/Process Data/Process Variables/orderId")
                            + rule("/msg/orders[ALL]/order/amount", "/Process Data/Process Variables/amount").replace("Copy", "Count")
                            + "</InputMsgCopyRules><InputSchemaConfigs>" + schema("/msg/orders[ALL]") + schema("/msg/customer")
                            + "</InputSchemaConfigs>" } });
        }
        finally
        {
            sessionManager.release(session);
        }
        // two orders and a customer, each an attached document
        File activity = new File(STORE, DOCBASE + "/Batch/Receive");
        File data = new File(activity, "UNKNOWN_ERROR/data");
        data.mkdirs();
        Files.write(new File(STORE, DOCBASE + "/Batch/ProcessID").toPath(), process.getObjectId().getId().getBytes());
        Files.write(new File(activity, "ActivityID").toPath(), process.getActivityIdByName("Receive").getId().getBytes());
        // Each attached node's value in the stored message is the path of its document file.
        String message = "<msg fullname=\"msg\"><v fullname=\"orderId\" type=\"String\">E-1</v>";
        for (String name : new String[] { "orders", "orders", "customer" })
        {
            File attachment = File.createTempFile(name, ".xml", data);
            Files.write(attachment.toPath(), ("<" + name + "><order><amount>1</amount></order></" + name + ">").getBytes());
            message += "<v fullname=\"" + name + "\">" + attachment.getAbsolutePath() + "</v>";
        }
        Files.write(new File(data.getParentFile(), "m.xml").toPath(), (message + "</msg>").getBytes());

        MessageStoreProcessor.main(new String[] { DOCBASE, "Batch", "Receive", "UNKNOWN_ERROR" });
        // Worked: two orders documents with one amount each give a count of 2; the customer
        // document lies outside the counted path.
        assertEquals("2", variable(workflowOf("E-1"), "amount"));
    }

    @Test
    public void step7_messageWhoseCommitFailsIsNotConsumed() throws Exception
    {
        // The registered handler is kept and restored in finally, so the later step runs with it
        // again.
        InboundActionHandler handler = HandlerRegistry.getInstance().getActionHandler();
        // A handler that refuses every commit.
        HandlerRegistry.getInstance().setActionHandler(new DocbaseInboundActionHandler()
        {
            @Override
            public void commitTransaction(IDfSession session) throws Exception
            {
                throw new DfException("commit refused");
            }
        });
        try
        {
            Map<String, Object> message = new HashMap<String, Object>();
            message.put("/msg/orderId", "D-1");
            message.put("/msg/amount", 1);
            // The commit's message reaches the sender as the error.
            assertEquals("commit refused", TestInboundListener.send("Start", null, message).error.getMessage());
            // No workflow carrying D-1 remains after the refused commit.
            assertEquals(0, select(sessionManager, DOCBASE, "workflow_id",
                    "select workflow_id from dmc_wfsd_element_string where string_value = 'D-1'").size());
        }
        finally
        {
            HandlerRegistry.getInstance().setActionHandler(handler);
        }
    }

    @Test
    public void step8_shutDownStopsTheListeners() throws Exception
    {
        // Taken before shutdown, since the manager is gone afterwards.
        Listener[] listeners = BPSInboundDetails.getLsnrsForDocbase(DOCBASE);
        framework.shutDown();
        assertFalse(framework.isStarted());
        assertNull(framework.getListenerManager(DOCBASE));
        for (Listener listener : listeners)
        {
            assertEquals(ListenerState.IDLE, listener.getCurrentState());
        }
    }

    // ---- the docbase side

    static IDfSessionManager openDocbase(String docbase) throws Exception
    {
        // Deleting the file-backed docbase gives each caller an empty one; the identity inbound
        // with password secret matches the written configurations.
        new File(System.getProperty("docbase.dir"), docbase + ".mv.db").delete();
        IDfSessionManager manager = new SessionManager();
        manager.setIdentity(docbase, new DfLoginInfo("inbound", "secret"));
        return manager;
    }

    /** Deploys the test listener as the module that the activities name, as a deployer does. */
    static void deployListenerModule(IDfSession session) throws Exception
    {
        // Registers TestInboundListener as a standard BOF module implementing Listener, with empty
        // file and name arrays.
        BOFModuleManager.createStandardBOFModule(session, MODULE, TestInboundListener.class.getName(),
                Listener.class.getName(), new File[0], new File[0], new String[0], new File[0], false);
    }

    /**
     * Installs a process with variables orderId, amount and status; each activity is {name, exec
     * subtype, listener configuration value (null: no service definition), mapping rule elements[,
     * runtime module]}.
     */
    static IDfProcessEx installProcess(IDfSession session, String name, String[][] activities) throws Exception
    {
        IDfProcessEx process = (IDfProcessEx) session.newObject("dm_process");
        process.setObjectName(name);
        process.addVariable("orderId", IDfPrimitiveType.STRING);
        process.addVariable("amount", IDfPrimitiveType.INTEGER);
        process.addVariable("status", IDfPrimitiveType.STRING);
        process.save();
        for (String[] activity : activities)
        {
            IDfActivityEx act = (IDfActivityEx) session.newObject("dm_activity");
            act.setObjectName(activity[0]);
            act.setExecSubtype(Integer.parseInt(activity[1]));
            // An activity with null configuration gets no content and so no listener.
            if (activity[2] != null)
            {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The service definition names the runtime module (the fifth element, or MODULE),
                // an ENDPOINT of the third element and a fixed correlation XPath, then the mapping
                // rule elements as given.
                content.write(("<ServiceDefinition><Name>Mock Inbound</Name><RuntimeModuleName>"
                        + (activity.length > 4 ? activity[4] : MODULE)
                        + "</RuntimeModuleName><DesignModuleName>MockDesignModule</DesignModuleName><Configuration>"
                        + "<Parameter><Name>ENDPOINT</Name><Value>" + activity[2] + "</Value><Type/></Parameter>"
                        + "<Parameter><Name>CORRELATION_XPATH</Name><Value>/msg/correlationId</Value><Type/></Parameter>"
                        + "</Configuration>" + activity[3] + "</ServiceDefinition>").getBytes(StandardCharsets.UTF_8));
                act.setContentType("xml");
                act.setContent(content);
            }
            act.save();
            // Each activity is added as a STEP under its own name.
            process.addActivity(activity[0], act.getObjectId(), "STEP", 0);
        }
        process.save();
        // Installed only after every activity is saved and added.
        process.install(true, false);
        return process;
    }

    private static String schema(String targetNodePath)
    {
        // A schema configuration pointing at /Temp/any.xsd for the given node of the service data.
        return "<SchemaConfig><Parameter><Name>SchemaObjectPath</Name><Value>/Temp/any.xsd</Value></Parameter>"
                + "<Parameter><Name>SchemaType</Name><Value>XSD</Value></Parameter><Parameter><Name>TargetNodePath</Name><Value>"
                + targetNodePath + "</Value></Parameter><Parameter><Name>TargetNodePathLocation</Name><Value>SERVICE_DATA</Value>"
                + "</Parameter></SchemaConfig>";
    }

    static String rule(String from, String to)
    {
        // A Copy mapping rule of rule type 2 from one message path to one process path; step6
        // swaps its function name to Count.
        return "<MappingRule><FunctionName>Copy</FunctionName><Location><XPosition>0</XPosition><YPosition>0</YPosition>"
                + "</Location><From><Value>" + from + "</Value></From><To>" + to + "</To>"
                + "<RuleType>2</RuleType><TargetWriteOption>3</TargetWriteOption></MappingRule>";
    }

    private static String startWorkflow(String orderId, int amount) throws Exception
    {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("/msg/orderId", orderId);
        message.put("/msg/amount", amount);
        assertNull(TestInboundListener.send("Start", null, message).error);
        return workflowOf(orderId);
    }

    private static String workflowOf(String orderId) throws Exception
    {
        // Finds the workflow by the string value stored for its orderId; exactly one must match,
        // so each step uses orderIds of its own.
        List<String> ids = select(sessionManager, DOCBASE, "workflow_id", "select workflow_id from dmc_wfsd_element_string where string_value = '" + orderId + "'");
        assertEquals(1, ids.size());
        return ids.get(0);
    }

    private static String variable(String workflowId, String name) throws Exception
    {
        IDfSession session = sessionManager.newSession(DOCBASE);
        try
        {
            IDfWorkflowEx workflow = (IDfWorkflowEx) session.getObject(new DfId(workflowId));
            // String.valueOf turns a null variable into the text null rather than failing.
            return String.valueOf(workflow.getPrimitiveVariableValue(name));
        }
        finally
        {
            sessionManager.release(session);
        }
    }

    private static int dormantWorkitems(String workflowId, String activityName) throws Exception
    {
        // Counts the workflow's workitems in runtime state 0 whose activity has the given name.
        return select(sessionManager, DOCBASE, "r_object_id", "select w.r_object_id from dmi_workitem w, dm_activity a where w.r_workflow_id = '" + workflowId
                + "' and w.r_runtime_state = 0 and w.r_act_def_id = a.r_object_id and a.object_name = '"
                + activityName + "'").size();
    }

    private static void setCorrelationIdentifier(String workflowId, String correlationId) throws Exception
    {
        IDfSession session = sessionManager.newSession(DOCBASE);
        try
        {
            IDfWorkflowEx workflow = (IDfWorkflowEx) session.getObject(new DfId(workflowId));
            workflow.setString("correlation_identifier", correlationId);
            workflow.save();
        }
        finally
        {
            sessionManager.release(session);
        }
    }

    private static File[] storedMessages(String category)
    {
        // Only .xml files count as stored messages, leaving out data folders and id files.
        File[] files = new File(STORE, DOCBASE + "/Order/Wait/" + category).listFiles();
        // listFiles gives null for a missing directory, counted as no messages.
        return files == null ? new File[0] : Arrays.stream(files).filter(f -> f.getName().endsWith(".xml")).toArray(File[]::new);
    }

    static List<String> select(IDfSessionManager sessionManager, String docbase, String column, String dql)
            throws Exception
    {
        IDfSession session = sessionManager.newSession(docbase);
        List<String> values = new ArrayList<String>();
        try
        {
            IDfQuery query = new DfQuery();
            query.setDQL(dql);
            // A read query; each row's value of the named column is collected before the session
            // is released.
            IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (col.next())
            {
                values.add(col.getString(column));
            }
            col.close();
        }
        finally
        {
            sessionManager.release(session);
        }
        return values;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls up to 120 times at 500 ms, about a minute, then checks once more so that a timeout
        // fails the test.
        for (int i = 0; i < 120 && !condition.call(); i++)
        {
            Thread.sleep(500);
        }
        assertTrue(condition.call());
    }
}
