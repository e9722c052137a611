package com.seldevia.bps;

/**
 * Structure that represents a node of input and output tree that is used in 
 * the mappings of the service.
 */
public class ServiceTreeNode {
  private String displayName;
  private String fullName;
  private int type;
  private boolean repeating;
  private boolean writableNode;
  private String nodePath;
  
  /**
   * Construct the service tree node structure with the required parameters
   * @param nodePath - Node path in the tree
   * @param fullName - The full name of the node for UI representation
   * @param displayName - The short name to be displayed on the UI
   * @param type - The type of the node (String/int/double etc)
   * @param repeating - Whether the node is repeating or not
   * @param writableNode - Whether the node is writable or not
   */
  public ServiceTreeNode(String nodePath, String fullName, String displayName, int type, 
      boolean repeating, boolean writableNode) {
    // Parameter order differs from field order; callers such as getMappingParams pass nodePath
    // first and displayName third.
    this.nodePath = nodePath;
    this.writableNode = writableNode;
    this.repeating = repeating;
    this.type = type;
    this.displayName = displayName;
    this.fullName = fullName;
  }

  /**
   * Get the short name of the node to be displayed on the UI
   * @return string - node display name
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Get the full name of the node to be displayed on the UI for tool tip
   * @return string - node full name
   */
  public String getFullName() {
    return fullName;
  }

  /**
   * Get the integer that represents the type of the node
   * @return integer represent node type
   */
  public int getType() {
    return type;
  }

  /**
   * Determines whether the underlying node is repeating or not
   * @return boolean
   */
  public boolean isRepeating() {
    return repeating;
  }
  
  /**
   * Determines whether the node is writable or not
   * @return boolean 
   */
  public boolean isWritableNode() {
    return writableNode;
  }
  
  /**
   * Get the full node path in the tree
   * @return string - node path
   */
  public String getNodePath() {
    return nodePath;
  }
}
