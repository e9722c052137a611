package com.seldevia.bps.inbound.messageStore;

import com.seldevia.bps.inbound.BPSInboundConfiguration;
import com.seldevia.bps.inbound.ReceiveActivityInfo;
import com.seldevia.bps.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;

import org.w3c.dom.Document;

public class MessageStoreProducer {
	/**
	 * Checks whether the message store home is defined. If the message store home is
	 * not defined, returns false. Otherwise, returns true.
	 * 
	 * @return true/false
	 */
	public static boolean isMessageStoreHomeDefined() {
		String baseDir = BPSInboundConfiguration.getInstance()
				.getMessageStoreBaseDir();
		if (baseDir == null || baseDir.trim().equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Method for writing the xml file for messages to be stored in the failed
	 * messages directory
	 * 
	 * @param document the message store writable
	 * @param inbound the receive activity info
	 * @param docbaseId the docbase id
	 * @param msgCategory // Something like auditing, business error etc
	 * @param oe // Exception
	 * 
	 * @throws MessageStoreException
	 */
	public static void writeMessage(MessageStoreWritable document,
			ReceiveActivityInfo inbound, String docbaseId,
			MessageCatagory msgCategory, Exception oe)
			throws MessageStoreException {
		FileOutputStream outputStream = null;
		try {
			BPSInboundConfiguration config = BPSInboundConfiguration
					.getInstance();
			String messageStoreHome = config.getMessageStoreBaseDir();
			String processId = inbound.getProcessId();
			String processName = inbound.getProcessName();
			String receiveActivityId = inbound.getActivityId();
			String receiveActivityName = inbound.getActivityName();

			StringBuilder messageStoreHomeName = new StringBuilder();
			messageStoreHomeName.append(messageStoreHome).append(File.separator);
			messageStoreHomeName.append(docbaseId).append(File.separator);
			messageStoreHomeName.append(processName);
			String processIdXmlFilePath = messageStoreHomeName.toString();
			
			messageStoreHomeName.append(File.separator).append(receiveActivityName);
			String activityIdXmlFilePath = messageStoreHomeName.toString();

			messageStoreHomeName.append(File.separator).append(msgCategory);
			
			File file = new File(messageStoreHomeName.toString());

			messageStoreHomeName.append(File.separator).append("data");
			File dataDir = new File(messageStoreHomeName.toString());

			Document doc = document.getDocumentForMessageStore(dataDir);

			// A null document means there is nothing to store, so no id files are written.
			if (doc == null) {
				return;
			}
			
			File uniqueFile = Utils.createUniqueFileInDirectory(file, ".xml");
			outputStream = new FileOutputStream(uniqueFile);
			XMLUtils.saveDocument(outputStream, doc);
			outputStream.close();
			
			
			// The id files are written after the message exists, and touching them keeps the
			// processor from deleting them concurrently.
			createOrUpdateFileWithLock(new File(activityIdXmlFilePath + File.separator + "ActivityID"), receiveActivityId);
			createOrUpdateFileWithLock(new File(processIdXmlFilePath + File.separator + "ProcessID"), processId);

		} catch (Exception e) {
			throw new MessageStoreException(e, oe);
		}
	}

	/**
	 * Creates the file with content, or refreshes its timestamp while holding the lock shared with
	 * deleteFileWithLock. If the touch fails because the file was just deleted, it is recreated.
	 * Synchronized, as the file lock orders processes but not the threads of one process.
	 */
	private static synchronized boolean createOrUpdateFileWithLock(File file, String content) throws Exception {
		FileWriter fw;
		boolean fileCreated = false;
		if (!file.exists()) {
			fw = new FileWriter(file, false);
			fw.write(content);
			fw.close();
			fileCreated = true;
		} else {
			File lockFile = new File(file + ".lock");
			lockFile.createNewFile();
			FileInputStream fis = new FileInputStream(lockFile);
			FileChannel chan = fis.getChannel();
			try {
				// A shared lock is requested on a read-only channel, which a shared lock requires.
				chan.lock(0, Long.MAX_VALUE, true);
				if (file.setLastModified(System.currentTimeMillis())) {
					fileCreated = true;
				}
				else {
					if(!file.exists()) {
						fw = new FileWriter(file, false);
						fw.write(content);
						fw.close();
						fileCreated = true;
					}
				}
			} finally {
				// closing the channel closes the stream and releases the lock
				chan.close();
				lockFile.delete();
			}
		}
		return fileCreated;
	}
}
