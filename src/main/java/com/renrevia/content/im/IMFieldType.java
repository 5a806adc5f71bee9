/*
 * Defines the set of field types used when crawling IM channels, each registered through
 * IQEnum.add with three flags and a processor that turns a field's XML child nodes into one string
 * value. The constants are built in declaration order during class initialization, and decode
 * looks them up again by int or string id through IQEnum. processFieldData hands the work to the
 * processor chosen at registration. Most types use the identity processor, which returns the
 * trimmed node text; the rich text, boolean and list types have their own processors.
 */
package com.renrevia.content.im;

import com.renrevia.util.IQEnum;
import com.renrevia.util.xml.AbstractNodeBuilder;
import com.renrevia.util.xml.Node;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

public class IMFieldType extends IQEnum implements Serializable {

    static {
        new String("$Id: IMFieldType.java 42649 2012-06-18 16:26:55Z user.one@vcs.example $");
    }
    private static final long serialVersionUID = 8100L;
    /**
     * Marker value returned by the BOOLEAN processor in place of a real value when a checked box
     * has no lookup value to map to.
     */
    public static final String CATEGORY_PREFIX_ONLY = "__CATEGORY_PREFIX_ONLY__";
    /**
     * Static fields are initialized in textual order, so this must stay above the constants that
     * call the four-argument add; declared below them, those constants would be given a null
     * processor. It returns null when the node text can't be read.
     */
    protected static final IMFieldProcessor IDENTITY_PROCESSOR = new IMFieldProcessor() {

        public String processFieldData(IMChannelCrawlerConfig crawlerConfig,
                IMChannelDefinition.IMFieldDefinition fieldDef,
                List children, String fieldName,
                Properties props) {
            String rc = null;
            try {
                // If getNodeText throws or returns null (so that trim throws), the catch leaves rc
                // null, and null is what the caller receives.
                rc = AbstractNodeBuilder.getNodeText(children, fieldName);
                rc = rc.trim();
            } catch (Exception ex) {
                // On failure, return null
            }
            return rc;
        }
    };
    protected boolean searchable;
    protected boolean requiresPreprocessing;
    protected boolean canBeTitle;
    protected IMFieldProcessor processor;

    public static IMFieldType add(String name, boolean searchable, boolean requiresPreprocessing,
            boolean canBeTitle) {
        // Types added through this overload use the shared identity processor.
        return add(name, searchable, requiresPreprocessing, canBeTitle, IDENTITY_PROCESSOR);
    }

    public static IMFieldType add(String name, boolean searchable, boolean requiresPreprocessing,
            boolean canBeTitle, IMFieldProcessor processor) {
        // IQEnum.add supplies the registered instance; the flags and the processor are then set on
        // it before it is returned.
        IMFieldType rc = (IMFieldType) add(IMFieldType.class, name);
        rc.searchable = searchable;
        rc.requiresPreprocessing = requiresPreprocessing;
        rc.canBeTitle = canBeTitle;
        rc.processor = processor;
        return rc;
    }

    public static IMFieldType decode(int id) {
        return (IMFieldType) decode(IMFieldType.class, id);
    }

    public static IMFieldType decode(String id) {
        return (IMFieldType) decode(IMFieldType.class, id);
    }
    /**
     * Some registered names differ from the field names: ATTACHMENT is added as "FILE" and
     * RICH_TEXT_AREA as "WYSIWYG_EDIT". Only NODE is not searchable, only TEXT_FIELD can be a
     * title, and only RICH_TEXT_AREA requires preprocessing.
     */
    public static transient IMFieldType NODE = add("NODE", false, false, false);
    public static transient IMFieldType ATTACHMENT = add("FILE", true, false, false);
    public static transient IMFieldType TEXT_FIELD = add("TEXT_FIELD", true, false, true);
    public static transient IMFieldType COUNTER = add("COUNTER", true, false, false);
    public static transient IMFieldType INTEGER = add("INTEGER", true, false, false);
    public static transient IMFieldType FLOAT = add("FLOAT", true, false, false);
    public static transient IMFieldType POSTALCODE = add("POSTALCODE", true, false, false);
    public static transient IMFieldType TEXT_AREA = add("TEXT_AREA", true, false, false);
    public static transient IMFieldType RICH_TEXT_AREA = add("WYSIWYG_EDIT", true, true, false,
            new IMFieldProcessor() {

                private static final long serialVersionUID = 8100L;

                public String processFieldData(IMChannelCrawlerConfig crawlerConfig,
                        IMChannelDefinition.IMFieldDefinition fieldDef,
                        List children, String fieldName,
                        Properties props) {
                    // Starts as the empty string, so a failed read returns "" rather than null.
                    String rc = "";
                    try {
                        rc = AbstractNodeBuilder.getNodeText(children, fieldName);
                        rc = rc.trim();
                        // Now remove the outermost double quotes and replace any other double quotes with single 
                        // double quotes
                        if (rc.startsWith("\"")) {
                            if (rc.endsWith("\"")) {
                                rc = rc.substring(1, rc.length() - 1);
                            } else {
                                rc = rc.substring(1);
                            }
                        } else if (rc.endsWith("\"")) {
                            rc = rc.substring(0, rc.length() - 1);
                        }
                        rc = rc.replaceAll("\"\"", "\"");
                    } catch (Exception ex) {
                        // On failure, return what we have
                    }
                    return rc;
                }
            });
    public static transient IMFieldType DATE = add("DATE", true, false, false);
    public static transient IMFieldType DATETIME = add("DATETIME", true, false, false);
    public static transient IMFieldType TIME = add("TIME", true, false, false);
    public static transient IMFieldType BOOLEAN = add("BOOLEAN", true, false, false,
            new IMFieldProcessor() {

                private static final long serialVersionUID = 8100L;

                public String processFieldData(IMChannelCrawlerConfig crawlerConfig,
                        IMChannelDefinition.IMFieldDefinition fieldDef,
                        List children, String fieldName,
                        Properties props) {
                    String rc = "";
                    String input = null;
                    try {
                        // On failure input stays null, which makes checked false below.
                        input = AbstractNodeBuilder.getNodeText(children, fieldName);
                        input = input.trim();
                    } catch (Exception ex) {
                        // On failure, leave value to be blank
                    }

                    // crawlerConfig is used outside any try block, so it must not be null here.
                    IMChannelCrawlerConfig.CategoryAttributeInstructions cai
                            = crawlerConfig.getCategoryAttributeInstructions(fieldDef);

                    Properties lookupValues = null;
                    if (cai != null) {
                        lookupValues = cai.getLookupValues();
                    }
                    // Boolean.valueOf ignores case, so "TRUE" and "true" count as checked, as does
                    // an exact "Y"; "y", "1" and "yes" do not.
                    boolean checked = input != null && (Boolean.valueOf(input).equals(Boolean.TRUE) || input.equals("Y"));

                    // The lookup keys are the strings "true" and "false". Checked with {true=Yes}
                    // gives "Yes"; checked with only {false=No} gives "true"; checked with two or
                    // more entries but no "true" key gives CATEGORY_PREFIX_ONLY. Unchecked gives
                    // the "false" value if that key is present, else "". Without lookup values,
                    // checked gives CATEGORY_PREFIX_ONLY and unchecked gives "".
                    if (lookupValues != null && lookupValues.size() > 0) {
                        if (checked) {
                            if (lookupValues.containsKey("" + checked)) {
                                rc = lookupValues.getProperty("" + checked);
                            } else if (lookupValues.size() == 1) {
                                rc = "true";
                            } else {
                                rc = CATEGORY_PREFIX_ONLY;
                            }
                        } else {
                            if (lookupValues.containsKey("" + checked)) {
                                rc = lookupValues.getProperty("" + checked);
                            }
                        }
                    } else if (checked) {
                        rc = CATEGORY_PREFIX_ONLY;
                    }
                    return rc;
                }
            });
    public static transient IMFieldType LIST = add("LIST", true, false, false,
            new IMFieldProcessor() {

                private static final long serialVersionUID = 8100L;

                public String processFieldData(IMChannelCrawlerConfig crawlerConfig,
                        IMChannelDefinition.IMFieldDefinition fieldDef,
                        List children, String fieldName,
                        Properties props) {
                    // Only the first child Node named DISPLAY is read, and its trimmed text is
                    // returned. The loop stops there even if reading that node fails, non-Node
                    // children are skipped, and "" comes back when no DISPLAY node is present.
                    String rc = "";
                    if (children != null) {
                        for (int i = 0; i < children.size(); i++) {
                            Object o = children.get(i);
                            if (o instanceof Node) {
                                Node n = (Node) o;
                                if (n.getName().equals("DISPLAY")) {
                                    try {
                                        rc = AbstractNodeBuilder.getNodeText(n.getChildren(), n.getName());
                                        rc = rc.trim();
                                    } catch (Exception ex) {
                                        // On failure, return what we have
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    return rc;
                }
            });

    public boolean requiresPreprocessing() {
        return requiresPreprocessing;
    }

    public boolean canBeTitle() {
        return canBeTitle;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String processFieldData(IMChannelCrawlerConfig crawlerConfig, IMChannelDefinition.IMFieldDefinition fieldDef,
            List children, String fieldName, Properties props) {
        // Every constant declared here is given a non-null processor, either the identity one or
        // its own.
        return processor.processFieldData(crawlerConfig, fieldDef, children, fieldName, props);
    }

    interface IMFieldProcessor extends Serializable {

        String processFieldData(IMChannelCrawlerConfig crawlerConfig,
                IMChannelDefinition.IMFieldDefinition fieldDef,
                List children, String fieldName, Properties props);
    }
}
