package com.seldevia.bps.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seldevia.bps.utils.SetAttributesInListenerTable;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Two inbound instances, each a process of its own, on one docbase: each takes its activities,
 * and when one stops its heartbeat the other claims its listeners.
 */
public class HighAvailabilityTest
{
    private static final String DOCBASE = "HighAvailabilityTest";

    private static final File DIR = new File("target/HighAvailabilityTest").getAbsoluteFile();

    private Process instanceA;

    private Process instanceB;

    /** Runs one inbound instance as its configuration (system properties) says. */
    public static void main(String[] args) throws Exception
    {
        BPSInboundFramework.getInstance().initialize("bps");
        BPSInboundFramework.getInstance().startUp();
    }

    @Test
    public void otherInstanceClaimsTheListenersOfAnInstanceWithoutHeartbeat() throws Exception
    {
        IDfSessionManager sessionManager = InboundFrameworkTest.openDocbase(DOCBASE);
        IDfSession session = sessionManager.newSession(DOCBASE);
        try
        {
            InboundFrameworkTest.deployListenerModule(session);
            // the row whose lock serializes the instances, as a docbase prepared for BPS holds it
            if (session.getObjectByQualification(InstanceTableUtils.INSTANCE_TABLE_NAME + " where instance_name = '"
                    + InstanceTableUtils.GLOBAL_INSTANCE_NAME + "'") == null)
            {
                IDfPersistentObject global = session.newObject(InstanceTableUtils.INSTANCE_TABLE_NAME);
                global.setString("instance_name", InstanceTableUtils.GLOBAL_INSTANCE_NAME);
                global.save();
            }
            InboundFrameworkTest.installProcess(session, "Order", new String[][] { { "Start", "2", "a", "" } });
            InboundFrameworkTest.installProcess(session, "Other", new String[][] { { "Begin", "2", "b", "" } });
            ListenerTableUtils.addListenerEntryToTableIfNotExists(session);
        }
        finally
        {
            sessionManager.release(session);
        }
        DIR.mkdirs();
        File preferred = new File(DIR, "preferred.txt");
        Files.write(preferred.toPath(), "Order::Start::A\nOther::Begin::B\n".getBytes(StandardCharsets.UTF_8));
        SetAttributesInListenerTable.main(new String[] { DOCBASE, "inbound", "secret", preferred.getPath() });

        List<String> outputA = new CopyOnWriteArrayList<String>();
        List<String> outputB = new CopyOnWriteArrayList<String>();
        instanceA = startInstance("A", outputA);
        waitForLine(outputA, "Starting Listener: Process - Order Activity - Start");
        instanceB = startInstance("B", outputB);
        waitForLine(outputB, "Starting Listener: Process - Other Activity - Begin");
        assertFalse(outputA.contains("Starting Listener: Process - Other Activity - Begin"));
        assertFalse(outputB.contains("Starting Listener: Process - Order Activity - Start"));

        instanceA.destroyForcibly().waitFor();
        waitForLine(outputB, "Starting Listener: Process - Order Activity - Start");
        assertEquals("[B]", InboundFrameworkTest.select(sessionManager, DOCBASE, "active_instance",
                "select active_instance from dmc_bps_listener l, dm_activity a where l.listener_act_id = a.r_object_id"
                        + " and a.object_name = 'Start'").toString());
    }

    @After
    public void stopInstances() throws Exception
    {
        for (Process instance : new Process[] { instanceA, instanceB })
        {
            if (instance != null)
            {
                instance.destroyForcibly().waitFor();
            }
        }
    }

    private static Process startInstance(String name, final List<String> output) throws Exception
    {
        File conf = new File(DIR, name);
        conf.mkdirs();
        Files.write(new File(conf, "bps.xml").toPath(), ("<config><instance_name>" + name
                + "</instance_name><ha_enabled>true</ha_enabled><polling_interval>2</polling_interval>"
                + "<connections><docbase-connection><docbase>" + DOCBASE + "</docbase><user>inbound</user>"
                + "<password>secret</password></docbase-connection></connections></config>").getBytes(StandardCharsets.UTF_8));
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dbps.config.dir=" + conf.getPath(),
                "-Ddocbase.dir=" + new File("target/docbases").getAbsolutePath(), HighAvailabilityTest.class.getName())
                .redirectErrorStream(true).start();
        Thread reader = new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                    {
                        output.add(line);
                    }
                }
                catch (Exception e)
                {
                    // the instance was stopped
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private static void waitForLine(final List<String> output, final String line) throws Exception
    {
        InboundFrameworkTest.waitFor(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return output.contains(line);
            }
        });
    }
}
