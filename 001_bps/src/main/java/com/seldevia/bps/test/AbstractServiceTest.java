package com.seldevia.bps.test;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.bps.outbound.Service;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.test.PackageLoader;
import com.seldevia.test.TestParameters;

import java.io.InputStream;
import java.util.Map;

import org.junit.Before;

/**
 * Base Unit Test class to help in developing test cases for adapters and services.
 *  
 * The life-cycle of this class is as follows :
 *    1. Instantiates the Unit Test class and invoke init() method
 *    2. Call setup method by passing the sample configured Service Definition file and the package file
 *       that contain the input and output values that will be related to the service call.
 *    3. Invoke the service
 *    4. Call destroy to close the session
 * 
 * Code Snippet :
 *    public class TestExternalServiceAdapter extends AbstractServiceTest
 *    {
 *      @Override
 *      public Service createService() {
 *          return new ExternalServiceAdapter();
 *      }
 *    }
 *    
 *     ...
 *      setup(serviceDefFile, sampleWorkflowState);
 *      execute(); //execute the service adapter
 *  
 */
public abstract class AbstractServiceTest {

	private Service service;
	private IDfSessionManager sessionMgr;
	protected ExecutionContext context;
	private String docbaseName;
	
	
	/**
	 * Runs before each test, so every test gets a fresh session manager and service instance.
	 */
	@Before
	public void init() throws DfException {
	    	docbaseName = TestParameters.getDocbaseName();

		// Only builds the manager; sessions are taken later in setup.
		sessionMgr = DocbaseUtils.createIDfSessionManager(docbaseName,
			    TestParameters.getDocbaseUser(), TestParameters.getDocbasePassword());

			// The subclass hook is called here, so createService must not depend on state set in
			// setup.
			service = this.createService();
	}

	
	/**
	 * Gets a DFC session for the test docbase from the DFC session manager and creates a new
     * WorkItemExecutionContextMockup object with it, set to the context member variable. This method creates a
     * ServiceDefinitionDAO object and loads the ServiceDefinition object from the passed ServiceDefinitionFile.
     * The packages loaded from the workflow state file are saved in the context member variable
     * for later retrieval. This method calls the init() method on the Service passing the loaded ServiceDefinition object.
     * 
	 * @param serviceDefFile Name of the configured XML file containing the Service Definition values 
     * @param sampleWorkflowStateFile Name of the file containing workflow package objects including SDTs.
     *         
     * @throws Exception
	 */
	public void setup(String serviceDefFile, String sampleWorkflowStateFile) throws Exception {
	    // This session is kept in the context and returned to the manager in destroy.
	    IDfSession session = sessionMgr.getSession(docbaseName);
	    context = new WorkItemExecutionContextMockup(session);
		ServiceDefinitionDAO dao = new ServiceDefinitionDAO();
		// Both files are resolved from the classpath; a missing resource yields a null stream.
		InputStream serviceDefinitionStream = AbstractServiceTest.class.getClassLoader().getResourceAsStream(serviceDefFile);
		ServiceDefinition serviceDefinition = dao.load(serviceDefinitionStream);
		InputStream workflowStateStream = AbstractServiceTest.class.getClassLoader().getResourceAsStream(sampleWorkflowStateFile);
		PackageLoader pkgLoader = new PackageLoader(session, workflowStateStream);
		
		try {
		    Map<String, IDfPersistentObject> pkgs = pkgLoader.getPackages();
		    // Each package is recorded both by object and by its repository type name under the
		    // same package name.
		    for(String pkgName: pkgs.keySet()) {
		         ((WorkItemExecutionContextMockup)context).getPkgNameToObjMap().put(pkgName, pkgs.get(pkgName));
		         ((WorkItemExecutionContextMockup)context).getPkgNameToTypeMap().put(pkgName, pkgs.get(pkgName).getType().getName());
		    }
	          // Service init runs only if every package loaded; any exception is printed and
	          // rethrown, so the test fails at setup.
	          this.service.init(serviceDefinition);
		} catch(Exception ex) {
		    ex.printStackTrace(System.out);
		    throw ex;
		}
	}
	
	/**
	 * This method invokes execute() on the Service.  It passes the ExecutionContext to the execute
	 * method.  It invokes the save() on the ExecutionContext object to save the context object output 
     * properties to the repository.  This method is invoked by the Unit Test class.
	 * 
	 * @throws Exception
	 */
	protected void execute() throws Exception {
		service.execute(context);
		// Saving after execute persists the output values the service set on the context.
		context.save();
	}

	/**
	 * This method destroys the Service, releases the IDfSession to the IDfSessionManager and calls destroy()
	 * on the loaded IDfPersistentObject if any. This method should be invoked by the Unit Test class.
	 * 
	 * @throws DfException
	 */
	protected void destroy() throws DfException {
	    if(service != null) {
			// Null checks allow destroy to run even when init or setup did not complete.
			service.destroy();
		}
		if(context != null) {
			context.destroy();
			// Assumes the context was created as a WorkItemExecutionContextMockup by setup.
			for (String pkgName : ((WorkItemExecutionContextMockup)context).getPkgNameToObjMap().keySet()) {
			    ((WorkItemExecutionContextMockup)context).getPkgNameToObjMap().get(pkgName).destroy();
			}
		    if(sessionMgr != null) {
		    	// The session is released last, after the package objects bound to it are destroyed.
		    	sessionMgr.release(context.getSession());
		    }
		}
	}
	
	protected abstract Service createService();
	
}
