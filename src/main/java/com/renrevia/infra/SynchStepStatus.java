/*
 * Records one synchronization step: its label, a start time taken at construction, an end time and
 * completion flag set when it ends, an optional failure, and an exception that marks where the
 * step was created. setFailure also completes the step, so a failed step always counts as
 * finished, while success needs completion without a failure.
 */
package com.renrevia.infra;

import java.io.Serializable;

/**
* Keeps track of the success or failure of a single synchronization step
*/
public class SynchStepStatus extends ABO implements Serializable {
    
    static {
        new String("$Id: SynchStepStatus.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }


    private static final long serialVersionUID = 8100;
    /**
     * Same texts as the public labels in SynchInstanceStatus.
     */
    protected static final String DOWNLOADING_BUNDLES = "Downloading bundles";
    protected static final String INSTALLING_BUNDLES = "Installing bundles";
    protected static final String SWITCHING_DATA = "Switching to new data";
    protected static final String PROCESSING_SETS = "Processing dependent sets";
    protected static final String LOCATING_REMOTE_INSTANCE = "Locating remote instance";
    protected static final String CLEANUP = "Cleaning up unneeded files";
    protected static final String REDEPLOYING_APPLICATION = "Redeploying application";
    protected static final String ROLLING_BACK_APPLICATION = "Rollingback application";
    protected static final String CAN_ROLLBACK_APPLICATION = "Checking if rollback possible";

    protected String step;
    protected Throwable failure;
    protected long startTime;
    protected long endTime;
    protected boolean complete;

    // This is only used during synchronization and is not kept when serialized
    protected transient Throwable creationLocation;
    

    public SynchStepStatus(String step) {
        this.step = step;
        startTime = System.currentTimeMillis();
        // The exception is created but not thrown, so its stack trace records the code that opened
        // the step; SynchInstanceStatus.setComplete reports it as the location of a step that was
        // never closed.
        creationLocation = new Exception("Synch Step location");
    }
    
    public String getStep() {
        return step;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * -1 while the step is open, since endTime stays 0; for example start 1000 and end 1250 give
     * 250.
     */
    public long getDuration() {
        if(endTime>0)
            return endTime-startTime;
        return -1;
    }

    /**
     * Storing the failure before completing means the step ends with both its end time and its
     * failure set.
     */
    public void setFailure(Throwable failure) {
        this.failure = failure;
        setComplete();
    }

    /**
     * Dropping creationLocation means only open steps keep it; calling this again re-stamps
     * endTime.
     */
    public void setComplete() {
        endTime = System.currentTimeMillis();
        creationLocation = null;
        complete = true;
    }

    public boolean finished() {
        return complete;
    }

    public boolean success() {
        return complete && failure==null;
    }

    public boolean failed() {
        return failure!=null;
    }

    public Throwable getFailure() {
        return failure;
    }
    
    /**
     * Appends the label, the finished flag and any failure text, for example "StepStatus:
     * installBundles:true".
     */
    public StringBuffer identity(StringBuffer sb, int indent) {
        indent(sb, indent).append("StepStatus: ").append(step);
        sb.append(":").append(finished());
        if(failure != null) {
            sb.append(":").append(failure.toString());
        }
        return sb;
    }

    public Throwable getCreationLocation() {
        return creationLocation;
    }
}
