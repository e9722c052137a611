package com.seldevia.bps;

/**
 * This class represents a creator for datanode objects. 
 * 
 *
 */
public interface DataNodeCreator {
    /**
     * Creates a data node for given mode
     * 
     * @param mode the mode
     * @return the datanode
     * @throws Exception the exception
     */
   public DataNode createDataNode(String mode) throws Exception;

}
