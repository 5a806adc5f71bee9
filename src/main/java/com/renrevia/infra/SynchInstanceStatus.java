/*
 * Records the progress of one synchronization instance as an ordered list of steps, a first
 * failure, a completion flag, accumulated comment text and a tree of child statuses. Callers open
 * a step with addStep, close it with stepSucceeded or stepFailed, and finish with setComplete,
 * which turns a still-open step into a failure. The first failure recorded is copied up the parent
 * chain, and a child's comments are appended to its parent when the child is attached and again
 * when it completes. Most methods lock the instance, while comment text is guarded by the comment
 * PrintWriter's lock and is written out explicitly during serialization because the writers are
 * transient.
 */
package com.renrevia.infra;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
* Keeps track of the success or failure of executing various steps in the synchronization
*/
public class SynchInstanceStatus extends ABO implements Serializable {
    
    static {
        new String("$Id: SynchInstanceStatus.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }


    private static final long serialVersionUID = 8100;
    /**
     * Step labels that callers can pass to addStep; SynchStepStatus repeats the same texts as
     * protected constants.
     */
    public static final String DOWNLOADING_BUNDLES = "Downloading bundles";
    public static final String INSTALLING_BUNDLES = "Installing bundles";
    public static final String SWITCHING_DATA = "Switching to new data";
    public static final String PROCESSING_SETS = "Processing dependent sets";
    public static final String LOCATING_REMOTE_INSTANCE = "Locating remote instance";
    public static final String CLEANUP = "Cleaning up unneeded files";
    public static final String REDEPLOYING_APPLICATION = "Redeploying application";
    public static final String ROLLING_BACK_APPLICATION = "Rollingback application";
    public static final String CAN_ROLLBACK_APPLICATION = "Checking if rollback possible";

    /**
     * Together with actingInstance this forms the identity used by equals and hashCode, so the
     * constructor rejects null for both.
     */
    protected String name;
    protected String actingInstance;
    /**
     * Holds SynchStepStatus entries in the order they were added; it stays null until the first
     * addStep, which is why the readers below check for null.
     */
    protected List steps;
    /**
     * The open step, or null; every success, failure and setComplete clears it, so comments added
     * afterwards get no step header.
     */
    protected SynchStepStatus currentStep;
    /**
     * First failure for this instance, either from its own step or taken from a descendant; every
     * assignment in this class checks for null first, so it is never replaced once set.
     */
    protected Throwable failure;
    protected boolean complete;

    /**
     * Comment text lives only in these writers; readObject rebuilds them from the string that
     * writeObject saves.
     */
    protected transient StringWriter commentSW = new StringWriter();
    protected transient PrintWriter commentPW = new PrintWriter(commentSW);

    /**
     * Set by the parent's setChild and used to push failures and comments upward.
     */
    protected SynchInstanceStatus parent;
    protected List children;
    /**
     * Lookup from child to its index in children; because it is transient, setChild rebuilds it
     * from the list on every call.
     */
    protected transient HashMap childMap;
    

    /**
     * Both arguments are required because hashCode and equals dereference them; the exception is
     * thrown before anything is logged.
     */
    public SynchInstanceStatus(String name, String actingInstance) {
        this.name = name;
        this.actingInstance = actingInstance;
        if(this.name == null || this.actingInstance == null) {
            throw new RenreviaRuntimeException("ILLEAGAL_SYNCH_INSTANCE_PARAMETERS", new Object[] {name, actingInstance});
        }
        Execution.context().log().event(4, "CREATED_SYNCH_INSTANCE", new Object[] {name, actingInstance});
    }
    
    public String getName() {
        return name;
    }

    public String getActingInstance() {
        return actingInstance;
    }

    
    //---------------   Step Tracking ------------------------------
    
    public synchronized void addStep(String step) {
        // A new step implicitly closes an unfinished previous one as succeeded and logs a warning,
        // so the old step gets an end time.
        if(currentStep != null && !currentStep.finished()) {
            // Kept because stepSucceeded clears currentStep, and the warning still needs the old
            // step's name.
            SynchStepStatus temp = currentStep;
            stepSucceeded();
            Execution.context().log().event(1, "UNFINISHED_SYNCH_STEP", new Object[] {name, actingInstance, temp.getStep()} );
        }
        currentStep = new SynchStepStatus(step);
        Execution.context().log().event(4, "CREATED_SYNCH_STEP", new Object[] {name, actingInstance, step} );
        if(steps == null) {
            steps = new ArrayList();
        }
        steps.add(currentStep);
    }
    
    public void stepFailed(Throwable failure) {
        stepFailed(failure, null);
    }

    /**
     * The failure must be non-null while a step is open, because its toString is logged; with no
     * open step it is only recorded at instance level.
     */
    public synchronized void stepFailed(Throwable failure, String comment) {
        if(currentStep != null) {
            currentStep.setFailure(failure);
            Execution.context().log().event(4, "FAILED_SYNCH_STEP", new Object[] {name, actingInstance, currentStep.getStep(), failure.toString()} );
        }

        // Only the first failure is kept and propagated; later failing steps still mark themselves
        // but leave the instance failure as it was.
        if(this.failure==null) {
            this.failure = failure;
            propagateFailure(failure);
        }
        // The comment is written before currentStep is cleared, so its header names the step that
        // just failed.
        if(comment != null && comment.length() > 0) {
            addComment(currentStep, comment);
        }
        currentStep = null;
    }

    public synchronized void stepSucceeded() {
        stepSucceeded(null);
    }
    
    /**
     * With no open step the comment is still stored, just without a step header.
     */
    public synchronized void stepSucceeded(String comment) {
        if(currentStep != null) {
            currentStep.setComplete();
            Execution.context().log().event(4, "SUCCEEDED_SYNCH_STEP", new Object[] {name, actingInstance, currentStep.getStep()} );
        }
        if(comment != null && comment.length() > 0) {
            addComment(currentStep, comment);
        }
        currentStep = null;
    }
    
    /**
     * Ends the instance: an open step is failed with an exception that carries the step's creation
     * location, the comments are pushed to the parent, and only then is complete set.
     */
    public synchronized void setComplete() {
        if(currentStep != null && !currentStep.finished()) {
            stepFailed(new RenreviaRuntimeException("UNFINISHED_SYNCH_STEP", new Object[] {name, actingInstance, currentStep.getStep()}
                    , currentStep.getCreationLocation()));
        }
        if(parent != null) {
            String comments = getComments();
            if(comments.length()>0) {
                StringBuffer buf = new StringBuffer();
                buf.append("############################################################################\n");
                buf.append(identity()).append("\n");
                buf.append(comments);
                parent.addComment(buf.toString());
            }
        }

        complete = true;
        currentStep = null;
    }

    public synchronized boolean finished() {
        return complete;
    }

    /**
     * Success needs both completion and no failure, while failed can already be true on a running
     * instance, which identity reports as failing.
     */
    public synchronized boolean success() {
        return complete && failure==null;
    }

    public synchronized boolean failed() {
        return failure!=null;
    }

    /**
     * Returns a read-only view, not a copy, so steps added later show up through it.
     */
    public synchronized List getSteps() {
        List rc;
        if(steps != null) {
            rc = Collections.unmodifiableList(steps);
        } else {
            rc = Collections.EMPTY_LIST;
        }
        return rc;
    }
    
    public synchronized Throwable getFailure() {
        return failure;
    }
    
    /**
     * Start time of the first step, or 0 when no step was ever added.
     */
    public synchronized long getStartTime() {
        long rc = 0;
        if(steps != null) {
            SynchStepStatus sss = (SynchStepStatus)steps.get(0);
            rc = sss.getStartTime();
        }
        return rc;
    }

    /**
     * End time of the last step, reported only after setComplete; 0 while running or without
     * steps.
     */
    public synchronized long getEndTime() {
        long rc = 0;
        if(steps != null && finished()) {
            SynchStepStatus sss = (SynchStepStatus)steps.get(steps.size()-1);
            rc = sss.getEndTime();
        }
        return rc;
    }
    
    /**
     * The status suffix has four cases: finished without failure gives success, finished with
     * failure gives failed plus the first and last stack trace, running with failure gives
     * failing, otherwise running; for example two closed steps on Germany/default give
     * "InstanceStatus:Germany Acting Instance:default Steps:2:success".
     */
    public synchronized StringBuffer identity(StringBuffer sb, int indent) {
        indent(sb, indent).append("InstanceStatus:").append(name).append(" Acting Instance:").append(actingInstance);
        sb.append(" Steps:");
        if(steps != null)
            sb.append(steps.size());
        else
            sb.append(0);
        sb.append(":");
        if(finished()) {
            if(success()) {
                sb.append("success");
            } else {
                sb.append("failed");
                if(failure != null) 
                    sb.append(":").append(RenreviaException.getFirstAndLastStackTrace(failure));
            }
        } else if(failed()) {
            sb.append("failing");
            if(failure != null) 
                sb.append(":").append(RenreviaException.getFirstAndLastStackTrace(failure));
        } else {
            sb.append("running");
        }
        return sb;
    }

    //---------------   Child  Tracking ------------------------------
    
    public synchronized void setChild(SynchInstanceStatus childInstance) {
        // Children are matched by equals, that is by name and acting instance; adding France, then
        // Austria, then another France/default object replaces the entry at index 0 and leaves the
        // list at two entries.
        if(children == null) {
            children = new ArrayList();
            childMap = new HashMap();
        } else {
            childMap = new HashMap();
            for(int i=0; i<children.size(); i++) {
                childMap.put(children.get(i), new Integer(i));
            }
        }
        Execution.context().log().event(4, "SETTING_CHILD_SYNCH_INSTANCE", new Object[] {name, actingInstance, childInstance.name} );
        if(!childMap.containsKey(childInstance)) {
            Integer idx = new Integer(children.size());
            childMap.put(childInstance, idx);
            children.add(childInstance);
            Execution.context().log().event(4, "ADDING_CHILD_SYNCH_INSTANCE", new Object[] {name, actingInstance, childInstance.name, idx} );
        } else {
            Integer idx = (Integer)childMap.get(childInstance);
            children.set(idx.intValue(), childInstance);
            Execution.context().log().event(4, "UPDATING_CHILD_SYNCH_INSTANCE", new Object[] {name, actingInstance, childInstance.name, idx} );
        }
        childInstance.parent = this;
        // A child that has already failed passes its failure to this instance, and from here up
        // the chain, only if this instance has none yet.
        if(childInstance.failed() && this.failure==null) {
            this.failure = childInstance.getFailure();
            propagateFailure(this.failure);
        }
        // The child's comments are copied as they stand now; text added to the child later only
        // arrives when the child's setComplete pushes it.
        String comments = childInstance.getComments();
        if(comments.length()>0) {
            StringBuffer buf = new StringBuffer();
            buf.append("############################################################################\n");
            buf.append(childInstance.identity()).append("\n");
            buf.append(comments);
            addComment(buf.toString());
        }
    }
    

    /**
     * Walks up through ancestors and stops at the first one that already has a failure, so an
     * earlier failure higher up is never overwritten.
     */
    protected synchronized void propagateFailure(Throwable throwable) {
        SynchInstanceStatus p = parent;
        while(p!=null && p.failure==null) {
            p.failure = throwable;
            p = p.parent;
        }
    }

    public synchronized List getChildren() {
        if(children == null) {
            return Collections.EMPTY_LIST;
        }
        return Collections.unmodifiableList(children);
    }

    /**
     * Empty unless this instance has a failure; then this instance is included only if one of its
     * own steps failed, followed by descendants with failed steps; in the demo below the root
     * inherits its failure but only the failing France child is listed.
     */
    public synchronized List getFailedInstances() {
        List rc = new ArrayList();
        if(failure!=null) {
            addIfFailed(rc);
            addFailedChildren(rc);
        }
        return rc;
    }
    
    public synchronized List getSuccessfulInstances() {
        ArrayList rc = new ArrayList();
        addSuccessfulInstances(rc);
        return rc;
    }

    /**
     * Pre-order walk that adds every node, at any depth, that is complete and has no failure.
     */
    protected void addSuccessfulInstances(List list) {
        if(success()) {
            list.add(this);
        }
        if(children != null) {
            for(int i=0; i<children.size(); i++) {
                SynchInstanceStatus sis = (SynchInstanceStatus)children.get(i);
                sis.addSuccessfulInstances(list);
            }
        }
    }

    
    protected synchronized void addIfFailed(List failed) {
        if(steps != null && steps.size() > 0) {
            for(int i=0; i<steps.size(); i++) {
                SynchStepStatus sss = (SynchStepStatus)steps.get(i);
                if(sss.failed()) {
                    failed.add(this);
                    break;
                }
            }
        }
    }

    /**
     * Children are checked recursively, including grandchildren.
     */
    protected synchronized void addFailedChildren(List failed) {
        // Each child is checked for its own failed steps and then recursed into, so grandchildren
        // are reached in depth-first order.
        if(children != null && children.size() > 0) {
            for(int i=0; i<children.size(); i++) {
                SynchInstanceStatus sis = (SynchInstanceStatus)children.get(i);
                sis.addIfFailed(failed);
                sis.addFailedChildren(failed);
            }
        }
    }

    /**
     * Attaches the comment to the open step, if there is one.
     */
    public void addComment(String comment) {
        addComment(currentStep, comment);
    }

    /**
     * Locks the comment writer rather than the instance, so comments can be added without the
     * instance lock.
     */
    protected void addComment(SynchStepStatus stepStatus, String comment) {
        synchronized(commentPW) {
            if(stepStatus != null) {
                commentPW.write("****************************************************************************\n");
                commentPW.write(stepStatus.identity());
                commentPW.write("\n");
            }
            commentPW.write(comment);
            commentPW.write("\n");
        }
    }

    /**
     * Flushing moves any text buffered in the PrintWriter into the StringWriter before it is read.
     */
    public String getComments() {
        String rc = null;
        synchronized(commentPW) {
            commentPW.flush();
            commentSW.flush();
            rc = commentSW.toString();
        }
        return rc;
    }

    /**
     * Built from the same two fields as equals, so two statuses with equal names are
     * interchangeable as keys regardless of their steps.
     */
    public int hashCode() {
        return name.hashCode() ^ actingInstance.hashCode();
    }
    
    public boolean equals(Object o) {
        boolean rc = false;
        if(o instanceof SynchInstanceStatus) {
            SynchInstanceStatus sis = (SynchInstanceStatus)o;
            rc = sis.name.equals(name) && sis.actingInstance.equals(actingInstance);
        }
        return rc;
    }

    public void dump() {
        StringBuffer sb = new StringBuffer();
        dump(sb, 0);
        System.out.println(sb.toString());
    }

    public void dump(PrintWriter pw) {
        StringBuffer sb = new StringBuffer();
        dump(sb, 0);
        pw.println(sb.toString());
    }

    /**
     * Writes this node's identity, then each child on its own line with the indent raised by one
     * per level.
     */
    public synchronized void dump(StringBuffer sb, int indent) {
        identity(sb, indent);
        if(children != null && children.size()>0) {
            indent++;
            Iterator it = children.iterator();
            while(it.hasNext()) {
                sb.append("\n");
                SynchInstanceStatus sis = (SynchInstanceStatus)it.next();
                sis.dump(sb, indent);
            }
        }
    }

    /**
     * The comment string is written after the default fields, and readObject must read it back in
     * that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        
        // the comment writers are transient, so the collected text is written separately
        String temp = getComments();
        out.writeObject(temp);
    }   

    /**
     * childMap is left null here; setChild rebuilds it on its next call.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // rebuild the transient comment writers from the saved text
        String temp =  (String)in.readObject();
        commentSW = new StringWriter();
        commentPW = new PrintWriter(commentSW);
        // The saved text is put back into a fresh writer, so later addComment calls append to it.
        commentSW.write(temp);
    }   
    
    /**
     * Demo: the second France/default status equals the first, so attaching it replaces that
     * child, and its failed step makes the root fail too.
     */
    public static void main(String[] arguments) throws Exception {
        
        SynchInstanceStatus sis = new SynchInstanceStatus("Germany", "default");
        System.out.println(sis.identity());
        sis.addStep("checkConnectivity");
        System.out.println(sis.identity());
        System.out.println(sis.getSteps());
        sis.stepSucceeded();
        System.out.println(sis.getSteps());
        sis.addStep("installBundles");
        System.out.println(sis.getSteps());
        sis.stepSucceeded();
        System.out.println(sis.identity());
        sis.setComplete();
        System.out.println(sis.identity());
        SynchInstanceStatus sis2 = new SynchInstanceStatus("France", "default");
        sis.setChild(sis2);
        SynchInstanceStatus sis3 = new SynchInstanceStatus("Austria", "default");
        sis.setChild(sis3);
        SynchInstanceStatus sis4 = new SynchInstanceStatus("France", "default");
        SynchInstanceStatus sis21 = new SynchInstanceStatus("Belgium", "default");
        sis4.setChild(sis21);
        sis4.dump();
        sis4.addStep("hello");
        sis4.stepFailed(new RenreviaRuntimeException("just a test"));
        sis.setChild(sis4);
        sis4.dump();
        sis.dump();
        System.out.println("failed: "+sis.getFailedInstances());
    }
}
