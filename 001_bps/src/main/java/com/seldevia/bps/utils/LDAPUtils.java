package com.seldevia.bps.utils;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPUtils { 
	
    public static String lookupLDAPServer(IDfSession session, String lookupDN,
                                          String lookupUserObjAttr) throws DfException, NamingException {
        IDfTypedObject serverConfig =  session.getServerConfig();
        // A null ldap_config_id means no LDAP is configured, and the method returns null.
        String ldapObj_ID = serverConfig.getString("ldap_config_id"); //Any ID from r_ldap_config Object
        if(ldapObj_ID == null) {
            return null;//No LDAP Config has been set up
        }
        IDfPersistentObject ldapObj = session.getObject(new DfId(ldapObj_ID));
        
        String hostName = ldapObj.getString("ldap_host");
        int port = ldapObj.getInt("port_number");
        String bindDN = ldapObj.getString("bind_dn");
        String bindPwd = ldapObj.getString("bind_pwd");
        
        // map_attr and map_val are parallel repeating attributes, and the index found in one is
        // used to read the other.
        int attrIndex = ldapObj.findString("map_attr",lookupUserObjAttr); //Find the corresponding index into map_attr to look up the attribute
        if(attrIndex == -1) {
            return null;//No data for the corresponding attribute is present
        }        
        String attrName = ldapObj.getRepeatingString("map_val",attrIndex);
        // toString throws if the LDAP entry lacks the mapped attribute, because getAttributeValue
        // then fails on a null Attribute.
        return LDAPUtils.getAttributeValue(hostName, port, bindDN, bindPwd, lookupDN, attrName).toString(); 
    }
	
    
    /**
     * This method returns the first value of the attribute of an LDAP node.
     *
     * @param ldapHost is the host of the LDAP server.
     * @param port is the port LDAP server is listening to.
     * @param userDN is the bind DN to access the LDAP server.
     * @param password is the password for userDN to access the LDAP server.
     * @param nodeDn is the DN of the LDAP node whose attribute is required.
     * @param attributeName is the name of the required attribute.
     * @return the value of the required attribute.
     * @throws NamingException
     */
    public static Object getAttributeValue(String ldapHost, int port, String userDN, String password, String nodeDn, String attributeName) throws NamingException {
        DirContext ctx = null;
        try {
            ctx = getInitialDirContext(ldapHost, port, userDN, password);
            Attributes attrs = ctx.getAttributes(nodeDn);

            Attribute attr = attrs.get(attributeName);
            // Only the first value of a multi-valued attribute is returned; an entry without the
            // attribute yields null.
            return attr == null ? null : attr.get(0);
        }
        finally {
            // The context is closed even when the lookup throws, so no LDAP connection is held.
            if(ctx != null)
                ctx.close();
        }
    }
    
    private static DirContext getInitialDirContext(String hostName, int portNo, String userDn, String password) throws NamingException {

        String providerURL = getProviderUrl(hostName, portNo);

        Hashtable<String,String> env = new Hashtable<String,String>();
        // A plain "simple" bind uses the stored bind DN and password.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerURL);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userDn);
        env.put(Context.SECURITY_CREDENTIALS, password);

        return new InitialDirContext(env);
    }
    
    private static String getProviderUrl(String hostName, int portNo) {
        StringBuffer buf = new StringBuffer();
        buf.append("ldap://");
        buf.append(hostName);
        buf.append(":");
        buf.append(portNo);
        buf.append("/");

        String providerUrl = buf.toString();
        return providerUrl;
    }
}
