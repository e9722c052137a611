/*
 * Static helpers that report on the running inbound framework by querying the BPSInboundFramework
 * singleton. They return the docbases it serves, each docbase's listeners, the modules that
 * implement the Listener interface, and the web service endpoint info. startInboundFramework fills
 * the configuration singleton through setters, then calls initialize and startUp on the framework,
 * in that order. main starts the framework and then prints the docbases served and the state of
 * each listener.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bps.inbound.webservice.ListWebservices;
import com.seldevia.bps.utils.DocbaseVerificationUtils;
import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a class to provide utility methods about the BPS Inbound
 * framework
 * 
 */
public class BPSInboundDetails
{

    public static String[] getDocbasesServed()
    {
        return BPSInboundFramework.getInstance().getAllListenerManagers();
    }

    /**
     * Utility method to fetch the listeners of a docbase
     * 
     */
    public static Listener[] getLsnrsForDocbase(String docbaseName)
    {
        // null when the framework has no manager for this docbase, in which case an empty array is
        // returned.
        DocbaseListenerManager docbaseLsnrManager = BPSInboundFramework
                .getInstance().getListenerManager(docbaseName);
        List<Listener> lsnrs = new ArrayList<Listener>();

        if (docbaseLsnrManager != null)
        {
            ListenerKey[] lsnrKeys = docbaseLsnrManager.getAllListeners();

            for (ListenerKey lsnrKey : lsnrKeys)
            {
                // Keys whose listener lookup gives null are skipped, so the result can be shorter
                // than the key list.
                Listener lsnr = docbaseLsnrManager.getListener(lsnrKey);

                if (lsnr != null)
                {
                    lsnrs.add(lsnr);
                }
            }
        }
        return lsnrs.toArray(new Listener[0]);
    }

    public static String[] getInboundModulesForDocbase(String docbaseName)
            throws DfException
    {
        DocbaseInfo info = BPSInboundFramework.getInstance().getDocbaseInfo(
                docbaseName);
        // A docbase with no stored DocbaseInfo yields an empty array rather than an error;
        // otherwise its stored credentials are used to search for modules.
        if (info != null)
        {
            return DocbaseVerificationUtils.getModulesImplementingInterface(
                    docbaseName, info.getUserName(), info.getPassword(),
                    "com.seldevia.bps.inbound.Listener");
        }
        return new String[0];
    }

    public static ListWebservices.WSDLInfo[] getWebServicesInbEndPointInfo()
    {
        return BPSInboundFramework.getInstance()
                .getWebServicesInbEndPointInfo().toArray(
                        new ListWebservices.WSDLInfo[0]);
    }

    /**
     * Utility method to start the inbound framework.
     */
    public static void startInboundFramework()
    {
        BPSInboundFramework framework = BPSInboundFramework.getInstance();
        DocbaseInfo[] docbases = { new DocbaseInfo("BPM_Inbound_D6", "demo_login",
                "<password>", "") };
        // getInstance() without a file name creates an empty configuration if none exists, so no
        // file is read; the settings are placed on it before the framework is initialized.
        BPSInboundConfiguration.getInstance().setFrameworkPollingInterval(30);
        BPSInboundConfiguration.getInstance().setMessageStoreHomeDir(
                "C:\\work\\MessageStore\\docbaseroot");
        BPSInboundConfiguration.getInstance().setDocbasesInfo(docbases);
        framework.initialize(docbases);
        framework.startUp();
    }

    public static void main(String[] args)
    {
        startInboundFramework();

        // Runs after startInboundFramework, so the listing reflects the framework started just
        // above.
        String[] docbasesServed = getDocbasesServed();
        for (String docbase : docbasesServed)
        {
            System.out.println("docbase served by BPS is: " + docbase);
        }

        for (String docbase : docbasesServed)
        {
            Listener[] lsnrs = getLsnrsForDocbase(docbase);
            System.out.println("LSNRS running for docbase: " + docbase);
            for (Listener lsnr : lsnrs)
            {
                System.out.println("lsnr name is : " + lsnr.getName()
                        + " Is Running: " + lsnr.isRunning());
            }
        }
    }

}
