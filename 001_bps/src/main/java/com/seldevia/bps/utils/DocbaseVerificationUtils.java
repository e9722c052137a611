/*
 * Queries the local DFC client and repositories to report on a deployment. It finds the docbases
 * that have a server on this host, the modules implementing an interface together with their
 * module_description, the server configs of a docbase that sit on this host, and the URI
 * registered for the "do_bpm" app server. Host names are compared after dropping everything from
 * the first dot and ignoring case. Methods that open sessions create a session manager through
 * DocbaseUtils, take one session and release it in finally. Names placed in DQL qualifications
 * pass through escapeDqlLiteral.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfDocbaseMap;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * This Utility contains methods that can be used to verify BPMModule deployment. 
 */
public class DocbaseVerificationUtils {

    /**
     * Returns the list of docbases running on the local host
     */
    public static String[] getDocbasesOnServerHost() throws DfException {
        List<String>  docbasesList = new ArrayList<String>();
        try {
            IDfClient dfc = DfClient.getLocalClient();
            IDfDocbaseMap docbaseMap = dfc.getDocbaseMap();
            // Walks every docbase known to the local client's docbase map and keeps those with a
            // server on this host.
            for(int i=0; i<docbaseMap.getDocbaseCount(); i++) {
                if(isDobaseRunningOnServerHost(docbaseMap.getDocbaseName(i))) {
                    docbasesList.add(docbaseMap.getDocbaseName(i));
                }
            }
        } catch (DfException dfe) {
            // Only the original message is carried over into the new exception, not the original
            // exception object.
            throw new DfException("Failed to get list of docbases using DFC "+dfe.getMessage());
        }
        return docbasesList.toArray(new String[]{});
    }

    public static String[] getModulesImplementingInterface(String docbaseName, String user, String password, String interfaceName) throws DfException {

        IDfSession session = null;
        IDfSessionManager sMgr;
        try {
            // With no user given, the OS account name is used with an empty password.
            if(StringUtils.isEmpty(user)){
                sMgr = DocbaseUtils.createIDfSessionManager(docbaseName, System.getProperty("user.name"), "");
            }else {
                sMgr = DocbaseUtils.createIDfSessionManager(docbaseName, user, password);
            }

        } catch (DfException e) {
            e.printStackTrace();
            throw e;
        }

        try {
            session = sMgr.getSession(docbaseName);
            String [] moduleNames = BOFUtils.getModuleNames(session, interfaceName);

            // Result entries line up by index with moduleNames.
            String [] retValue = new String [moduleNames.length];
            int i = 0;
            for(String moduleName:moduleNames) {
                IDfPersistentObject moduleObj = session.getObjectByQualification("dmc_module where object_name = '"+escapeDqlLiteral(moduleName)+"'");
                // A module "m1" with description "1.0" yields "m1  Version Number:1.0".
                retValue[i] = moduleName + "  Version Number:"+moduleObj.getString("module_description");
                i++;
            }
            return retValue;
        } catch (DfException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(session != null) {
                // Released only when getSession succeeded.
                sMgr.release(session);
            }
        }
    }
    
    public static String[] getServerConfigsForDocbase(String docbase) throws Exception{
        IDfClient dfc = DfClient.getLocalClient();
        IDfTypedObject serverMap  = dfc.getServerMap(docbase);

        List<String> serversList = new ArrayList<String>();
        
        // Reduced to its short form, e.g. "app01.domain" becomes "app01".
        String hostName = InetAddress.getLocalHost().getHostName();
        //Strip DomainName and retain hostname from FQN
        if(hostName.indexOf(".") != -1){
            hostName = hostName.substring(0, hostName.indexOf('.'));
        }
        
        //Return the first server config mapped to the docbase if hostName is empty
        if(hostName == null || hostName.equals("")) {
            // With no usable host name, only the first server name in the map is returned.
            serversList.add(serverMap.getRepeatingString("r_server_name", 0));
        } else {
            //Return only server configs corresponding to the current hostname
            int numberOfServers = serverMap.getValueCount("r_host_name");
            // r_host_name and r_server_name are read in parallel at the same index i.
            for(int i=0; i < numberOfServers; i++) {
                String serverHostName = serverMap.getRepeatingString("r_host_name", i);
                if(serverHostName.indexOf(".") != -1){
                    serverHostName = serverHostName.substring(0, serverHostName.indexOf('.'));
                }
                if(serverHostName.equalsIgnoreCase(hostName)) {
                    serversList.add(serverMap.getRepeatingString("r_server_name", i));                
                }
            }
        }
        return serversList.toArray(new String[]{});
    }
    
    public static String getBPMServletName(String docbaseName, String serverConfigName) throws DfException {

        IDfSession session = null;
        IDfSessionManager sMgr;
        try {
            // The session manager is created for the name docbaseName.serverConfigName under the
            // OS account with an empty password, while the session itself is requested for
            // docbaseName alone.
            sMgr = DocbaseUtils.createIDfSessionManager(docbaseName+"."+serverConfigName, System.getProperty("user.name"), "");
        } catch (DfException e) {
            e.printStackTrace();
            throw e;
        }

        try {
            session = sMgr.getSession(docbaseName);
            IDfPersistentObject serverConfigObj = session.getObjectByQualification("dm_server_config where object_name='" + escapeDqlLiteral(serverConfigName) + "'");

            // findString gives the position of "do_bpm" in the repeating app_server_name, or a
            // negative value when it is absent.
            int indexOfBPM = serverConfigObj.findString("app_server_name", "do_bpm");

            if(indexOfBPM >= 0) {
                // app_server_uri is read at the same index, so the two repeating attributes must
                // stay aligned.
                return serverConfigObj.getRepeatingString("app_server_uri", indexOfBPM);
            } else {
                // A missing servlet is reported as a message string rather than an exception, so
                // callers cannot tell it from a URI by type.
                return "BPM Servlet Not Present in Server Config: "+ serverConfigName;
            }
        } catch (DfException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(session != null) {
                sMgr.release(session);
            }
        }        
    }

    //Doubles single quotes so the value stays inside a DQL string literal
    private static String escapeDqlLiteral(String value) {
        // O'Brien becomes O''Brien; null is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Any failure, whether in host lookup or in DFC, counts as not running here, so that docbase
     * is left out.
     */
    private static boolean isDobaseRunningOnServerHost(String docbase) {

        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            //Strip DomainName and retain hostname from FQN
            if(hostName.indexOf(".") != -1){
                hostName = hostName.substring(0, hostName.indexOf('.'));
            }

            IDfClient dfc = DfClient.getLocalClient();
            IDfTypedObject serverMap  = dfc.getServerMap(docbase);

            int numberOfServers = serverMap.getValueCount("r_host_name");
            for(int i=0; i < numberOfServers; i++) {
                String serverHostName = serverMap.getRepeatingString("r_host_name", i);
                if(serverHostName.indexOf(".") != -1){
                    serverHostName = serverHostName.substring(0, serverHostName.indexOf('.'));
                }
                if(serverHostName.equalsIgnoreCase(hostName)) {
                    // The first matching host is enough.
                    return true;
                }
            }
        } catch (Exception e){
            return false;
        }
        return false;
    }
    
    /**
     * Prints one line per docbase found on this host.
     */
    public static void main (String [] args) throws DfException {

        String[] docbases = DocbaseVerificationUtils.getDocbasesOnServerHost();
        for(String docbase: docbases) {
            System.out.println("docbase name is: "+docbase);
        }

    }
}
