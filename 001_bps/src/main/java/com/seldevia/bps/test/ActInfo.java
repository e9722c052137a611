package com.seldevia.bps.test;

public class ActInfo {
    private String activityName;
    private String actType;
    
    public ActInfo(String activityName, String actType) {
        this.activityName = activityName;
        
        //check the value of actType
        if(!( actType.equals("INITIATE") 
           || actType.equals("BEGIN") 
           || actType.equals("STEP") 
           || actType.equals("END") ) ) {
            throw new IllegalArgumentException("Activity type is invalid: " + actType);
        }
        
        this.actType = actType;
    }
    
    /**
     * Returns the name of the activity.
     * @return the name of the activity.
     */
    public String getActivityName() {
        return activityName;
    }
    
    /**
     * Returns the activity type.
     * @return the type of the activity.
     */
    public String getActType() {
        return actType;
    }

}
