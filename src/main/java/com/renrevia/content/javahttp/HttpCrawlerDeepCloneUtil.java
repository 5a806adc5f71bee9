/*
 * Static helpers that copy crawler configuration lists element by element, so a copy can be
 * changed without touching the configuration it came from. Each list method returns null for null
 * input, skips null elements, builds a new ArrayList and casts each element to the type it
 * expects.
 */
package com.renrevia.content.javahttp;

import com.renrevia.config.NamePairs;
import com.renrevia.request.CookieWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;

public class HttpCrawlerDeepCloneUtil {
	
	/**
	 * Keeps only String elements and drops any other type without error; new String gives each
	 * entry a distinct object.
	 */
	public static List deepCloneStringList(List oldList)
	{
		if(oldList == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = oldList.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = oldList.get(i);
			if(object != null && object instanceof String)
			{
				String url = (String)object;
				newList.add(new String(url));
			}
		}
		return newList;
		
	}
	
	/**
	 * The field and its nameValues list must both be non-null; each pair is rebuilt from its name
	 * and value, while actionUrl is reused as it is.
	 */
	public static FormField deepCloneFormField(FormField field)
	{
		List oldNameValues = field.nameValues;
		List newNameValues = new ArrayList(oldNameValues.size());
		for(int i = 0 ; i < oldNameValues.size(); i++)
		{
			NamePairs pair = (NamePairs)oldNameValues.get(i);
			newNameValues.add(new NamePairs(pair.getName(),pair.getValue()));
		}
		return new FormField(field.actionUrl, newNameValues);
	}
	
	public static List deepCloneFormFields(List formFields)
	{
		if(formFields == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = formFields.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = formFields.get(i);
			if(object != null)
			{
				FormField field = (FormField)object;
				FormField newField = deepCloneFormField(field);
				newList.add(newField);
			}
		}
		return newList;
	}
	
	public static List deepCloneCrawRules(List crawRuleList)
	{
		if(crawRuleList == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = crawRuleList.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = crawRuleList.get(i);
			if(object != null)
			{
				CrawlRule rule = (CrawlRule)object;
				// A new rule is built from the five fields, so the copy shares no rule object with
				// the source list.
				CrawlRule newRule = new CrawlRule(rule.mimeType,
						rule.mimeSubType,rule.minSize,rule.maxSize,
						rule.allow);
				newList.add(newRule);
			}
		}
		return newList;
	}

	
	public static List deepCloneUrlChecks(List urlRuleList)
	{
		if(urlRuleList == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = urlRuleList.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = urlRuleList.get(i);
			if(object != null)
			{
				RegexRule rule = (RegexRule)object;
				// The copy depth depends on RegexRule.deepClone.
				RegexRule newrule = rule.deepClone();
				newList.add(newrule);
			}
		}
		return newList;
	}
	
	
	public static List deepCloneStartPoints(List startPointsList)
	{
		if(startPointsList == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = startPointsList.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = startPointsList.get(i);
			if(object != null)
			{
				HttpStartPoint startPoint = (HttpStartPoint)object;
				List cookies = startPoint.getCookies() ;
				// The HttpStartPoint copy constructor copies the cookie list but reuses its
				// CookieWrapper objects, so the copy's list is replaced with rebuilt cookies. A
				// start point with null cookies ends up with null cookies.
				List newCookies = deepCloneCookies(cookies) ;
				HttpStartPoint newrule = new HttpStartPoint(startPoint);
				newrule.setCookies(newCookies);
				newList.add(newrule);
			}
		}
		return newList;

	}
	
	public static List deepCloneCookies(List cookies)
	{
		if(cookies == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = cookies.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = cookies.get(i);
			if(object != null)
			{
				CookieWrapper cookie = (CookieWrapper)object;
				// Only key, value and domain are carried over to the new cookie.
				CookieWrapper newCookie = new CookieWrapper(cookie.getKey(),cookie.getValue(),cookie.getDomain());
				newList.add(newCookie);
			}
		}
		return newList;

		
		
	}
	
	public static List deepCloneHttpHeaders(List httpHeaders)
	{
		if(httpHeaders == null)
		{
			return null;
		}
		ArrayList newList = new ArrayList();
		int size = httpHeaders.size();
		for(int i = 0; i < size ; i++)
		{
			Object object = httpHeaders.get(i);
			if(object != null)
			{
				BasicHeader header = (BasicHeader)object;
				// The header is rebuilt from its name and value only.
				BasicHeader newHeader = new BasicHeader(header.getName(),header.getValue()); 
				newList.add(newHeader);
			}
		}
		return newList;

		
		
	}

}
