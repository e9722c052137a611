/*
 * Builds workflow activity templates in a docbase. Each template is a dm_activity object whose
 * content is the serialized form of a ServiceDefinition. main reads the docbase name, user and
 * password, gets a session manager, and constructs the class, which fills three static fields that
 * every other member reads. It then runs the xPression builder inside try/finally so that destroy
 * hands the shared session back. Every template builder follows the same steps: build a
 * ServiceDefinition, call save, apply one of the set* helpers to make the activity automatic, step
 * or initiate, and save again. Icons are stored beforehand by addImage, which opens its own
 * short-lived sessions, so the constructor must run before any builder and destroy must run last.
 */
package com.seldevia.bps.utils;

import com.seldevia.bps.MappingRule;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceDefinitionConfigError;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.bps.functions.FunctionLocator;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility to populate a Documentum Docbase with ServiceDefinitions (i.e. the
 * activity templates). The ServiceDefinition object contains the information
 * stored as the content of an activity template.
 * 
 * Run this as follows:
 * 
 * + Pass docbasename, username and password as arguments + Some templates
 * delete existing service definitions with the same name in the docbase, so
 * ensure that it is not running against production Docbase + This class does
 * not version the service definition.
 */
public class PopulateServiceDefinition
{
    /**
     * Repository name passed to the constructor. The image helpers pass it to
     * sessionMgr.getSession so that each of them opens its own session, separate from the shared
     * one.
     */
    private static String docbaseName;
    /**
     * Session manager passed to the constructor. It supplies the long-lived session and the
     * short-lived sessions the image helpers use. It takes them back in destroy and in the finally
     * blocks of createImageInDocbase and getImageFromDocbase.
     */
    private static IDfSessionManager sessionMgr;
    /**
     * Session taken once in the constructor. save, delete and getBPSIntegrationMethod use it for
     * all template work, and destroy returns it to the manager, so it is valid only between those
     * two points.
     */
    private static IDfSession session;

    /**
     * Constructs a new PopulateServiceDefinition object to be used to populate
     * service definitions in a given docbase with the corresponding session
     * manager; the local variable session is set to the session of the session
     * manager for the docbase.
     * 
     * @param sessionMgr
     *            A Session Manager object for a session with the given docbase.
     * @param docbaseName
     *            The name of the docbase requiring service definitions.
     * 
     * @throws DfServiceException
     *             if a session cannot be obtained from the docbase.
     * @throws Exception
     *             if a problem occurred constructing a session for the docbase.
     */
    public PopulateServiceDefinition(
            IDfSessionManager sessionMgr,
            String docbaseName)
            throws DfServiceException, Exception
    {
        // All three fields are static, so these assignments are what the static image helpers
        // read. Building a second instance would overwrite them, including the session that the
        // first instance's destroy would later release.
        PopulateServiceDefinition.sessionMgr = sessionMgr;
        PopulateServiceDefinition.docbaseName = docbaseName;
        PopulateServiceDefinition.session = sessionMgr.getSession(docbaseName);
    }

    /**
     * Serializes the given service definition to the folder with the given name
     * as an activity template with the given name.
     * 
     * @param activityName
     *            The name to be given to the activity template.
     * @param serviceDefinition
     *            The ServiceDefinition object describing the structure of the
     *            activity template.
     * @param folderName
     *            The name of the folder in which the activity template is to be
     *            created.
     * 
     * @return The saved activity template.
     * 
     * @throws IOException
     *             if an I/O error occurred.
     * @throws DfException
     *             if an error occurred from the Documentum platform when
     *             serializing the activity template.
     * @throws ServiceDefinitionConfigError
     *             if an internal error occurred from the marshalling of the
     *             service definition.
     */
    public IDfActivity save(
            String activityName,
            ServiceDefinition serviceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Creates a fresh dm_activity named activityName and writes the ServiceDefinition through
        // ServiceDefinitionDAO into an in-memory buffer. It stores those bytes as the activity's
        // xml content, links the object into folderName and saves it. It does not look for an
        // existing template with the same name, so builders that want a single copy call delete
        // first. The returned activity is persistent but has no exec type, performer or image yet;
        // callers set those and save again.
        final IDfActivity activity = (IDfActivity) session
                .newObject("dm_activity");
        activity.setObjectName(activityName);
        final ServiceDefinitionDAO serviceDefDAO = new ServiceDefinitionDAO();
        // The DAO writes into this buffer. The same bytes become the activity content and are also
        // printed below, so the two always match.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        serviceDefDAO.save(
                serviceDefinition,
                os);
        activity.setContentType("xml");
        activity.setContent(os);
        // folderName is a repository folder path. main passes /System/Workflow/Activity
        // Templates/Integration, so every template from one run ends up side by side there.
        activity.link(folderName);
        // Echoes the serialized definition to standard output, one dump per saved template.
        // ByteArrayOutputStream.toString uses the platform default charset to turn the bytes into
        // text.
        System.out.println(os.toString());
        // This first save makes the object persistent. Every later change by the caller, such as
        // exec type or special app, is written only by the caller's own save.
        activity.save();
        
        return activity;

    }

    /**
     * Runs a read query on the shared session for the object id of the dm_method named
     * BPSIntegration. setAsAutomaticActivity wraps the result in a DfId for every automatic
     * template, so that method has to exist in the docbase before any automatic template is built.
     * A new query runs on every call; nothing is cached between templates.
     */
    private String getBPSIntegrationMethod() throws DfException
    {
        final IDfQuery query = new DfQuery();
        query.setDQL("select r_object_id from dm_method where object_name='BPSIntegration'");
        final IDfCollection coll = query.execute(session,
                IDfQuery.DF_READ_QUERY);

        String methodId = null;

        // Only the first matching row is used. If no method has that name, methodId stays null
        // and null is returned.
        if (coll.next())
        {
            methodId = coll
                    .getString("r_object_id");
        }

        // The collection is closed after at most one row has been read, whether or not a row was
        // found, so it does not stay open on the shared session.
        coll.close();

        return methodId;
    }

    /**
     * checks the command line arguments for the appropriate arguments to use to
     * serialize activity templates in a docbase, creates an
     * PopulateServiceDefinition object to be used to serialize activity
     * templates in the given docbase, and any activity templates needed are
     * created in the docbase.
     * 
     * @param args
     *            A String array containing the name of the docbase, the name of
     *            the user, and the user password.
     * 
     * @throws Exception
     *             if an error occurred from the Documentum platform.
     */
    public static void main(
            String[] args)
            throws Exception
    {
        // With fewer than three arguments, the usage text is printed and the program exits with
        // status 1. Arguments after the third are not read by this method.
        if (args.length < 3)
        {
            System.out
                    .println("Usage: PopulateServiceDefinition <docbasename> <username> <password> <commaseparatedServices");
            System.out
                    .println("example:  BPM_Inbound_D6 tuser1 tuser1 jms,http,email,ftp");
            // The exit happens before any session manager exists, so there is nothing to release
            // on this path.
            System.exit(1);
        }

        String docbaseName = args[0];
        String userName = args[1];
        String password = args[2];
        String serviceNames = "";
        // Every template built in this run is linked into this folder through save.
        String folderName = "/System/Workflow/Activity Templates/Integration";

        // The credentials go only into the session manager. The class keeps no user name or
        // password of its own.
        IDfSessionManager sMgr = DocbaseUtils.createIDfSessionManager(
                docbaseName,
                userName,
                password);

        // Building the instance fills the static fields that addImage and the other static helpers
        // depend on, so it has to come before any template builder runs.
        PopulateServiceDefinition populateServiceDefinition = new PopulateServiceDefinition(
                sMgr,
                docbaseName);

        // The try starts only after the constructor has taken the session, so the finally block
        // has a session to release even if the builder throws.
        try
        {
            // This run builds only the two xPression templates. The folder path is handed through
            // to save for each of them.
            createXpressionActTemplate(populateServiceDefinition, folderName);
        }
        finally
        {
            // Gives back the session taken in the constructor, also after an exception.
            populateServiceDefinition.destroy();
        }
    }

    /**
     * Returns the shared session to the manager. It must be the last call, because save, delete
     * and getBPSIntegrationMethod all use that session.
     */
    private void destroy()
    {
        sessionMgr.release(session);
    }

    /**
     * Replaces the Create Folder template. Any template of that name in the folder is removed
     * first, then a new automatic activity is saved, validated and installed. Its definition
     * carries no config params and two empty mapping-rule arrays.
     */
    private static void createFolderActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for folder create activity
        {
            String activityName = "Create Folder Template";
            String runtimeModuleName = "CreateFolderTemplateRuntimeModule";
            String designModuleName = "CreateFolderTemplateDesignModule";
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    new HashMap(),
                    new MappingRule[0],
                    new MappingRule[0]);
            // Running delete before save keeps a single Create Folder template in the folder, even
            // when this builder runs again.
            populateServiceDefinition.delete(
                    activityName,
                    folderName);
            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            // The exec settings must be in place before the save, validate and install that
            // follow, since those act on the activity as it stands after this call.
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            // Writes the exec settings. validate and install then act on the saved object, and
            // install brings it to the installed state that delete checks before destroying.
            activity.save();
            activity.validate();
            activity.install();
        }

    }

    /**
     * Builds two automatic templates that share the xPression runtime and design modules. They
     * differ only in name, image and the CUSTOMERDATA_INPUT_METHOD value: THROUGH_MAPPER for the
     * normal template and MANUAL_INPUT for the advanced one. Each image is stored right before the
     * template that names it. No delete runs first, so templates of the same name from earlier
     * runs remain in the folder next to the new ones.
     */
    private static void createXpressionActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the normal mode activity
        addImage(
                "XPRESSION_PUBLISH.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\xpression-publish-docs.gif");

        // create template for X-Publish activity
        // normal mode
        {
            // The activity name is also the object name that save gives the template, and the name
            // that delete would look up.
            String activityName = "xPression Publish Document";
            String runtimeModuleName = "xPressionRuntimeModule";
            String designModuleName = "xPressionDesignModule";
            // Config params are plain string pairs handed to the ServiceDefinition that save
            // serializes. This one holds a single entry.
            Map configParams = new HashMap();
            configParams
                    .put(
                            "CUSTOMERDATA_INPUT_METHOD",
                            "THROUGH_MAPPER");
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // save returns the already persisted activity. The calls below change it in memory
            // until the next save.
            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            // The special app is the object name of the image stored by the addImage call above,
            // not a file path.
            activity
                    .setSpecialApp("XPRESSION_PUBLISH.GIF");
            // Writes the exec settings and image name, then validates and installs, as the other
            // builders that end with install do.
            activity.save();
            activity.validate();
            activity.install();
        }

        // Advanced mode
        addImage(
                "XPRESSION_PUBLISH_ADV.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\xpression-publish-docs-adv.gif");
        {
            // Same runtime and design modules as the normal template. Only the name, the image and
            // the input-method value below differ.
            String activityName = "xPression Publish Document - Advanced";
            String runtimeModuleName = "xPressionRuntimeModule";
            String designModuleName = "xPressionDesignModule";
            Map configParams = new HashMap();
            // MANUAL_INPUT here against THROUGH_MAPPER in the normal template is the only config
            // difference between the two definitions.
            configParams
                    .put(
                            "CUSTOMERDATA_INPUT_METHOD",
                            "MANUAL_INPUT");
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("XPRESSION_PUBLISH_ADV.GIF");
            activity.save();
            activity.validate();
            activity.install();
        }
    }

    /**
     * Replaces the iCalendar template with the same steps as createFolderActTemplate: delete,
     * save, mark automatic, save, validate, install. No image is stored and no special app is set.
     */
    private static void createICalActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for iCalendar activity
        {
            String activityName = "iCalendar";
            String runtimeModuleName = "iCalendarRuntimeModule";
            String designModuleName = "iCalendarDesignModule";
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    new HashMap(),
                    new MappingRule[0],
                    new MappingRule[0]);
            // Removes an existing iCalendar template in the folder, installed or not, so the save
            // below leaves one copy.
            populateServiceDefinition.delete(
                    activityName,
                    folderName);
            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity.save();
            activity.validate();
            activity.install();
        }

    }

    /**
     * Replaces the FTP Read template with the same delete, save, mark automatic, save, validate
     * and install steps. It has no config params, no rules and no image.
     */
    private static void createFTPReadActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for FTP Read activity
        {
            String activityName = "FTP Read";
            String runtimeModuleName = "FTPReadRuntimeModule";
            String designModuleName = "FTPReadDesignModule";
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    new HashMap(),
                    new MappingRule[0],
                    new MappingRule[0]);
            populateServiceDefinition.delete(
                    activityName,
                    folderName);
            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity.save();
            activity.validate();
            activity.install();
        }

    }

    /**
     * Removes one template by name from one folder, using the shared session. If nothing matches,
     * nothing happens. If an activity is found, it is uninstalled when installed and then
     * destroyed. Only the single object returned by the lookup is removed.
     */
    private void delete(
            String name,
            String folderName)
            throws DfException
    {

        // The qualification limits the match to dm_activity objects filed in folderName whose
        // object_name equals name.
        IDfActivity activity = (IDfActivity) session
                .getObjectByQualification("dm_activity where FOLDER('"
                        + folderName + "') and object_name='" + name + "'");
        if (activity != null)
        {
            // an installed template has to be uninstalled before it can be destroyed
            if (activity
                    .getInt("r_definition_state") == 2)
            {
                activity.uninstall();
            }
            // destroy runs whatever the state. Only the installed state needs the uninstall step
            // before it.
            activity.destroy();
        }
    }

    /**
     * Builds the Web Service Inbound step and initiate templates. Both use the same modules with
     * empty config params and are run by the named inbound performer. They are saved without
     * validate or install. Both images are stored before either template names them.
     */
    private static void createWSInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the step and the initiate activities
        addImage(
                "WS-IN-ST.PNG",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\WS_IN_ST.png");
        addImage(
                "WS-IN-IN.PNG",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\WS_IN_IN.png");

        // create template for Web Service Inbound step
        {
            // The step template is marked with setAsStepActivity, the initiate template below with
            // setAsInitiateActivity.
            String activityName = "Web Service Inbound - Step";
            String runtimeModuleName = "WebServiceInboundRuntimeModule";
            String designModuleName = "WebServiceInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // Inbound templates are not passed to setAsAutomaticActivity, so they get no exec
            // method or timeout.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            // These settings exist only in memory until the act.save below writes them together
            // with the special app.
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("WS-IN-ST.PNG");
            act.save();
        }
        {
            // The initiate template differs from the step template only in name, in the subtype
            // set by setAsInitiateActivity, and in its image.
            String activityName = "Web Service Inbound - Initiate";

            String runtimeModuleName = "WebServiceInboundRuntimeModule";
            String designModuleName = "WebServiceInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("WS-IN-IN.PNG");
            act2.save();
        }
    }

    /**
     * Builds DQL Read and DQL Write as automatic templates that share one runtime module and one
     * design module. Apart from the name, the only difference is ACTIVITY_TYPE_CONFIG_PARAM set to
     * READ or WRITE. Both definitions are built before either is saved. Neither template gets an
     * image, validation or install.
     */
    private static void createDQLOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for DQL Activity
        String dqlReadActName = "DQL Read";
        String dqlWriteActName = "DQL Write";
        String runtimeModuleName = "DQLOutboundRuntimeModule";
        String dqlDesignModuleName = "DQLOutboundDesignModule";

        // Typed maps are used here; the value of ACTIVITY_TYPE_CONFIG_PARAM is what separates the
        // read and write definitions.
        Map<String, String> dqlReadConfigParams = new HashMap<String, String>();
        dqlReadConfigParams
                .put(
                        "ACTIVITY_TYPE_CONFIG_PARAM",
                        "READ");
        ServiceDefinition dqlReadServDef = new ServiceDefinition(
                dqlReadActName,
                runtimeModuleName,
                dqlDesignModuleName,
                dqlReadConfigParams,
                new MappingRule[0],
                new MappingRule[0]);
        
        Map<String, String> dqlWriteConfigParams = new HashMap<String, String>();
        dqlWriteConfigParams
                .put(
                        "ACTIVITY_TYPE_CONFIG_PARAM",
                        "WRITE");
        ServiceDefinition dqlWriteServDef = new ServiceDefinition(
                dqlWriteActName,
                runtimeModuleName,
                dqlDesignModuleName,
                dqlWriteConfigParams,
                new MappingRule[0],
                new MappingRule[0]);

        // The read template is saved, marked automatic and saved again before the write template
        // starts.
        IDfActivity activity = populateServiceDefinition.save(
                dqlReadActName,
                dqlReadServDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();

        // The variable is reused for the second template. The first has already been written by
        // its own save, so nothing is lost.
        activity = populateServiceDefinition.save(
                dqlWriteActName,
                dqlWriteServDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();
        
    }
    
    /**
     * Builds the DQL Inbound step and initiate templates on the DQL inbound modules. Both are run
     * by the named inbound performer and saved without validate or install. Only the step image is
     * stored by this method.
     */
    private static void createDQLInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the step activity
        addImage(
                "DB-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\DB_IN_ST.gif");
        
        // create template for DQL Activity - Step Activity
        {
            String activityName = "DQL Inbound - Step";
            String runtimeModuleName = "DQLInboundRuntimeModule";
            String designModuleName = "DQLInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // The step template follows the same sequence as the other inbound builders: save,
            // mark as step, set performer, set image, save.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("DB-IN-ST.GIF");
            act.save();
        }
        // Initiate Activity
        {
            String activityName = "DQL Inbound - Initiate";

            String runtimeModuleName = "DQLInboundRuntimeModule";
            String designModuleName = "DQLInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // The initiate template shares the modules with the step template and differs in name,
            // subtype and special app.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("DB-IN-IN.GIF");
            act2.save();
        }
    }
    

    /**
     * Builds two automatic Lifecycle templates on the same modules. Lifecycle carries
     * LIFECYCLE_ACT_TEMPLATE_TYPE_CONFIG_PARAM set to ACT_TEMPLATE_TYPE_ACTION and shows
     * promote.gif. Lifecycle Apply carries ACT_TEMPLATE_TYPE_APPLY and shows applylifecycle.gif.
     * Both images are stored before either template is saved.
     */
    private static void createLifecycleOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the apply and the action activities
        addImage(
                "applylifecycle.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\applylifecycle.gif");

        addImage(
                "promote.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\promote.gif");
        // create template for Lifecycle Activity
        String lifecycleActName = "Lifecycle";
        String lifecycleApplyActName = "Lifecycle Apply";
        String runtimeModuleName = "LifecycleOutboundRuntimeModule";
        String designModuleName = "LifecycleOutboundDesignModule";
    
        // Both definitions are built before either template is saved; the config value is the only
        // difference in their content besides the name.
        Map<String, String> lifecycleConfigParams = new HashMap<String, String>();
        lifecycleConfigParams
                .put(
                        "LIFECYCLE_ACT_TEMPLATE_TYPE_CONFIG_PARAM",
                        "ACT_TEMPLATE_TYPE_ACTION");
        ServiceDefinition lifecycleServiceDef = new ServiceDefinition(
                lifecycleActName,
                runtimeModuleName,
                designModuleName,
                lifecycleConfigParams,
                new MappingRule[0],
                new MappingRule[0]);
        
        Map<String, String> lifecycleApplyConfigParams = new HashMap<String, String>();
        lifecycleApplyConfigParams
                .put(
                        "LIFECYCLE_ACT_TEMPLATE_TYPE_CONFIG_PARAM",
                        "ACT_TEMPLATE_TYPE_APPLY");
        ServiceDefinition lifecycleApplyServiceDef = new ServiceDefinition(
                lifecycleApplyActName,
                runtimeModuleName,
                designModuleName,
                lifecycleApplyConfigParams,
                new MappingRule[0],
                new MappingRule[0]);
        
        // The action template is saved, made automatic, given its image and saved again before the
        // apply template is created.
        IDfActivity activity = populateServiceDefinition.save(
                lifecycleActName,
                lifecycleServiceDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        // The action template uses promote.gif and the apply template below uses
        // applylifecycle.gif, both stored by the addImage calls at the top.
        activity.setSpecialApp("promote.gif");
        activity.save();
        
        activity = populateServiceDefinition.save(
                lifecycleApplyActName,
                lifecycleApplyServiceDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.setSpecialApp("applylifecycle.gif");
        activity.save();
        
    }


    /**
     * Builds one automatic Web Service template with no config params, rules or image. It is saved
     * twice but neither validated nor installed.
     */
    private static void createWSActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {

        // create template for W/S Activity
        String activityName = "Web Service";
        String runtimeModuleName = "WebServiceRuntimeModule";
        String designModuleName = "WebServiceDesignModule";
        ServiceDefinition serviceDefinition = new ServiceDefinition(
                activityName,
                runtimeModuleName,
                designModuleName,
                new HashMap(),
                new MappingRule[0],
                new MappingRule[0]);
        IDfActivity activity = populateServiceDefinition.save(
                activityName,
                serviceDefinition,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();

    }

    /**
     * Builds the Email Inbound step and initiate templates. It follows the same steps as
     * createWSInboundActTemplate, with the email inbound modules and the two email images stored
     * first.
     */
    private static void createEMailInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the step and the initiate activities
        addImage(
                "EMAIL-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\email_step.gif");
        addImage(
                "EMAIL-IN-IN.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\email_inbound.gif");
        // create template for Email Activity
        {
            String activityName = "Email Inbound - Step";
            String runtimeModuleName = "EmailInboundRuntimeModule";
            String designModuleName = "EmailInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // Step template: marked as step, given the inbound performer and the EMAIL-IN-ST.GIF
            // image, then saved.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("EMAIL-IN-ST.GIF");
            act.save();
        }
        {
            String activityName = "Email Inbound - Initiate";
            String runtimeModuleName = "EmailInboundRuntimeModule";
            String designModuleName = "EmailInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // Initiate template: the same modules as the step template, marked with subtype 2
            // through setAsInitiateActivity and shown with EMAIL-IN-IN.GIF.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("EMAIL-IN-IN.GIF");
            act2.save();

        }
    }

    /**
     * Builds the JMS Inbound step and initiate templates, both run by the named inbound performer
     * and shown with the two JMS images stored first. Unlike the other inbound pairs, both
     * definitions carry a config param.
     */
    private static void createJMSInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the step and the initiate activities
        addImage(
                "JMS-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\JMS_step.gif");
        addImage(
                "JMS-IN-IN.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\JMS_inbound.gif");

        {
            String activityName = "JMS Inbound - Step";

            String runtimeModuleName = "JMSInboundRuntimeModule";
            String designModuleName = "JMSInboundDesignModule";
            Map configParams = new HashMap();
            // The worker thread count is stored as the string 1, like every config value in this
            // class. Both JMS inbound templates set the same value.
            configParams
                    .put(
                            "CFG_JMS_WORKER_THREADS_CONFIG_PARAM",
                            "1");
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("JMS-IN-ST.GIF");
            act.save();

        }
        {
            String activityName = "JMS Inbound - Initiate";

            String runtimeModuleName = "JMSInboundRuntimeModule";
            String designModuleName = "JMSInboundDesignModule";
            Map configParams = new HashMap();
            configParams
                    .put(
                            "CFG_JMS_WORKER_THREADS_CONFIG_PARAM",
                            "1");
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // The initiate definition repeats the step definition's modules and config map, so a
            // change to the thread count has to be made in both blocks.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("JMS-IN-IN.GIF");
            act2.save();

        }
    }

    /**
     * Builds the DB Inbound step and initiate templates on the DB inbound modules with empty
     * config params. It stores both DB images first and saves both templates without validate or
     * install.
     */
    private static void createDBInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the step and the initiate activities
        addImage(
                "DB-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\DB_IN_ST.gif");
        addImage(
                "DB-IN-IN.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\DB_IN_IN.gif");
        // create template for DB Activity
        // create template for Database Activity - Step Activity
        {
            String activityName = "DB Inbound - Step";
            String runtimeModuleName = "DBInboundRuntimeModule";
            String designModuleName = "DBInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // Same step sequence as the other inbound builders: save, step marking, inbound
            // performer, image, save.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("DB-IN-ST.GIF");
            act.save();
        }
        // Initiate Activity
        {
            String activityName = "DB Inbound - Initiate";

            String runtimeModuleName = "DBInboundRuntimeModule";
            String designModuleName = "DBInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // The initiate template uses DB-IN-IN.GIF, stored at the top of this method.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("DB-IN-IN.GIF");
            act2.save();
        }
    }

    /**
     * Builds the Mock Inbound step and initiate templates. Unlike the other inbound pairs, it
     * stores no image and sets no special app. Both use the mock inbound runtime module with
     * MockDesignModule.
     */
    private static void createMockInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for Mock Inbound - Step Activity
        {
            String activityName = "Mock Inbound - Step";
            String runtimeModuleName = "MockInboundRuntimeModule";
            String designModuleName = "MockDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            // The step template still gets the step marking and the named inbound performer, like
            // the other inbound step templates.
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // A single save writes the exec type, subtype and performer; no image name is set.
            act.save();
        }
        // Initiate Activity
        {
            String activityName = "Mock Inbound - Initiate";

            String runtimeModuleName = "MockInboundRuntimeModule";
            String designModuleName = "MockDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            act2.save();
        }
    }

    /**
     * Builds the HTTP Inbound step and initiate templates on the HTTP inbound modules. It stores
     * both HTTP images first and saves each template with the inbound performer, without validate
     * or install.
     */
    private static void createHTTPInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icons for the step and the initiate activities
        addImage(
                "HTTP-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\HTTP_step.gif");
        addImage(
                "HTTP-IN-IN.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\HTTP_inbound.gif");
        // create template for HTTP Activity
        // create template for HTTP Activity - Step Activity
        {
            String activityName = "HTTP Inbound - Step";
            String runtimeModuleName = "HTTPInboundRuntimeModule";
            String designModuleName = "HTTPInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // Step template, shown with HTTP-IN-ST.GIF.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("HTTP-IN-ST.GIF");
            act.save();
        }
        // Initiate Activity
        {
            String activityName = "HTTP Inbound - Initiate";

            String runtimeModuleName = "HTTPInboundRuntimeModule";
            String designModuleName = "HTTPInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // Initiate template, shown with HTTP-IN-IN.GIF.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("HTTP-IN-IN.GIF");
            act2.save();
        }
    }

    /**
     * Builds the FTP Inbound step and initiate templates on the FTP inbound modules. It stores
     * both FTP images first and runs the same save, mark, performer, image and save sequence for
     * each template.
     */
    private static void createFTPInboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {        // Here we add the icons for the step and the initiate activities
        addImage(
                "FTP-IN-ST.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\FTP_step.gif");
        addImage(
                "FTP-IN-IN.GIF",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\FTP_inbound.gif");
        // create template for FTP Activity
        // create template for FTP Activity - Step Activity
        {
            String activityName = "FTP Inbound - Step";
            String runtimeModuleName = "FTPInboundRuntimeModule";
            String designModuleName = "FTPInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            // Step template, shown with FTP-IN-ST.GIF.
            IDfActivity act = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsStepActivity(act);
            setInboundUserAsPerformer(act);
            // the special app names the image shown for the activity
            act
                    .setSpecialApp("FTP-IN-ST.GIF");
            act.save();
        }
        // Initiate Activity
        {
            String activityName = "FTP Inbound - Initiate";

            String runtimeModuleName = "FTPInboundRuntimeModule";
            String designModuleName = "FTPInboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);
            // Initiate template, shown with FTP-IN-IN.GIF.
            IDfActivity act2 = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsInitiateActivity(act2);
            setInboundUserAsPerformer(act2);
            // the special app names the image shown for the activity
            act2
                    .setSpecialApp("FTP-IN-IN.GIF");
            act2.save();
        }

    }

    /**
     * Builds one automatic SMTP template on the email outbound modules, with the port preset in
     * its config params and the outbound email image stored first.
     */
    private static void createSMTPOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the activity
        addImage(
                "EMail-OUT.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\email_outbound.gif");

        // create template for SMTP outbound activity
        {
            String activityName = "SMTP Activity Template";
            String runtimeModuleName = "EmailOutboundRuntimeModule";
            String designModuleName = "EmailOutboundDesignModule";
            Map configParams = new HashMap();
            // 25 is the standard SMTP port. It is stored as the string 25, like every other config
            // value here.
            configParams.put(
                    "SMTP_PORT_NUMBER",
                    "25");
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("EMail-OUT.gif");
            activity.save();
        }
    }

    /**
     * Builds the automatic JMS Outbound template. Its definition is the only one in this class
     * that carries a mapping rule; the JMS outbound image is stored first.
     */
    private static void createJMSOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the activity
        addImage(
                "JMS-OUT.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\JMS_outbound.gif");

        // create template for JMS Outbound activity
        {
            String activityName = "JMS Outbound";
            String runtimeModuleName = "JMSOutboundRuntimeModule";
            String designModuleName = "JMSOutboundDesignModule";
            Map configParams = new HashMap();

            // copies the workflow correlation identifier into the JMS CorrelationID header
            MappingRule correlationRule = new MappingRule(
                    FunctionLocator.getInstance().getFunction(
                            "Copy"),
                    new String[]{"/Process Data/Execution Data/workflow/correlation_identifier"},
                    "/Message/JMS_HEADER_SET/CorrelationID",
                    new Point(
                            175,
                            41),
                    MappingRule.APPLY_ONCE_RULE,
                    MappingRule.OVERWRITE);

            // The copy rule fills the first MappingRule array and the second array stays empty.
            // Every other builder passes two empty arrays.
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[]{correlationRule},
                    new MappingRule[0]);
            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("JMS-OUT.gif");
            activity.save();
        }

    }

    /**
     * Builds one automatic HTTP Outbound template with empty config params and no rules, shown
     * with HTTP-OUT.gif stored first.
     */
    private static void createHTTPOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the activity
        addImage(
                "HTTP-OUT.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\HTTP_outbound.gif");

        // create template for HTTP outbound activity
        {            
            String activityName = "HTTP Outbound";
            String runtimeModuleName = "HTTPOutboundRuntimeModule";
            String designModuleName = "HTTPOutboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("HTTP-OUT.gif");
            activity.save();
        }
    }

    /**
     * Builds one automatic FTP Outbound template with empty config params and no rules, shown with
     * FTP-OUT.gif stored first.
     */
    private static void createFTPOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // Here we add the icon for the activity
        addImage(
                "FTP-OUT.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\FTP_outbound.gif");

        // create template for FTP outbound activity
        {            
            String activityName = "FTP Outbound";
            String runtimeModuleName = "FTPOutboundRuntimeModule";
            String designModuleName = "FTPOutboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("FTP-OUT.gif");
            activity.save();
        }
    }

    /**
     * Builds one automatic BOF Module template with empty config params, no rules and no image. It
     * is saved but not validated or installed.
     */
    private static void createBOFActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for BOF module activity
        {
            String activityName = "BOF Module";
            String runtimeModuleName = "BOFModuleRuntimeModule";
            String designModuleName = "BOFModuleDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity.save();
        }
    }

    /**
     * Builds one automatic Package Copy template with empty config params, no rules and no image.
     * It is saved but not validated or installed.
     */
    private static void createPackageCopyActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for PackageCopy-Activity activity
        {
            String activityName = "Package Copy";
            String runtimeModuleName = "PackageCopyRuntimeModule";
            String designModuleName = "PackageCopyDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity.save();
        }
    }

    /**
     * Builds three automatic templates on the DB runtime and design modules: Database Read,
     * Database Write and Database Stored Procedure. ACTIVITY_TYPE_CONFIG_PARAM is set to READ,
     * WRITE or STORED. None gets an image, validation or install.
     */
    private static void createDBActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for DB Activity
        String dbReadActName = "Database Read";
        String dbWriteActName = "Database Write";
        String dbStoredActName = "Database Stored Procedure";
        String runtimeModuleName = "DBRuntimeModule";
        String dbDesignModuleName = "DBDesignModule";

        // Each template gets its own map, so the three ACTIVITY_TYPE_CONFIG_PARAM values do not
        // overwrite one another.
        Map<String, String> dbReadConfigParams = new HashMap<String, String>();
        dbReadConfigParams
                .put(
                        "ACTIVITY_TYPE_CONFIG_PARAM",
                        "READ");
        ServiceDefinition dbReadServDef = new ServiceDefinition(
                dbReadActName,
                runtimeModuleName,
                dbDesignModuleName,
                dbReadConfigParams,
                new MappingRule[0],
                new MappingRule[0]);

        Map<String, String> dbWriteConfigParams = new HashMap<String, String>();
        dbWriteConfigParams
                .put(
                        "ACTIVITY_TYPE_CONFIG_PARAM",
                        "WRITE");
        ServiceDefinition dbWriteServDef = new ServiceDefinition(
                dbWriteActName,
                runtimeModuleName,
                dbDesignModuleName,
                dbWriteConfigParams,
                new MappingRule[0],
                new MappingRule[0]);

        Map<String, String> dbStoredConfigParams = new HashMap<String, String>();
        dbStoredConfigParams
                .put(
                        "ACTIVITY_TYPE_CONFIG_PARAM",
                        "STORED");
        ServiceDefinition dbStoredServDef = new ServiceDefinition(
                dbStoredActName,
                runtimeModuleName,
                dbDesignModuleName,
                dbStoredConfigParams,
                new MappingRule[0],
                new MappingRule[0]);

        // The templates are saved in order read, write, stored procedure. Each is marked automatic
        // and saved again before the next one starts.
        IDfActivity activity = populateServiceDefinition.save(
                dbReadActName,
                dbReadServDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();

        activity = populateServiceDefinition.save(
                dbWriteActName,
                dbWriteServDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();

        // Third use of the same variable. Each earlier activity has been saved before it is
        // replaced here.
        activity = populateServiceDefinition.save(
                dbStoredActName,
                dbStoredServDef,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();
    }

    /**
     * Builds one automatic Start Sub-Process template with no config params, rules or image. It is
     * saved twice, without validate or install.
     */
    private static void createStartSubProcessTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for Start Sub-Process
        String activityName = "Start Sub-Process";
        String runtimeModuleName = "StartSubProcessRuntimeModule";
        String designModuleName = "StartSubProcessDesignModule";
        ServiceDefinition serviceDefinition = new ServiceDefinition(
                activityName,
                runtimeModuleName,
                designModuleName,
                new HashMap(),
                new MappingRule[0],
                new MappingRule[0]);
        IDfActivity activity = populateServiceDefinition.save(
                activityName,
                serviceDefinition,
                folderName);
        setAsAutomaticActivity(
                activity,
                populateServiceDefinition);
        activity.save();
    }

    /**
     * Builds one automatic Fax Outbound template with empty config params, shown with FAX-OUT.gif
     * stored first.
     */
    private static void createFaxOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
     // Here we add the icon for the activity
        addImage(
                "FAX-OUT.gif",
                "R:\\BPM\\Main\\BusinessProcessDesigner\\src\\images\\palette\\faxservice_outbound.gif");

        // create template for Fax outbound activity
        {            
            String activityName = "Fax Outbound";
            String runtimeModuleName = "FaxOutboundRuntimeModule";
            String designModuleName = "FaxOutboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            activity
                    .setSpecialApp("FAX-OUT.gif");
            activity.save();
        }
    }
    
    /**
     * Builds one automatic HiFidelity Form Outbound template. This method stores no image of its
     * own; the special app below names the FAX-OUT.gif object.
     */
    private static void createHiFidelityFormOutboundActTemplate(
            PopulateServiceDefinition populateServiceDefinition,
            String folderName)
            throws IOException, DfException, ServiceDefinitionConfigError
    {
        // create template for HiFidelity Form outbound activity
        {            
            String activityName = "HiFidelity Form Outbound";
            String runtimeModuleName = "HiFiFormOutboundRuntimeModule";
            String designModuleName = "HiFiFormOutboundDesignModule";
            Map configParams = new HashMap();
            ServiceDefinition serviceDefinition = new ServiceDefinition(
                    activityName,
                    runtimeModuleName,
                    designModuleName,
                    configParams,
                    new MappingRule[0],
                    new MappingRule[0]);

            IDfActivity activity = populateServiceDefinition.save(
                    activityName,
                    serviceDefinition,
                    folderName);
            setAsAutomaticActivity(
                    activity,
                    populateServiceDefinition);
            // FAX-OUT.gif is stored by createFaxOutboundActTemplate, so that builder has to run
            // before this one for the name to resolve.
            activity
                    .setSpecialApp("FAX-OUT.gif");
            activity.save();
        }
    }

    /**
     * Makes act an automatic activity, run by the BPSIntegration method with an exec timeout of
     * 60. Each call runs a new query for the method id on the shared session, so the Database
     * builder runs that query three times. The caller must save afterwards for the settings to
     * persist.
     */
    private static void setAsAutomaticActivity(
            IDfActivity act,
            PopulateServiceDefinition populateServiceDefinition)
            throws DfException
    {
        // The method id string from getBPSIntegrationMethod is wrapped in a DfId before it is set
        // on the activity.
        act
                .setExecMethodId(new DfId(
                        populateServiceDefinition.getBPSIntegrationMethod()));
        act
                .setExecTimeOut(60);
        // attribute r_exec_type=1 indicates automatic activity object
        act.setExecType(1);
    }

    /**
     * Marks act as a step activity. It differs from setAsInitiateActivity only in the subtype
     * value. Neither helper sets an exec method or timeout, and the caller saves.
     */
    private static void setAsStepActivity(
            IDfActivity act)
            throws DfException
    {
        // attribute r_exec_type=0 indicates Step Activity object
        act.setExecType(0);
        // attribute r_exec_subtype=1 indicates Step Activity object
        act
                .setExecSubtype(1);
    }

    /**
     * Every inbound step and initiate template gets the same named performer. The user is neither
     * looked up nor created here, and the caller saves.
     */
    private static void setInboundUserAsPerformer(
            IDfActivity act)
            throws DfException
    {
        // attribute r_performer_type = 3, indicates that the Activity object
        // uses a named performer
        act
                .setPerformerType(3);
        // attribute r_performer_name stores the name of the performer
        act.setPerformerName("dm_bps_inbound_user");
    }

    /**
     * Marks act as an initiate activity: the same exec type as a step activity, with the subtype
     * that separates the two.
     */
    private static void setAsInitiateActivity(
            IDfActivity act)
            throws DfException
    {
        // attribute r_exec_type=0, indicates Activity object
        act.setExecType(0);
        // attribute r_exec_subtype=2, indicates Initiate Activity object
        act
                .setExecSubtype(2);
    }

    /**
     * Replaces the image object named imageName. An existing object found by that name is
     * destroyed, then a new one is made from the local file at imagePath. Errors are printed and
     * not thrown, so the calling builder carries on and names the image whether or not it was
     * stored.
     */
    private static void addImage(
            String imageName,
            String imagePath)
    {
        // The lookup matches any dm_sysobject with this object name, in any folder, not only
        // objects in /System/Workflow/Images.
        IDfSysObject doc = getImageFromDocbase(imageName);
        if (doc != null)
        {
            try
            {
                // If destroy fails, the error is printed and creation of the new image still goes
                // ahead.
                doc.destroy();
            }
            catch (DfException e)
            {
                e.printStackTrace();
            }
        }
        // Runs whether or not an old image was found, so the first run for a name just creates it.
        createImageInDocbase(
                imagePath,
                imageName);
    }

    /**
     * Stores one local file as a dm_document named imageName in /System/Workflow/Images. It uses
     * its own session from the manager rather than the shared one and releases that session in
     * finally, whether or not the save worked.
     */
    private static void createImageInDocbase(
            String localPath,
            String imageName)
    {
        IDfSession session = null;
        try
        {
            // A new session is taken for each image, which is why the constructor has to have set
            // sessionMgr and docbaseName first.
            session = sessionMgr.getSession(docbaseName);

            IDfSysObject obj = (IDfSysObject) session
                    .newObject("dm_document");
            // The object name is what setSpecialApp refers to and what getImageFromDocbase looks
            // up.
            obj.setObjectName(imageName);
            // The content type is the format of the file's extension, e.g. gif.
            obj
                    .setContentType(PackageUtils.getFormatNameFromDOSExtn(session,
                            localPath.substring(localPath.lastIndexOf('.') + 1)));
            // The extension lookup just above takes the text after the last dot: a path ending in
            // WS_IN_ST.png gives png. A path with no dot makes lastIndexOf return -1, so the whole
            // path goes to getFormatNameFromDOSExtn. setFile reads a path on the machine running
            // this program.
            obj.setFile(localPath);
            // All images go into this one folder, whichever template uses them.
            obj
                    .link("/System/Workflow/Images");
            obj.save();
        }
        catch (DfException e)
        {
            // The error is only printed; the caller gets no sign of whether the image was stored.
            e.printStackTrace();
        }
        finally
        {
            // session stays null when getSession itself failed, and the release is skipped in that
            // case.
            if (session != null)
            {
                sessionMgr.release(session);
            }
        }
    }

    /**
     * Looks up an object by name on a short-lived session and returns it. It returns null when
     * nothing matches or when the lookup throws. The session is released in finally before the
     * caller receives the object, and addImage then calls destroy on that object.
     */
    private static IDfSysObject getImageFromDocbase(
            String imageName)
    {
        IDfSession session = null;
        try
        {
            session = sessionMgr.getSession(docbaseName);
            // Only object_name is tested, so any sysobject type with this name can be returned.
            IDfSysObject obj = (IDfSysObject) session
                    .getObjectByQualification("dm_sysobject where object_name='"
                            + imageName + "'");

            return obj;
        }
        catch (DfException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on both the return path and the exception path, so the session is never kept
            // past this method.
            if (session != null)
            {
                sessionMgr.release(session);
            }
        }

        // Reached only after a DfException, because the try block returns on every other path.
        return null;
    }
}
