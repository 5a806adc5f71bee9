/*
 * Carries a template answer: a template name plus a list of Field descriptors and a list of string
 * values, matched by index. generateGIML writes the answer as an XML string, with one element per
 * value, falling back to the field's default when a value is empty. It then parses that string
 * back into a Node. When the UI config turns on click-through tracking, a URL-typed value is
 * replaced by a tracking link built from the request's baseURL, the transaction id set beforehand,
 * and the answer id. getTitle and getURL return the value paired with the first field whose id is
 * "title" or "link".
 */
package com.renrevia.response;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;
import com.renrevia.request.UIConfig;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * TemplateResult - Contains a list of field elements and plugs them in a template
 */
public class TemplateResult extends SingletonResultList implements Serializable, IUIConstants, IConfigConstants, ILogConstants {
    private static final long serialVersionUID = 8100L;

    public static final String RESULT_TYPE = "CustomText";
    /**
     * Kept when the constructor receives a null rule name; this value is what gets logged as the
     * rule.
     */
    private String _ruleName = "UNKNOWN_INTENT_ANSWER_NAME";
    private static final Key UI_CONFIG_KEY = new Key("ui");
    // ==================================================
    // Data elements

    /**
     * The transaction id for the current request 
     */
    int      _transactionId;

    /**
     * The purpose for the current Response
     */
    String _purpose;
    

    /**
     * The template
     */
    String _template;
    
    /**
     * A list of field elements
     */
    List _elements;
    
    /**
     * The template fields
     */
    List _fields;
    
    // ==================================================
    // Creation methods
    
    /**
     * Constructs a TemplateResult 
     * 
     * @param template The template
     * @param elements A list of field elements
     */
    public TemplateResult(String template, List elements, List fields, double score, String ruleName) {
        _template = template;
        _elements = elements;
        _fields = fields;
        // The score is taken from the caller as given and written into the answer's score
        // attribute.
        _score = score;
        if (ruleName != null)
            _ruleName = ruleName;
    }

    // ==================================================
    // Consumption methods
    
    public String getResultType() {
        return RESULT_TYPE;
    }
    
    public String getRuleName(){
        return this._ruleName;
    }
    
    public void setTransactionId(int id) {
        _transactionId = id;
    }
    
    public void setPurpose(String purpose){
        _purpose = purpose;
    }
    
    public String getTitle(){
        if (_fields == null)
            return null;
        String title = null;
        for (int i=0; i<_fields.size(); i++){
            Field field = (Field)_fields.get(i);
            // Only the first field with this id counts; the loop stops there even when its paired
            // value is null.
            if (field.getID().equals("title")){
                if (_elements != null){
                    if (_elements.get(i) != null)
                        title = (String)_elements.get(i);
                }
                break;
            }
        }
        return title;
    }
    
    public String getURL(){
        if (_fields == null)
            return null;
        String url = null;
        for (int i=0; i<_fields.size(); i++){
            Field field = (Field)_fields.get(i);
            if (field.getID().equals("link")){
                if (_elements != null){
                    if (_elements.get(i) != null)
                        url = (String)_elements.get(i);
                }
                break;
            }
        }
        return url;
    }

    /**
     * Logs information about this result
     * 
     * @param responsePurpose The purpose of the response
     */
    public void logAnswerInfo(String responsePurpose) {
        // Unlike other result types, the rule name is filled in here, from the constructor or the
        // default.
        Execution.context().log().event(2, "RESPONSE_ALL",
                                        new Object[]{responsePurpose,
                                        getResultType(),
                                        _id+"",
                                        new Double(this.getScore()),
                                        getRuleName(),
                                        null,
                                        null,
                                        null});
    }

    public Element generateGIML(RequestContext rc)  {
        UIConfig uiConfig = null;
        try {
            // A config failure is logged and leaves uiConfig null, which turns tracking off while
            // rendering goes on.
            uiConfig = (UIConfig)Execution.context().config().get(UI_CONFIG_KEY);
        }
        catch (ConfigException ex) {
            Execution.context().log().event(0, "UI_CONFIG_FAILURE", ex);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<answer").
           append("  type=\"template\"").
           append("  score=\"").append(_score).append("\"").
           append("  answer_id=\"").append(_id).append("\"").
           append(">");
        sb.append("<name>").append(_template).append("</name>");
        // The loop is driven by the value list, so the field list must have at least as many
        // entries.
        for (int i=0; i<_elements.size(); i++){
            Field field = (Field)_fields.get(i);
            String element = (String)_elements.get(i);
            if (element == null || element.equals(""))
                element = field.getDefault();
            sb.append("<element").
               append("  id=\"").append(field.getID()).append("\"").
               append("  type=\"").append(field.getType().getName()).append("\"").
               append(">");
            // A tracking link is written only when there is a request context, the UI config
            // loaded with tracking on, the field is URL-typed, and the value is non-empty.
            if (rc != null && uiConfig != null && uiConfig.performClickThruTracking() && field.getType().equals(Type.URL)
                    && element != null && !element.equals("")) {
                StringBuffer url = new StringBuffer();
                url.append(rc.get("baseURL"));
                url.append("?ui_mode=answer");
                url.append("&prior_transaction_id=").append(this._transactionId); 
                url.append("&iq_action=").append(1028);
                url.append("&answer_id=").append(this._id);
                String encodedURL = element;
                try {
                    // The target URL is encoded so that its own "?", "&" and "=" characters stay
                    // inside the turl parameter. UTF-8 is always supported by Java, so the
                    // fallback to the raw value is not expected to run.
                    encodedURL = URLEncoder.encode(element, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) {
                    // do nothing
                }
                url.append("&turl=").append(encodedURL);
                // The whole link is XML-escaped, so each "&" separating parameters becomes an
                // entity in the markup.
                sb.append(XMLUtil.escapeXML(url.toString()));
            }
            else
                sb.append(XMLUtil.escapeXML(element));
            sb.append("</element>");
        }
        sb.append("</answer>");
        try {
            NodeBuilder nb = new NodeBuilder();
            // The string is parsed back into a tree. A parse or read failure is logged and the
            // answer becomes null.
            Node node = (Node)nb.process(new StringReader(sb.toString()));
            return Element.wrapNode(node);
        }
        catch (NodeBuilderException e) {
            Execution.context().log().event(0, "TEMPLATE_RESULT_GIML", e);
            return null;
        }
        catch (IOException e) {
            Execution.context().log().event(0, "TEMPLATE_RESULT_GIML", e);
            return null;
        }

    }
}
