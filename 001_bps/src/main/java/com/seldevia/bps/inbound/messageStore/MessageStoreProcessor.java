package com.seldevia.bps.inbound.messageStore;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.inbound.AbstractTask;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.bps.inbound.BPSInboundConfiguration;
import com.seldevia.bps.inbound.DocbaseInfo;
import com.seldevia.bps.inbound.ReceiveActivityInfo;
import com.seldevia.bps.inbound.actionHandler.DocbaseInboundActionHandler;
import com.seldevia.bps.inbound.actionHandler.HandlerRegistry;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MessageStoreProcessor {
	
	static {
		HandlerRegistry.getInstance().setActionHandler(new DocbaseInboundActionHandler());
	}

	private static boolean deleteFileWithLock(File fileToBeDeleted, long oldtimestamp) throws Exception {
		boolean deleted = false;
		if (!fileToBeDeleted.exists()) {
			return true;
		}
		File lockFile = new File(fileToBeDeleted+".lock");
		lockFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(lockFile);
		FileChannel fileChannel = fos.getChannel();
		if(fileChannel.tryLock()==null){
			// the lock file is another process's, so it stays
			fileChannel.close();
			return false;
		}
		long latestTimeStamp = fileToBeDeleted.lastModified();
		if(oldtimestamp == latestTimeStamp){
			deleted = fileToBeDeleted.delete();
		}	
		fileChannel.close();
		lockFile.delete();
		return deleted;
	}

	/**
	 * Runs each message file on one session, released in the finally block even when a task
	 * throws. The receive activity and its input schema target paths are looked up again for every
	 * file; with no schemas targetNodePaths stays null, which GenericDataNode treats as having no
	 * schema paths.
	 */
	protected void processMessages(IDfSessionManager manager, String docbaseName, File messageFiles[], String processId, String activityId) throws Exception{
		IDfSession session = manager.newSession(docbaseName);
		try{
			for (File file : messageFiles) {
				List<ActivityProcessingInfo> activityProcessingInfos = new ArrayList<ActivityProcessingInfo>();
				//Consider only one activity
				ReceiveActivityInfo recActivityInfo = ProcessUtils.getActivity(session, processId, activityId);
				SchemaConfig schemas[] = recActivityInfo.getServiceDef().getInputSchemasForServiceData();
				String[] targetNodePaths = null;
				if(schemas.length>0){
					targetNodePaths = new String[schemas.length];
					int i=0;
					for (SchemaConfig schema : schemas) {
						targetNodePaths[i]=schema.getTargetNodePath();
						i++;
					}
				}
				DataNodeCreator dataNodeCreator = new GenericDataNodeCreator(targetNodePaths);
	
				activityProcessingInfos.add(new ActivityProcessingInfo(session, recActivityInfo, dataNodeCreator));
				GenericTaskCreator taskCreator = new GenericTaskCreator(activityProcessingInfos, manager, docbaseName);
				// Entries that are not regular files, such as a directory whose name ends in .xml,
				// are skipped.
				if (file.isFile()) {
					AbstractTask task = taskCreator.createTask(file);
					task.run();
				}
			}
		}
		finally{
			if(session!=null){
				manager.release(session);
			}
		}
	}

	/**
	 * Processes every configured docbase when docbaseName is "ALL", else only the first one with
	 * that name. With failfast the first failure is rethrown at once; otherwise each failure is
	 * collected and one MessageStoreProcessorException carrying all of them is thrown after the
	 * loop, so one failing docbase does not stop the rest.
	 */
	public void processFailedMessages(String docbaseName, String processName, String activityName, String messageCategory, boolean failfast) throws Exception {
		BPSInboundConfiguration bpsInboundConfig = BPSInboundConfiguration.getInstance("bps");
		String baseDirStr = bpsInboundConfig.getMessageStoreBaseDir();
		DocbaseInfo[] docbaseInfos = bpsInboundConfig.getDocbasesInfo();
		MessageStoreProcessorException messageStoreProcessorException = null;
		boolean anyDocbasesProcessed = false;
		for (DocbaseInfo dbInfo : docbaseInfos) {
			String dbName = dbInfo.getDocbaseName();
			if (!dbName.equals(docbaseName) && !docbaseName.equals("ALL")) {
				//This docbase info is not part of this given docbase name
				continue;
			}
			System.out.println("Processing failed messages for the docbase "+dbName);
			String userName = dbInfo.getUserName();
			String password = dbInfo.getPassword();
			try {
				anyDocbasesProcessed = true;
				processFailedMessages(baseDirStr, dbName, processName, activityName, messageCategory, userName, password);
			}
			catch (Exception e) {
				if (failfast) {
					//Throw exception if global failfast is set
					throw e;
				}
				if (messageStoreProcessorException == null) {
					messageStoreProcessorException = new MessageStoreProcessorException();
				}
				messageStoreProcessorException.addExceptionToList(e);
			}
			if (!docbaseName.equals("ALL")) {
				break;
			}
		}
		if (!anyDocbasesProcessed) {
			System.out.println("No messages processed for the given docbase name "+docbaseName);
		}
		if (messageStoreProcessorException != null) {
			throw messageStoreProcessorException;
		}
	}

	/**
	 * Builds a session manager whose identity for the docbase uses the given credentials, then
	 * walks that docbase's directory.
	 */
	public void processFailedMessages(String baseDirStr, String docbaseName,
			String processName, String activityName, String messageCategory, String userName, String password) throws Exception {
		//Get a session manager instance for this docbase
		IDfLoginInfo loginInfo = new DfLoginInfo(userName,password);
		IDfSessionManager sessionManager = new SessionManager();
		sessionManager.setIdentity(docbaseName, loginInfo);
		processFailedMessages(baseDirStr, docbaseName, processName, activityName, messageCategory, sessionManager);
	}
	
	public void processFailedMessages(String baseDirStr, String docbaseName,
			String processName, String activityName, String messageCategory, IDfSessionManager sessionManager) throws Exception {
		File docbaseDir = new File(baseDirStr, docbaseName);
		File[] processDirs = docbaseDir.listFiles();
		if (processDirs != null) {
			//processDirs is null when there is no message directory for this docbase
			processFailedMessagesForADocbase(processDirs, processName, activityName, messageCategory, sessionManager, docbaseName);
			// The docbase directory is removed only once processing has emptied it.
			if(docbaseDir.list().length==0)
				docbaseDir.delete();
		}
	}
	
	private void processFailedMessagesForADocbase(File[] processDirs, String processName, String activityName, String messageCategory, IDfSessionManager sessionManager, String docbaseName) throws Exception {
		for (File processDir : processDirs) {
			if (!processDir.isDirectory()) {
				//This is not a directory so don't process for this one
				continue;
			}
			if (!processName.equals("ALL") && !processName.equals(processDir.getName())) {
				continue;
			}
			System.out.println("Processing failed messages for the Process "+processDir.getName());
			// Each process directory must hold a ProcessID file whose first line is the process
			// id; a missing file throws FileNotFoundException and ends the walk for this docbase.
			File processIdFile = new File(processDir, MessageStoreConstants.MESSAGE_STORE_PROCESS_ID_FILE_NAME);
			BufferedReader in = new BufferedReader(new FileReader(processIdFile));
			String processId = in.readLine();
			in.close();
			File[] activityDirs = processDir.listFiles();
			for (File activityDir : activityDirs) {
				if (!activityDir.isDirectory()) {
					//This is not a directory so don't process for this one
					continue;
				}
				if (!activityName.equals("ALL") && !activityName.equals(activityDir.getName())) {
					continue;
				}
				System.out.println("Processing failed messages for the Activity "+activityDir.getName());
				File activityIdFile = new File(activityDir, MessageStoreConstants.MESSAGE_STORE_ACTIVITY_ID_FILE_NAME);
				BufferedReader actReader = new BufferedReader(new FileReader(activityIdFile));
				String activityId = actReader.readLine();
				actReader.close();
				File[] messageCategoryDirs;
				// Unlike the other levels, the category matches ALL in any case; a single named
				// category need not exist, because the isDirectory check below skips it.
				if (messageCategory.equalsIgnoreCase("ALL")) {
					messageCategoryDirs = activityDir.listFiles();
				}
				else {
					messageCategoryDirs = new File[1];
					messageCategoryDirs[0] = new File(activityDir, messageCategory);
					
				}
				for (File messageCategoryDir : messageCategoryDirs) {
					if(messageCategoryDir.isDirectory()){
						// Only .xml files count as messages, which leaves the data directory and
						// other entries out.
						FilenameFilter xmlFilter = new FilenameFilter() {
							public boolean accept(File dir, String name) {
								if (name.endsWith(MessageStoreConstants.MESSAGE_STORE_MESSAGE_EXT)) {
									return true;
								}
								return false;
							}
						};
						File[] messageFiles = messageCategoryDir.listFiles(xmlFilter);
						//All the files in the messageCategoryDir directory are message files
						processMessages(sessionManager, docbaseName, messageFiles, processId, activityId);
						// The data directory, then the category directory, are removed only when
						// empty, so the files of failed messages keep both in place.
						File dataDir = new File(messageCategoryDir, MessageStoreConstants.MESSAGE_STORE_DATA_DIR);
						if (dataDir.exists() && dataDir.isDirectory() && dataDir.list().length==0)
							dataDir.delete();
						if(messageCategoryDir.list().length==0)
							messageCategoryDir.delete();
					}
				}
				// The ActivityID timestamp is taken before the check; when one entry remains,
				// expected to be that file, it is deleted under lock only if unchanged, then the
				// directory. If the ID file survives, File.delete fails on the non-empty directory
				// and it stays.
				long activityIdFileLastModified=activityIdFile.lastModified();
				if(activityDir.list().length==1){
					deleteFileWithLock(activityIdFile,activityIdFileLastModified);
					activityDir.delete();

				}
				if (!activityName.equals(("ALL"))) {
					//Processed for the given activity
					break;
				}
			}
			// Same cleanup for the process directory and its ProcessID file.
			long processIdFileLastModified=processIdFile.lastModified();
			if(processDir.list().length==1){
				deleteFileWithLock(processIdFile,processIdFileLastModified);
				processDir.delete();
			}
			if (!processName.equals(("ALL"))) {
				//Processed for the given process
				break;
			}
		}	
	}
		
	/**
	 * Needs four arguments: docbase, process, activity and category, each a name or ALL. It exits
	 * when the configured base directory is not a directory, and runs without failfast, so every
	 * collected failure is printed instead of the first one stopping the run.
	 */
	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("Usage: processFailedMessages <DocbaseName, ALL> <ProcessName, ALL> <ActivityName, ALL> <FailedMessageCategory, ALL>");
			System.exit(0);
		}
		String docbaseName = args[0];
		String processName = args[1];
		String activityName = args[2];
		String messageCategory = args[3];
		try {
			BPSInboundConfiguration bpsInboundConfig = BPSInboundConfiguration.getInstance("bps");
			String messageStoreRootDir = bpsInboundConfig.getMessageStoreBaseDir();
			File baseDir = new File(messageStoreRootDir);
			if (!baseDir.isDirectory()) {
				//Given path is not a directory
				System.out.println("Please make sure the docbases root dir "+baseDir+" is infact a directory");
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		MessageStoreProcessor messageStoreProcessor = new MessageStoreProcessor();
		try {
			messageStoreProcessor.processFailedMessages(docbaseName, processName, activityName, messageCategory, false);
		} catch (MessageStoreProcessorException mse) {
			ArrayList<Exception> exceptionList = mse.getMessageStoreExceptionList();
			for (Exception e : exceptionList) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the same schema target paths to every GenericDataNode it creates, so each mapping
	 * value is split against one activity's input schemas.
	 */
	private static class GenericDataNodeCreator implements DataNodeCreator {

		private String[] targetNodePaths;
		
		public GenericDataNodeCreator(String[] targetNodePaths) {
			this.targetNodePaths = targetNodePaths;
		}
		public DataNode createDataNode(String nodeValue) throws Exception {
			return new GenericDataNode(nodeValue, targetNodePaths);
		}
		
	}

}
