package com.renrevia.revision;
import com.renrevia.config.ConfigException;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.GatewayTimeoutException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.Service;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.util.Zip;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RevisionManagerImpl 
    extends RevisionBase implements RevisionManager, ILogConstants
{
    protected RevisionServiceManager manager;
    protected String storeId;
    protected Application application;
    protected Node newRevisions;
    protected HashMap revision2NewRevisionNodeMap;
    protected String rundownComment;
    
    protected void installBundlesLocally(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce)
    {
        Execution.context().log().event(4, "ENTERED_METHOD", "installBundlesLocally");
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        synchStatus.addStep("Installing bundles");
        try {
            // Exclusive mode keeps concurrent revision operations out of this application. If it
            // cannot be entered, the step is marked failed and nothing is installed.
            // leaveExclusiveMode is then never called, because it sits only in the finally of the
            // branch that runs after a successful entry.
            manager.enterExclusiveMode(context.getRawName(), new Object[] { "installBundles", app.getRawName(), new Integer(_rtRev) });
        }
        catch (TransportException ex) {
            synchStatus.stepFailed(RevisionLogEvents.recordSynchConcurrentOperation(ex));
        }
        // This branch runs only when exclusive mode was obtained, so the finally below always
        // pairs with a successful enterExclusiveMode.
        if (!synchStatus.failed()) {
            try {
                installBundlesLocallyImpl(synchStatus, _rtRev, service2BundleMap, service2md5Map, redeployAllAtOnce);
            }
            catch (RevisionException ex) {
                synchStatus.stepFailed(ex);
            }
            finally {
                manager.leaveExclusiveMode(context.getRawName());
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "installBundlesLocally");
    }
    
    // returns false if the runtime revision is already deployed, true otherwise
    protected boolean installBundlesLocallyImpl(SynchInstanceStatus synchStatus, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map, boolean redeployAllAtOnce) throws RevisionException
    {
        ExecutionMode currentMode = null;
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        Gateway gw = null;
        RevisionManagerImpl rm = null;
        boolean rc = true;
        long startTime = System.currentTimeMillis();
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesLocally(_rtRev, redeployAllAtOnce);
        try {
            // Returning false here also skips the data switch below, so a repeated request for the
            // deployed revision is a no-op.
            if (context.getRevision() == _rtRev) {
                RevisionLogEvents.recordSynchRuntimeRevisionAlreadyDeployed(_rtRev);
                synchStatus.stepSucceeded("Runtime revision " + _rtRev + " already deployed.");
                rc = false;
            }
            else {
                // install the bundles in synchronization mode
                try {
                    validateStoreId(app.getRawName(), service2BundleMap);
                    context.log().event("REVISION_INSTALLING_BUNDLES", context.getRawName(), new Integer(_rtRev));
                    // setExecutionMode returns the previous mode. The finally restores it, unless
                    // it was already SYNCHRONIZATION, in which case there is nothing to restore.
                    currentMode = context.setExecutionMode(ExecutionMode.SYNCHRONIZATION);
                    try {
                        IGateway igw = context.gateway();
                        if (igw instanceof Gateway) {
                            gw = (Gateway)igw;
                        }
                    }
                    catch (GatewayException ex) {
                        context.log().event(3, "NO_GATEWAY_AVAILABLE");
                    }
                    if (gw != null) {
                        // With early maintenance mode, the gateway enters maintenance before the
                        // bundles are installed and this method does not leave it.
                        // switchDataLocally leaves maintenance only for the mode it entered
                        // itself, so early mode is left elsewhere.
                        if (gw.getEarlyMaintenanceMode()) {
                            enterMaintenanceMode(gw, context.getApplication());
                        }
                        else {
                            Execution.context().log().event(4, "REVISION_DELAYED_MAINTENANCE_MODE", context.getApplication());
                        }
                    }
                    // Bundles go into the revision manager of the current context, which may not
                    // be this instance. It inherits this instance's storeId when it has none of
                    // its own.
                    rm = (RevisionManagerImpl)context.revisionManager();
                    if (rm.storeId == null) {
                        rm.storeId = storeId;
                    }
                    rm.installBundlesImpl(context, _rtRev, service2BundleMap, service2md5Map);
                    rm.rundownComment = "Installing bundles for revision " + _rtRev + ", processed services are " + service2BundleMap.keySet();
                    
                    synchStatus.stepSucceeded();
                    Execution.context().log().event(2, "REVISION_INSTALLING_BUNDLES_SUCCEEDED", context.getRawName(), new Integer(_rtRev), new Long(System.currentTimeMillis()-startTime));
                    // Clearing rm after success means the catch below resets the target manager
                    // only when the failure happened after it was obtained.
                    rm = null;
                }
                catch (Throwable t) {
                    // rollback
                    if (rm != null) {
                        // an error while installing bundles, reset
                        rm.reset();
                    }
                    RevisionException rex;
                    // Gateway timeouts and out-of-memory errors get their own log records. Every
                    // other Throwable becomes an undefined-error RevisionException.
                    if (t instanceof GatewayTimeoutException) {
                        throw RevisionLogEvents.recordSynchGatewayTimeout((GatewayTimeoutException)t);
                    }
                    else if (t instanceof OutOfMemoryError) {
                        throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
                    }
                    else {
                        rex = RevisionLogEvents.recordSynchUndefinedError(t);
                    }
                    // ThreadDeath is logged like any other error but is rethrown as is, so the
                    // thread can still terminate.
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                    throw rex;
                }
                finally {
                    rm = null;
                    try {
                        if (currentMode != null) {
                            if (!currentMode.equals(ExecutionMode.SYNCHRONIZATION)) {
                                context.setExecutionMode(currentMode);
                            }
                        }
                    }
                    catch (TransportException ex) {
                        throw RevisionLogEvents.recordSynchUndefinedError(ex);
                    }
                }
                // With redeployAllAtOnce, only the bundles are installed here, and the switch is
                // expected to happen later through switchDataLocally. Otherwise the switch follows
                // at once, reusing the gateway found above.
                if (!redeployAllAtOnce) {
                    // switch to this data
                    _switchDataStep(synchStatus, _rtRev, gw);
                }
            }
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
        return rc;
    }
    
    protected void switchDataLocally(SynchInstanceStatus synchStatus, int _rtRev)
    {
        Execution.context().log().event(4, "ENTERED_METHOD", "switchDataLocally");
        ArchExecution context = ArchExecution.context();
        Application app = context.getApplication();
        boolean maintenanceMode = false;
        synchStatus.addStep("Switching to new data");
        try {
            manager.enterExclusiveMode(context.getRawName(), new Object[] { "installBundles", app.getRawName(), new Integer(_rtRev) });
        }
        catch (TransportException ex) {
            synchStatus.stepFailed(RevisionLogEvents.recordSynchConcurrentOperation(ex));
        }
        if (!synchStatus.failed()) {
            Gateway gw = null; 
            try {
                try {
                    IGateway igw = context.gateway();
                    if (igw instanceof Gateway) {
                        gw = (Gateway)igw;
                    }
                }
                catch (GatewayException ex) {
                    context.log().event(3, "NO_GATEWAY_AVAILABLE");
                }
                // When no gateway is available, gw stays null and the switch goes ahead without
                // any maintenance mode.
                if (gw != null) {
                    // enter maintenance mode now unless it was entered early
                    if (!gw.getEarlyMaintenanceMode()) {
                        // Recording that maintenance was entered here ensures the finally leaves
                        // only the maintenance mode this method started.
                        maintenanceMode = true;
                        enterMaintenanceMode(gw, context.getApplication());
                    }
                }
                switchDataLocallyImpl(_rtRev, gw);
                synchStatus.stepSucceeded();
            }
            catch (Throwable t) {
                if (t instanceof GatewayTimeoutException) {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchGatewayTimeout((GatewayTimeoutException)t));
                }
                else if (t instanceof OutOfMemoryError) {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t));
                }
                else {
                    synchStatus.stepFailed(RevisionLogEvents.recordSynchUndefinedError(t));
                }
                // Unlike installBundlesLocallyImpl, failures here are only recorded on
                // synchStatus, with ThreadDeath as the one exception that still propagates.
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath) t;
                }
            }
            finally {
                try {
                    if (maintenanceMode) {
                        leaveMaintenanceMode(gw, context.getApplication());
                    }
                }
                catch (GatewayException ex) {
                    synchStatus.stepFailed(new RevisionException("REVISION_UNABLE_TO_LEAVE_MAINTENANCE_MODE", ex));
                }
                finally {
                    // Nested finally blocks make exclusive mode be released even if leaving
                    // maintenance mode throws.
                    manager.leaveExclusiveMode(context.getRawName());
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "switchDataLocally");
    }

    /**
     * This performs the switch without exclusive mode or maintenance handling, because its caller
     * already owns both.
     */
    protected void _switchDataStep(SynchInstanceStatus synchStatus, int _rtRev, Gateway gw)
    {
        Execution.context().log().event(4, "ENTERED_METHOD", "_switchDataStep");
        synchStatus.addStep("Switching to new data");
        try {
            switchDataLocallyImpl(_rtRev, gw);
            synchStatus.stepSucceeded();
        }
        catch (RevisionException ex) {
            synchStatus.stepFailed(ex);
        }
        Execution.context().log().event(4, "LEFT_METHOD", "_switchDataStep");
    }
    
    
    protected void switchDataLocallyImpl(int _rtRev, Gateway gw) throws RevisionException
    {
        ArchExecution context = ArchExecution.context();
        long startTime = System.currentTimeMillis();
        EventInstance eventInstance = RevisionLogEvents.startSynchSwitchDataLocally(_rtRev);
        try {
            if (context.getRevision() == _rtRev) {
                RevisionLogEvents.recordSynchRuntimeRevisionAlreadyDeployed(_rtRev);
            }
            else {
                // redeploy the application at the runtime revision and make it the current context
                ArchExecution.setContext(Instance.getInstance().redeployApplication(_rtRev, false));
                Instance.getInstance().printRegisteredApplications();

                // make sure that context refers to redeployed application entity
                context = ArchExecution.context();
                context.log().event(2, "REVISION_SWITCHING_DATA_SUCCEEDED", Execution.context().getRawName(), new Integer(_rtRev), new Long(System.currentTimeMillis()-startTime));
            }
        }
        catch (Throwable t) {
            RevisionException rex;
            if (t instanceof OutOfMemoryError) {
                throw RevisionLogEvents.recordSynchOutOfMemoryError((OutOfMemoryError)t);
            }
            else {
                rex = RevisionLogEvents.recordSynchUndefinedError(t);
            }
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }
            throw rex;
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }
    
    /**
     * Services are processed in the application's synchronisation order. Services with no bundles,
     * repository bundles and proxy services are skipped.
     */
    protected void installBundlesImpl(ArchExecution context, int _rtRev, HashMap service2BundleMap, HashMap service2md5Map) throws RevisionException
    {
        EventInstance eventInstance = RevisionLogEvents.startSynchInstallBundlesData(_rtRev);
        List synchServiceOrder = null;
        try {
            try {
                synchServiceOrder = application.getSynchServiceNameOrder();
            }
            catch (TransportException ex) {
                throw new RevisionException(ex);
            }
            try {
                for (int i = 0; i < synchServiceOrder.size(); i++) {
                    Object service = null;
                    String serviceName = null;
                    Object o = synchServiceOrder.get(i);
                    // Entries in the order list may be plain names or Service objects, and both
                    // are reduced to a name.
                    if (o instanceof String) {
                        serviceName = (String)o;
                    }
                    else {
                        Service svc = (Service)o;
                        serviceName = svc.name;
                    }
                    ArrayList bundles = (ArrayList)service2BundleMap.get(serviceName);
                    if (bundles != null && bundles.size() > 0) {
                        if (serviceName.equals("config")) {
                            service = context.config();
                        }
                        else if (serviceName.equals("repository")) {
                            // repository bundles are not installed here
                            continue;
                        } else if (serviceName.equals("revisionManager")) {
                            service = this;
                        }
                        else {
                            service = context.locate(serviceName);
                        }
                        // A service that has bundles but cannot be located makes the whole
                        // installation fail for this revision.
                        if (service == null) {
                            throw new RevisionException("REVISION_SYNCHRONIZABLE_SERVICE_NOT_AVAILABLE", new Object[] { context.getRawName(), serviceName, new Integer(_rtRev)} );
                        }
                        Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_BUNDLE", serviceName);
                        // Proxy services are skipped only after the null check, so an unavailable
                        // proxy still counts as an error.
                        if (Proxy.isProxyClass(service.getClass())) continue;
                        try {
                            installBundlesService(serviceName, service, bundles, _rtRev);
                        }
                        catch (RevisionException ex) {
                            throw new RevisionException("REVISION_INSTALL_SERVICE_BUNDLE_FAILED", new Object[] { context.getRawName(), serviceName, new Integer(_rtRev)} , ex);
                        }
                        finally {
                            // shut down the service after installing its bundles
                            if (!serviceName.equals("config")) {
                                if (service instanceof ServiceLifecycle) {
                                    try {
                                        ((ServiceLifecycle)service).shutdown(context.getApplication());
                                    }
                                    catch (TransportException tex) {
                                        context.log().event(0, "SERVICE_SHUTDOWN_FAILED", new Object[]{ context.toString(), serviceName, new Integer(service.hashCode())});
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (ConfigException ex) {
                throw new RevisionException(ex);
            }
        }
        finally {
            RevisionLogEvents.endEvent(eventInstance);
        }
    }
    
    /**
     * Dispatch depends on the service type. ExtendedRevisionedService must be tested before
     * RevisionedService. The revision manager and extended services use only the first bundle in
     * the list.
     */
    protected void installBundlesService(String serviceName, Object o, ArrayList bundles, int _rtRev) throws RevisionException
    {
        Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_BUNDLES", serviceName);
        if (o instanceof RevisionManager) {
            RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(rtf.getInputStream(), "UTF-8"));
                Node bundleNode = null;
                try {
                    bundleNode = (Node)new NodeBuilder().process(br);
                }
                catch (NodeBuilderException ex) {
                    RevisionException rex = RevisionLogEvents.recordSynchBadRevisionManagerDataBundle(rtf.toString(), _rtRev, ex);
                    throw rex;
                }
                // group the child nodes of each service node by the revision of their preceding relativePath node
                HashMap revision2NodeMap = new HashMap();
                List l = bundleNode.children("service");
                for (int i = 0; i < l.size(); i++) {
                    Node serviceNode = (Node)l.get(i);
                    String svcName = serviceNode.getAttribute("service");
                    List l2 = serviceNode.getChildren();
                    Node relativePathNode = null;
                    ArrayList l3 = new ArrayList();
                    for (int k = 0; k < l2.size(); k++) {
                        Node n = (Node)l2.get(k);
                        if (n.getName().equals("relativePath")) {
                            if (l3.size() > 0) {
                                Integer _rev = Integer.valueOf(relativePathNode.getAttribute("revision"));
                                ArrayList nodes = (ArrayList)revision2NodeMap.get(_rev);
                                if (nodes == null) {
                                    nodes = new ArrayList();
                                    revision2NodeMap.put(_rev, nodes);
                                }
                                for (int m = 0; m < l3.size(); m++) {
                                    ((Node)l3.get(m)).putAttribute("service", svcName);
                                }
                                nodes.addAll(l3);
                                l3.clear();
                            }
                            relativePathNode = n;
                        }
                        l3.add(n);
                    }
                    if (l3.size() > 0) {
                        Integer _rev = Integer.valueOf(relativePathNode.getAttribute("revision"));
                        ArrayList nodes = (ArrayList)revision2NodeMap.get(_rev);
                        if (nodes == null) {
                            nodes = new ArrayList();
                            revision2NodeMap.put(_rev, nodes);
                        }
                        nodes.addAll(l3);
                        l3.clear();
                    }
                }
                
                ArrayList revisions = new ArrayList(revision2NodeMap.keySet());
                // Revisions are handled in ascending numeric order, so older revision nodes are
                // created before newer ones.
                Collections.sort(revisions);
                String comment = "Installing bundle for revision " + _rtRev;
                for (int i = 0; i < revisions.size(); i++) {
                    Integer _rev = (Integer)revisions.get(i);
                    
                    boolean found = false;
                    List children = newRevisions.getChildren();
                    for (int k = 0; k < children.size(); k++) {
                        Object co = children.get(k);
                        if (co instanceof Node) {
                            Node n = (Node)co;
                            // Revision nodes are matched by their id attribute in string form, so
                            // each revision is added at most once.
                            if (n.getAttribute("id").equals(_rev.toString())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        addRevision(createRevisionNode(_rev.intValue(), _rtRev));
                        addComment(comment);
                    }
                    ArrayList nodes = (ArrayList) revision2NodeMap.get(_rev);
                    for (int k = 0; k < nodes.size(); k++) {
                        Node n = (Node)nodes.get(k);
                        // The relativePath markers themselves carry no directory data, so they are
                        // skipped.
                        if (n.getName().equals("relativePath")) continue;
                        Node directoryNode = n.child("directory");
                        String relativePath = directoryNode.getText();
                        String svcName = directoryNode.getAttribute("service");
                        boolean full = Boolean.valueOf(directoryNode.getAttribute("full"));
                        Node commentNode = n.child("comment");
                        String dirComment = commentNode.getText();
                        if (dirComment == null || dirComment.length() == 0) {
                            dirComment = comment;
                        }
                        
                        
                        // -1 means the attribute was absent or blank. A present value that is not
                        // numeric throws NumberFormatException.
                        int firstDoc = -1;
                        int lastDoc = -1;
                        int deletedDocs = -1;
                        
                        String tmp = directoryNode.getAttribute("firstDoc");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            firstDoc = Integer.parseInt(tmp);
                        }
                        tmp = directoryNode.getAttribute("lastDoc");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            lastDoc = Integer.parseInt(tmp);
                        }
                        tmp = directoryNode.getAttribute("deletedDocs");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            deletedDocs = Integer.parseInt(tmp);
                        }
                        String actor = directoryNode.getAttribute("actor");
                        // A missing date leaves time at 0. A malformed date aborts the
                        // installation with a RevisionException.
                        long time = 0;
                        tmp = directoryNode.getAttribute("date");
                        if (tmp != null && (tmp=tmp.trim()).length()>0) {
                            try {
                                time = parseTime(tmp).getTime();
                            }
                            catch (ParseException ex) {
                                throw new RevisionException(ex);
                            }
                        }    
                        
                        __create(_rev, svcName, relativePath, actor, time, dirComment, full, firstDoc, lastDoc, deletedDocs);
                    }
                }
            }
            catch (TransportException ex) {
                throw new RevisionException(ex);
            } 
            catch (IOException ex) {
                throw new RevisionException(ex);
            }
            finally {
                if (br != null) {
                    try { br.close(); } catch (IOException ex) {}
                }
            }
        }
        else if (o instanceof ExtendedRevisionedService) {     // checked before RevisionedService
            RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
            int _rev = rtf.getRevision();
            Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_REVISION_BUNDLES", serviceName, new Integer(_rev));
            Integer nRevision = new Integer(_rev);
            Node revisionNode = null;
            List childList = null;
            // Revision nodes already in the map are reused instead of a duplicate being created.
            if (revision2NewRevisionNodeMap != null) {
                revisionNode = (Node)revision2NewRevisionNodeMap.get(nRevision);
            }
            if (revisionNode == null) {
                // need to add a new one
                revisionNode = createRevisionNode(_rev, _rtRev);
                addRevision(revisionNode);
                addComment("Installing bundle for " + serviceName + ":" + _rev + " for runtime revision " + _rtRev);
            }
            else if (getLatestRevisionNode() != revisionNode) {
                // need to bring latest node to the head of the list
                childList = newRevisions.getChildren();
                childList.add(0, revisionNode);
            }
            // install the bundle
            try {
                ((ExtendedRevisionedService)o).installBundle(this, _rev, rtf);
            }
            finally {
                // don't forget to remove the temporary new head node
                if (childList != null) {
                    childList.remove(0);
                }
            }
        }
        else if (o instanceof RevisionedService) {
            // unzip each bundle into the application data directory, unless its relative path already exists
            for (int i = 0; i < bundles.size(); i++) {
                RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(i);
                File baseDir = null;
                InputStream is = null;
                try {
                    Execution.context().log().event(2, "REVISION_INSTALLING_SERVICE_REVISION_BUNDLES", serviceName, new Integer(rtf.getRevision()));
                    // Bundles are unpacked relative to the application's data directory.
                    baseDir = Execution.context().getDataFile("");
                    File f = new File(baseDir, rtf.getRelativePath());
                    // An existing target path counts as already installed, so rerunning the
                    // install does not unzip the bundle again.
                    if (!f.exists()) {
                        is = rtf.getInputStream();
                        Zip.unzip(is, baseDir, null, false, false);
                    }
                    else {
                        Execution.context().log().event(2, "REVISION_BUNDLE_ALREADY_INSTALLED", new Object[] { rtf.getRelativePath(), f.getAbsolutePath() });
                    }
                }
                catch (TransportException ex) {
                    throw new RevisionException(ex);
                } 
                catch (IOException ex) {
                    throw new RevisionException(ex);
                }
                finally {
                    // The stream is opened only when unzipping, and it is closed even if unzipping
                    // fails. Errors on close are ignored.
                    if (is != null) {
                        try { is.close(); } catch (IOException ex) {}
                    }
                }
            }
        }
    }
}
