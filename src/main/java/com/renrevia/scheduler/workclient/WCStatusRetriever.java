package com.renrevia.scheduler.workclient;

import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.Handler;
import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;
import com.renrevia.response.Element;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * WCStatusRetriever represents a handler for the request related to scheduler/work client
 * requests
 */
public class WCStatusRetriever implements Handler, IRequestNames, ILogConstants {

    private static final Key WORK_CLIENTS = new Key("workclient");
    // screen type constants
    static final String WORK_CLIENT = "workclientstatus";
    static final int SCREEN_TYPE_WORKCLIENT = 1;

    /**
     * Only "GetStatus" does any work; other request types return the context unchanged. Only
     * RenreviaException is wrapped in HandlerException.
     */
    public RequestContext handle(RequestContext ctx) throws HandlerException {
        try {

            String req = ctx.getType();

            if (req.equals("GetStatus")) {

                String screenType = ctx.getParam("user-agent.parameters.screen");
                String startList = ctx.getParam("user-agent.parameters.startlist");
                String stopList = ctx.getParam("user-agent.parameters.stoplist");
                // Start and stop are acted on only from the work client screen, and only for the
                // literal value "Local Workclient". If both lists name it, stop wins.
                if ("workclient".equals(screenType)) {
                    // GetStatus is performed from Work Client Status page.
                    // Check if user has requested to shutdown/Start any of the
                    // items in Stop/Start List
                    WorkClientMgr mcm = ArchExecution.context().scheduler().getWorkClientMgr();
                    if ("Local Workclient".equals(stopList)) {
                        mcm.shutdownLocalWorkclients();

                    } else if ("Local Workclient".equals(startList)) {
                        // reduce the priority of the workclient thread by 1
                        // min priority should be 1
                        int priority = Thread.currentThread().getPriority();
                        // The local clients start one priority level below the request thread, but
                        // never below Thread.MIN_PRIORITY; for example, 5 gives 4 and 1 stays 1.
                        if (priority - 1 >= Thread.MIN_PRIORITY)
                            priority--;
                        mcm.startLocalWorkclients(priority);
                    }
                }

                // get the status response node
                Element response = getStatusGIML(screenType);
                // The response is always set for GetStatus. An unrecognised screen gives an empty
                // response element.
                ctx.setResponseNode(response);

            } else if (req.equals("WorkClient")) {

            }

            return ctx;
        } catch (RenreviaException e) {
            throw new HandlerException("Failed to get Scheduler Status", e);
        }
    }

    /**
     * Gets the GIML status of the work clients.
     * 
     * @param screenType Name of the screen for which the GIML information applies.
     * 
     * @return an Element containing the status GIML
     * 
     * @throws RenreviaException
     */
    public static Element getStatusGIML(String screenType) throws RenreviaException {

        int iScreenType = 0;

        // The work client screen that starts and stops clients shows the same status.
        if ("workclient".equals(screenType)) {
            screenType = WORK_CLIENT;
        }
        // Any other screen name than these two ("workclientstatus" compared without regard to
        // case) is treated as screen type 0, which produces no screen node.
        if (WORK_CLIENT.equalsIgnoreCase(screenType)) {
            iScreenType = SCREEN_TYPE_WORKCLIENT;
        } else {
            screenType = WORK_CLIENT;
            iScreenType = 0;
        }

        WorkClientMgr mcm = ArchExecution.context().scheduler().getWorkClientMgr();
        // lock work client mgr while the status is built
        synchronized (mcm) {
            java.util.List responseList = new ArrayList(); // list to hold the response nodes

            if (iScreenType == SCREEN_TYPE_WORKCLIENT) {
                StringBuffer gimlBuffer = new StringBuffer();
                gimlBuffer.append("<screen name=\"" + screenType + "\">\n");
                gimlBuffer.append(getDateNodes("current-time", Calendar.getInstance().getTime()));
                gimlBuffer.append("<work-client-list>\n");

                // display list of running work client instances
                // get map of all defined running work clients from config
                // iterate through the map and print out the def name and mode
                // to indicate what is running
                Map allClients = (Map) Execution.context().config().get(WORK_CLIENTS);

                // Fetch the available running work clients
                Map availableClients = mcm.getWorkClients();

                // Online and offline are keyed by definition name. A configured client is reported
                // as stopped only when no running client has the same name, so each name appears
                // at most once across both loops, with running clients listed first.
                Map online = new HashMap();
                Map offline = new HashMap();

                // get list of running work clients first
                for (Iterator itWorkClients = availableClients.values().iterator(); itWorkClients.hasNext();) {
                    WorkClientStatus wcStatus = (WorkClientStatus) itWorkClients.next();
                    WorkClientDefinition wcDef = wcStatus.getDefinition();
                    // online records every running client, so the config loop below lists only
                    // clients that are not running.
                    online.put(wcDef.getName(), new Boolean(wcDef.isDistributed()));

                    gimlBuffer.append("<work-client running=\"true\" remote=\"" + wcDef.isDistributed() + "\">");
                    // Names are XML-escaped because the text is parsed again below; unescaped
                    // markup would make the parse fail.
                    gimlBuffer.append("<name>" + XMLUtil.escapeXML(wcDef.getName()) + "</name>\n");
                    gimlBuffer.append("</work-client>\n");
                }

                // now go through all workclients defined in config
                // if not in list of running workclients
                // then is not running, add to offline list
                for (Iterator itWorkClients = allClients.values().iterator(); itWorkClients.hasNext();) {
                    WorkClientDefinition def = (WorkClientDefinition) itWorkClients.next();
                    String name = def.getName();
                    if (online.get(name) == null) {
                        offline.put(def.getName(), new Boolean(def.isDistributed()));
                        gimlBuffer.append("<work-client running=\"false\" remote=\"" + def.isDistributed() + "\">");
                        gimlBuffer.append("<name>" + XMLUtil.escapeXML(def.getName()) + "</name>\n");
                        gimlBuffer.append("</work-client>\n");
                    }
                }
                gimlBuffer.append("</work-client-list>\n");

                gimlBuffer.append("</screen>\n");

                //
                // Parse GIML Text Into XML
                //
                // create a node builder to parse the GIML.
                NodeBuilder nb = new NodeBuilder();

                // create a stream to read the GIML string from.
                Reader reader = new StringReader(gimlBuffer.toString());

                // read GIML text from the input stream, parse the text as XML, and load it into a
                // In-Memory XML Tree.
                Node screen = null;
                // A parse failure is logged and produces a response with no screen node instead of
                // an exception.
                try {
                    screen = (Node) nb.process(reader);
                    responseList.add(screen);
                } catch (Exception nbex) {

                    // Error Logging
                    Execution.context().log().event(LOG_FATAL, "STATUS_SCREEN_XML_PARSE_ERROR", nbex);
                }

            }

            // return the root node of the mini-Document
            return (new Element("response", responseList));
        }
    }

    /** Convenience method to generate the GIML nodes for a date */
    private static String getDateNodes(String name, Date inputDate) {
        StringBuffer dateBuffer = new StringBuffer();
        Calendar cal = Calendar.getInstance();

        dateBuffer.append("<" + name + ">\n");
        // A null date gives an empty element with only its opening and closing tags.
        if (cal != null && inputDate != null) {
            cal.setTime(inputDate);
            dateBuffer.append("<day>" + cal.get(Calendar.DAY_OF_MONTH) + "</day>\n");
            // Calendar.MONTH counts from zero, so January is 0.
            dateBuffer.append("<month>" + cal.get(Calendar.MONTH) + "</month>\n");
            dateBuffer.append("<year>" + cal.get(Calendar.YEAR) + "</year>\n");
            dateBuffer.append("<hour>" + cal.get(Calendar.HOUR_OF_DAY) + "</hour>\n");
            dateBuffer.append("<minute>" + cal.get(Calendar.MINUTE) + "</minute>\n");
            dateBuffer.append("<second>" + cal.get(Calendar.SECOND) + "</second>\n");
            dateBuffer.append("<millisecond>" + cal.get(Calendar.MILLISECOND) + "</millisecond>\n");
        }
        dateBuffer.append("</" + name + ">\n");

        return (dateBuffer.toString());
    }
}
