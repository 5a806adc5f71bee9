/*
 * Holds a result string and an ErrorWarningResponse that the caller sets, and renders them
 * together in toXml, which toString also returns. The result is pasted in unescaped. Every
 * attribute, message and replacement value of an error or warning goes through XMLUtil.escapeXML.
 * Null or empty parts produce no element, so a response with nothing set renders as
 * <response></response>.
 */
package com.renrevia.util.ito;

import com.renrevia.util.ewr.ErrorRecord;
import com.renrevia.util.ewr.ErrorWarningResponse;
import com.renrevia.util.xml.XMLUtil;

import java.util.List;

/**
 * Writes a response as
 * <pre>
 * &lt;response&gt;
 *   &lt;result&gt;...&lt;/result&gt;
 *   &lt;errors&gt;&lt;error type="OBJECT_VALIDATION" code="5001" scope="AuthenticationToken"&gt;authentication.token.not.valid&lt;/error&gt;&lt;/errors&gt;
 *   &lt;warnings&gt;...&lt;/warnings&gt;
 * &lt;/response&gt;
 * </pre>
 * The result is XML already and is written as it is.
 */
public class IQResponseITOImpl implements IQResponseITO
{

	private ErrorWarningResponse ewr;

	private String result;

	public void setEWR(ErrorWarningResponse ewr)
	{
		this.ewr = ewr;
	}

	public ErrorWarningResponse getEWR()
	{
		return ewr;
	}

	public void setResult(String resultXml)
	{
		this.result = resultXml;
	}

	public String getResult()
	{
		return result;
	}

	/**
	 * Writes nothing for a null or empty list, so no empty <errors/> appears. Within each element,
	 * type and scope are written only when not null, while code is always written.
	 */
	private static void append(StringBuffer sb, String tag, String listTag, List records)
	{
		if (records == null || records.isEmpty())
		{
			return;
		}
		sb.append('<').append(listTag).append('>');
		for (int i = 0; i < records.size(); i++)
		{
			ErrorRecord er = (ErrorRecord)records.get(i);
			sb.append('<').append(tag);
			if (er.getType() != null)
			{
				sb.append(" type=\"").append(XMLUtil.escapeXML(er.getType().getName())).append('"');
			}
			sb.append(" code=\"").append(er.getCode()).append('"');
			if (er.getScope() != null)
			{
				sb.append(" scope=\"").append(XMLUtil.escapeXML(er.getScope())).append('"');
			}
			sb.append('>');
			// String.valueOf turns a null message into the text "null" instead of failing.
			sb.append(XMLUtil.escapeXML(String.valueOf(er.getMessage())));
			List values = er.getReplacementValues();
			// Each replacement value becomes its own <value> child after the message text, in list
			// order.
			for (int k = 0; k < values.size(); k++)
			{
				sb.append("<value>").append(XMLUtil.escapeXML(String.valueOf(values.get(k)))).append("</value>");
			}
			sb.append("</").append(tag).append('>');
		}
		sb.append("</").append(listTag).append('>');
	}

	public String toXml()
	{
		StringBuffer sb = new StringBuffer("<response>");
		if (result != null)
		{
			sb.append("<result>").append(result).append("</result>");
		}
		if (ewr != null)
		{
			append(sb, "error", "errors", ewr.getErrors());
			append(sb, "warning", "warnings", ewr.getWarnings());
		}
		sb.append("</response>");
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toXml();
	}
}
