package com.seldevia.bps.inbound;

import com.seldevia.bps.inbound.utils.ConfigFileEncrypter;
import com.seldevia.bps.inbound.utils.InstallationLocator;
import com.seldevia.bps.inbound.utils.PasswordEncryptor;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.common.DfLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for loading bps_inbound configuration information
 * 
 */
public class BPSInboundConfiguration
{

    public static final String BPS_INBOUND_CONFIG_FILE_NAME = "bps";

    public static final String BPS_INSTANCE_NAME_XPATH_EXPRESSION = "/config/instance_name";

    public static final String BPS_HA_ENABLED_XPATH_EXPRESSION = "/config/ha_enabled";

    public static final String DOCBASES_XPATH_EXPRESSION = "/config/connections/docbase-connection";

    public static final String MESSAGE_STORE_HOME_DIR_XPATH_EXPRESSION = "/config/message_store_home_dir";

    public static final String POLLING_INTERVAL_XPATH_EXPRESSION = "/config/polling_interval";

    public static final String CONFIG_PROPERTIES_XPATH_EXPRESSION = "/config/config_properties/property";

    public static final String DOCBASENAME = "docbase";

    public static final String USERNAME = "user";

    public static final String PASSWORD = "password";

    public static final String DOMAIN = "domain";

    public static final String POLLING_INTERVAL = "polling_interval";

    public static final String MESSAGE_STORE_HOME_DIR = "message_store_home_dir";

    public static final String PROPERTY_NAME = "name";

    public static final String PROPERTY_VALUE = "value";

    private String instanceName = null;

    private String messageStoreHomeDir = null;

    /**
     * Only replaced by a successful parse; if the file sets a polling interval that is empty or
     * not a number, the load throws.
     */
    private int frameworkPollingInterval = 300;

    private boolean isHAEnabled = false;

    private DocbaseInfo[] docbasesInfo = null;

    private Map<String, String> configProperties = new LinkedHashMap<String, String>();

    /**
     * A lazily created singleton with no synchronization; two threads calling getInstance at the
     * same time can each create an instance.
     */
    private static BPSInboundConfiguration _instance = null;

    public static final String BPS_DEFAULT_INSTANCE_NAME = "BPS_Instance";

    private BPSInboundConfiguration()
    {
        // empty constructor
    }

    public static BPSInboundConfiguration getInstance(String configFileName)
            throws Exception
    {
        // The file is read only when the instance is first created. A later call with a different
        // file name returns the existing instance unchanged. A load that fails keeps no instance,
        // so the next call reads the file again.
        if (_instance == null)
        {
            BPSInboundConfiguration instance = new BPSInboundConfiguration();
            instance.initializeConfigurationDocument(configFileName);
            _instance = instance;
        }

        return _instance;
    }

    public static BPSInboundConfiguration getInstance()
    {
        if (_instance == null)
        {
            // This overload never reads a file. If it runs first, a later
            // getInstance(configFileName) will not load the file, because the instance already
            // exists.
            _instance = new BPSInboundConfiguration();
        }

        return _instance;
    }

    /**
     * Method for reading the bps_inbound configuration file information into
     * memory.
     * 
     * @param configFileName
     *            String
     * @throws Exception
     *             exception
     */
    public void initializeConfigurationDocument(String configFileName)
            throws Exception
    {
        InputStream configFileStream = null;
        try
        {
            // A null return here means the file was not found, and that is reported as a checked
            // Exception.
            File configFile = InstallationLocator.getConfig(configFileName);

            if (configFile == null)
            { // error in finding config file
                DfLogger
                        .error(
                                BPSInboundConfiguration.class,
                                "Error in finding {0} BPS Inbound configuration file",
                                new String[] { configFileName }, null);

                throw new Exception(
                        "Error in finding BPS Inbound Configuration File - "
                                + configFileName);
            }

            configFileStream = new FileInputStream(configFile);
            Document bpsConfigDoc = XMLUtils.parse(configFileStream);

            // Step 1 - Extract Bps Instance
            instanceName = XMLUtils.getElementValue(bpsConfigDoc,
                    BPS_INSTANCE_NAME_XPATH_EXPRESSION);
            // A missing instance name is not an error; "BPS_Instance" is used in its place.
            if (StringUtils.isEmpty(instanceName))
            {
                DfLogger
                        .warn(
                                BPSInboundConfiguration.class,
                                "Could not find instance_name in BPS Configuration file {0}",
                                new String[] { configFileName },
                                null);
                instanceName = BPS_DEFAULT_INSTANCE_NAME;
            }

            // Step 1b- Find if HA is enabled
            String strHAEnabled = XMLUtils.getElementValue(bpsConfigDoc,
                    BPS_HA_ENABLED_XPATH_EXPRESSION);
            // Only a value equal to "true", ignoring case, enables HA. Anything else leaves the
            // flag at its current value rather than resetting it to false.
            if (!StringUtils.isEmpty(strHAEnabled)
                    && strHAEnabled.equalsIgnoreCase("true"))
            {
                isHAEnabled = true;
            }

            // Step 2 - Extract Message Store Home Dir
            messageStoreHomeDir = XMLUtils.getElementValue(bpsConfigDoc,
                    MESSAGE_STORE_HOME_DIR_XPATH_EXPRESSION);
            // A missing store directory is only logged. It stays null, and failed messages are
            // then not stored.
            if (StringUtils.isEmpty(messageStoreHomeDir))
            {
                DfLogger
                        .warn(
                                BPSInboundConfiguration.class,
                                "Could not find Message Store Home Directory in BPS Inbound Configuration file {0}",
                                new String[] { configFileName }, null);
                DfLogger
                        .warn(
                                BPSInboundConfiguration.class,
                                "Failed messages not stored as message store home directory is not configured",
                                null,
                                null);
            }

            // Step 3 - Extract Polling Interval
            String strPollingInterval = XMLUtils.getElementValue(bpsConfigDoc,
                    POLLING_INTERVAL_XPATH_EXPRESSION);
            if (StringUtils.isEmpty(strPollingInterval))
            { // polling interval is a mandatory parameter
                DfLogger.error(BPSInboundConfiguration.class, "Polling Interval"
                        + " is empty in {0} BPS Inbound configuration file",
                        new String[] { configFile.getAbsolutePath() }, null);
                // Unlike a missing file, a missing or non-numeric polling interval throws an
                // unchecked RuntimeException.
                throw new RuntimeException(
                        "Polling Interval is empty in config file: "
                                + configFile.getAbsolutePath());
            }
            try
            {
                // Any integer is accepted here, including zero and negative values; there is no
                // range check.
                frameworkPollingInterval = Integer.parseInt(strPollingInterval);
            }
            catch (NumberFormatException nfex)
            {
                // not a number.. polling interval mandatory
                throw new RuntimeException(
                        "Polling Interval is not a number in config file: "
                                + configFile.getAbsolutePath());
            }

            // Step 4 - Extract Docbases info
            docbasesInfo = initializeDocbasesInfo(bpsConfigDoc);

            // Step 5- Extract Config Properties
            initializeConfigProperties(bpsConfigDoc);
        }
        finally
        {
            // The stream is closed on both success and failure. An exception from close can hide
            // one thrown earlier in the try block.
            if (configFileStream != null)
            {
                configFileStream.close();
            }
        }
    }

    public Map<String, String> getConfigPropertiesMap()
    {
        // A read-only view of the live map, so later puts show through, but callers cannot change
        // it.
        return Collections.unmodifiableMap(configProperties);
    }

    /**
     * Private utility method for extracting the user-defined config parameters
     * 
     * @param bpsConfigDoc
     *            root document
     * @throws XPathExpressionException
     *             exception
     */
    private void initializeConfigProperties(Document bpsConfigDoc)
            throws XPathExpressionException
    {
        NodeList propertyList = XMLUtils.getElements(bpsConfigDoc,
                CONFIG_PROPERTIES_XPATH_EXPRESSION);

        for (int i = 0; i < propertyList.getLength(); i++)
        {
            Node propertyNode = propertyList.item(i);
            // Properties are kept in document order. A repeated name keeps its first position but
            // takes the later value.
            configProperties.put(XMLUtils
                    .getAttributeValue(propertyNode, PROPERTY_NAME), XMLUtils
                    .getAttributeValue(propertyNode, PROPERTY_VALUE));
        }
    }

    /**
     * Private utility method for initializing the DocbaseInfo object
     * 
     * @param bpsConfigDoc
     *            document node
     * @return DocbaseInfo[]
     * @throws Exception
     *             exception
     */
    private DocbaseInfo[] initializeDocbasesInfo(Document bpsConfigDoc)
            throws Exception
    {
        NodeList docbasesList = XMLUtils.getElements(bpsConfigDoc,
                DOCBASES_XPATH_EXPRESSION);
        DocbaseInfo[] docbases = new DocbaseInfo[docbasesList.getLength()];

        for (int i = 0; i < docbasesList.getLength(); i++)
        {
            Node docbaseConnectionNode = docbasesList.item(i);
            String docbase = XMLUtils.getElementValue(docbaseConnectionNode,
                    DOCBASENAME);
            String user = XMLUtils.getElementValue(docbaseConnectionNode,
                    USERNAME);
            // Passwords are expected to be encrypted in the file and are decrypted as each
            // connection entry is read.
            String decryptedPassword = PasswordEncryptor.getInstance().decrypt(
                    XMLUtils.getElementValue(docbaseConnectionNode, PASSWORD));
            String domain = XMLUtils.getElementValue(docbaseConnectionNode,
                    DOMAIN);
            docbases[i] = new DocbaseInfo(docbase, user, decryptedPassword,
                    domain);
        }
        return docbases;
    }

    /**
     * Returns the Message Store Base Directory
     * 
     * @return String
     */
    public String getMessageStoreBaseDir()
    {
        return messageStoreHomeDir;
    }

    /**
     * Sets the MessageDirectory
     * 
     * @param messageStoreHomeDir
     *            String
     */
    public void setMessageStoreHomeDir(String messageStoreHomeDir)
    {
        this.messageStoreHomeDir = messageStoreHomeDir;
    }

    /**
     * Sets the polling interval
     * 
     * @param frameworkPollingInterval
     *            int
     */
    public void setFrameworkPollingInterval(int frameworkPollingInterval)
    {
        this.frameworkPollingInterval = frameworkPollingInterval;
    }

    /**
     * Returns the polling interval
     * 
     * @return int
     */
    public int getFrameworkPollingInterval()
    {
        return frameworkPollingInterval;
    }

    /**
     * Returns the instance name
     * 
     * @return instanceName
     */
    public String getInstanceName()
    {
        return instanceName;
    }

    /**
     * Sets the instance name of the BPS
     * 
     * @param instanceName
     *            String
     */
    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    /**
     * Returns the HA enabled param
     */
    public boolean isHAEnabled()
    {
        return isHAEnabled;
    }

    public void setHAEnabled(boolean haEnabled)
    {
        this.isHAEnabled = haEnabled;
    }

    /**
     * Sets the docbases information
     * 
     * @param docbases
     *            DocbaseInfo[]
     */
    public void setDocbasesInfo(DocbaseInfo[] docbases)
    {
        docbasesInfo = docbases;
    }

    /**
     * Returns the array of docbases information.
     * 
     * @return DocbaseInfo[]
     */
    public DocbaseInfo[] getDocbasesInfo()
    {
        return docbasesInfo;
    }

    /**
     * Returns the user name of the specified docbase
     * 
     * @param docbase
     *            String
     * @return String
     * @throws Exception
     *             exception
     */
    public String getUserNameForDocbase(String docbase) throws Exception
    {
        // Matches docbase names exactly and case-sensitively. If the docbases were never set, the
        // loop throws NullPointerException.
        for (DocbaseInfo dbInfo : docbasesInfo)
        {
            if (dbInfo.getDocbaseName().equals(docbase))
            {
                return dbInfo.getUserName();
            }
        }
        throw new Exception(
                "Username not found for the docbase "
                        + docbase
                        + ". The inbound application server may not be configured for this docbase");
    }

    /**
     * Returns the password of the specified docbase.
     * 
     * @param docbase
     *            String
     * @return String
     * @throws Exception
     *             exception
     */
    public String getPasswordForDocbase(String docbase) throws Exception
    {
        for (DocbaseInfo dbInfo : docbasesInfo)
        {
            if (dbInfo.getDocbaseName().equals(docbase))
            {
                return dbInfo.getPassword();
            }
        }
        throw new Exception(
                "Password not found for the docbase "
                        + docbase
                        + ". The inbound application server may not be configured for this docbase");
    }

    /**
     * Encrypts the passwords in the "bps" file before loading it, so the decrypt step in
     * initializeDocbasesInfo receives encrypted values.
     */
    public static void main(String[] args)
    {
        try
        {
            // encrypt the passwords in the config file before loading it
            ConfigFileEncrypter.encryptConfigFile("bps");

            BPSInboundConfiguration bpsConfig = getInstance("bps");
            bpsConfig.getDocbasesInfo();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
