package com.seldevia.bps.test;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.sdt.DfStructuredDataTypeDAOFactory;
import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.bpm.sdt.IDfStructuredDataTypeDAOEx;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.List;
import java.util.Map;

public class FunctionalTestUtils {
    static final String INPUT_PORT_NAME = "Input:0";
    static final String INPUT_PORT = "INPUT";
    
    /**
     * Create the workflow with the given process id. 
     * @param processID the process id of the workflow to create.
     * @param session the session used to create the workflow.
     * @return the workflow created.
     * @throws DfException
     */
    public static IDfWorkflowEx createWorkflow(String processID, IDfSession session) throws DfException {
        // The workflow is created in memory and not saved here.
        IDfWorkflowEx workflow = (IDfWorkflowEx)session.newObject("dm_workflow");
        workflow.setProcessId(new DfId(processID));
        return workflow;
    }
    
    /**
     * Create the given activity to start and add the appropriate package to it.
     * @param actID the activity to start.
     * @param workflow the modifiable workflow that will have an activity started.
     * @param packages the map of packages that have been created from a configuration file.  This map is used to
     * get the matching generated components to use for specific packages.
     * @throws DfException
     */
    public static void addStartActivity(String actID,  IDfWorkflow workflow, Map<String, IDfPersistentObject> packages) throws DfException {
        IDfActivity activity = (IDfActivity)workflow.getSession().getObject(new DfId(actID));
        PackageInfo[] infos = ProcessUtils.getAllPackageForActivityID(workflow.getSession(), actID);
        for (PackageInfo info: infos) {
            String packageName = info.getPackageName();
            IDfId componentID = null;
            // A package with no loaded object is added with a null component list.
            if (packages.get(packageName) != null) {
                componentID = packages.get(packageName).getObjectId();
            }
            //find the package position in the activity.
            int pos = findPackagePositionInActivity(packageName, activity);
            addPackageToWorkflow(workflow, activity, pos, componentID);
        }
        
    }
    
    /**
     * Find the specific package in the activity and return the position.
     * @param packageName the name of package to search for.
     * @param activityObject the activity to look in.
     * @return the position of the package in the activity object, or -1 if not found.
     * @throws DfException
     */
    private static int findPackagePositionInActivity(String packageName, IDfActivity activityObject) throws DfException {
        for (int i = 0; i < activityObject.getPackageCount();i++) {
            if (activityObject.getPortType(i).equals(INPUT_PORT)) {
                if (activityObject.getPackageName(i).equals(packageName)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Creates the package in the appropriate place with the component id and the appropriate activity, etc... 
     * information.  See the DFC API for more information about adding packages to workflows.
     * @param workflow the modifiable workflow that will receive this specific package.
     * @param activity the activity in which the given package lives.
     * @param pos the position of the package.
     * @param componentID the component to attach to the package within the workflow.
     * @throws DfException
     */
    private static void addPackageToWorkflow(IDfWorkflow workflow, IDfActivity activity, int pos, IDfId componentID) throws DfException {
        IDfList components = new DfList();
        if (componentID != null) {
            components.appendId(componentID);
        } else {
            // A null list, rather than an empty one, is handed to addPackage when there is no
            // component.
            components = null;
        }
        
        workflow.addPackage(activity.getObjectName(), activity.getPortName(pos), activity.getPackageName(pos), activity.getPackageType(pos), null, false, components);
    }
    
    /**
     * Get the activity object based on the activity name.
     * @param process the process to look for the given activity.
     * @param activityName the name of the activity to use in looking up the activity.
     * @return string id of the activity definition object.  This value will be something like: 
     * 3b00271180000104
     * @throws DfException
     */
    public static String getActivityID(IDfProcess process, String activityName) throws DfException {
        // Activity names and definition ids are parallel repeating attributes, so the index found
        // in one selects the id in the other.
        int pos = process.findString("r_act_name", activityName);
        if (pos < 0) throw new RuntimeException("Invalid Activity Name: " + activityName);
        return process.getRepeatingString("r_act_def_id", pos);
    }
    
    /**
     * Destroy process and any other objects that are linked to the process.
     * @param process the process to destroy.
     * @throws DfException
     */
    public static void destroyProcessCascase(IDfProcess process) throws DfException {
    	// The process is uninstalled first, and each activity is uninstalled before it is
    	// destroyed.
    	process.uninstall();
		int activityCount = process.getValueCount("r_act_def_id");
		for (int i = 0; i < activityCount; i++) {
		    IDfActivity activity = (IDfActivity)process.getSession().getObject(process.getRepeatingId("r_act_def_id", i));
		    activity.uninstall();
		    try { 
		        activity.destroy();
		    } catch (DfException e) {}
		}
		process.destroy();
    }
    
    
    
    public static IDfProcessEx createProcess(IDfSessionManager sessionMgr, String docbase_name, String processName, List<PVInfo> procVarInfos, String username, List<PackageInfo> packageInfos, List<ActInfo> actInfos) throws Exception {
        String folderName = "/Temp";
        IDfSession session = sessionMgr.newSession(docbase_name);
        try {
            //create the process in memory
            IDfProcessEx proc = (IDfProcessEx) session.newObject("dm_process");
            proc.setObjectName(processName);
            // Every created process and activity is linked into /Temp.
            proc.link(folderName);
            addProcessVarToProcess(procVarInfos, session, proc);
            // The first save gives the process an identity before activities and links are
            // attached; the second save stores them.
            proc.save();
            addActivitiesAndLinkToProcess(session, username, folderName, packageInfos, proc, actInfos);
            proc.save();
            proc.validate();
            // The process is validated and installed before the session is released in finally, so
            // the returned object outlives its session.
            proc.install(true, false);

            System.out.println("proc.getObjectId() = " + proc.getObjectId());
            return proc;
        } finally {
            if (session != null) sessionMgr.release(session);
        }
    }

    private static void addProcessVarToProcess(List<PVInfo> procVarInfos, IDfSession session, IDfProcessEx proc) throws Exception {
        for(PVInfo procVar: procVarInfos) {
            //add the variable to the process
            if (procVar.isSDT()) {
                //lookup the SDT from the repository
                IDfStructuredDataType sdt = lookupSDTInDocbase(session, procVar.getSdtName());
                proc.addVariable(procVar.getVarName(), sdt);
            } else {
                proc.addVariable(procVar.getVarName(), procVar.getVarType());
            }
        }
    }

    private static void addActivitiesAndLinkToProcess(IDfSession session,
            String username, String folderName,
            List<PackageInfo> packageInfos, IDfProcessEx proc, List<ActInfo> actInfos) throws DfException {
        // create the activities
        IDfActivityEx actObj = createActivity(session, username, folderName, "Initiate", packageInfos);
        // The Initiate activity is always added first at the head of the chain and is never taken
        // from actInfos.
        actObj.setExecSubtype(3);
        actObj.save();
        actObj.validate();
        
        proc.addActivity(actObj.getObjectName(), actObj.getObjectId(), "INITIATE", 0);
        
        // Links are numbered from 1 and chain the activities linearly in list order: Initiate to
        // the first, the first to the second, and so on.
        int i = 1;
        String prevAct = "Initiate";
        for (ActInfo actInfo: actInfos) {
            actObj = createActivity(session, username, folderName, actInfo.getActivityName(), packageInfos);
            proc.addActivity(actObj.getObjectName(), actObj.getObjectId(), actInfo.getActType(), 0);
            proc.addLink("Link-" + i++, prevAct, "Output:0", actInfo.getActivityName(), INPUT_PORT_NAME);
            prevAct = actInfo.getActivityName();
            // Unlike Initiate, activities in the loop are validated but not saved again after
            // createActivity.
            actObj.validate();
        }
    }
    
    private static IDfStructuredDataType lookupSDTInDocbase(IDfSession session,
            String sdtName) throws Exception {
        IDfStructuredDataType localSDT;
        IDfStructuredDataTypeDAOEx sdtDao = DfStructuredDataTypeDAOFactory.getDocbaseDAO();
        try {
            // A failed lookup returns null, which then reaches addVariable.
            localSDT = sdtDao.lookupStructuredDataType(session, sdtName);
        } catch(Throwable t) {
            //lookup failed, treat the SDT as not present in the repository.
            return null;
        }
    
        return localSDT;
    }

    private static void validateActivities(IDfActivityEx[] activities)
            throws DfException {
        for (IDfActivityEx act: activities) {
            act.validate();
        }
    }

    private static IDfActivityEx createActivity(IDfSession session,
            String username, String folder, String activityName, List<PackageInfo> packages) throws DfException {
        IDfActivityEx actObj = (IDfActivityEx) session.newObject("dm_activity");
        actObj.link(folder);
        actObj.setObjectName(activityName);
        actObj.setPerformerName(username);
        // Every activity gets one input and one output port, each carrying every package, so links
        // between any two activities match.
        actObj.addPort(INPUT_PORT_NAME, INPUT_PORT);
        actObj.addPort("Output:0", "OUTPUT");
        for(PackageInfo pkgInfo: packages) {
            actObj.addPackageInfoEx(INPUT_PORT_NAME, pkgInfo.getPackageName(), pkgInfo.getPackageType(), DfId.DF_NULLID, null, "", pkgInfo.getPackageFlag());
            actObj.addPackageInfoEx("Output:0", pkgInfo.getPackageName(), pkgInfo.getPackageType(), DfId.DF_NULLID, null, "", pkgInfo.getPackageFlag());
        }
        actObj.save();
        return actObj;
    }

}
