/*
 * Keeps the inbox's broken-link tasks in step with the URLs that answers currently contain.
 * findTasks first rechecks each active broken-link task, keeping those whose URL still fails
 * validation and removing the rest. It then walks every answer and collects URLs from URL elements
 * and from double-quoted src or href attributes in HTML elements. Alias-list placeholders are
 * expanded into every combination of values, and a new task is saved for each newly seen URL that
 * fails validation. Still-failing tasks whose URL no longer appears in any answer are marked
 * fixed. The static getAnswersWithBrokenLink looks up, for one URL, the answers that hold it, and
 * main runs findTasks on its own after logging in.
 */
package com.renrevia.bwb.inbox;

import com.renrevia.bwb.BWBException;
import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.util.TestResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrokenLinkFinder implements TaskFinder, IFieldNames
{
	private  static final String NO_ALIAS_LIST        = "NO ALIAS LIST";
	private static final String AMBIGUOUS_ALIAS_LIST	= "AMBIGUOUS ALIAS  LIST";
	/**
	 * Captures the double-quoted value of a src or href attribute in any letter case, with
	 * optional spaces around the equals sign. For HREF = "a.html", group 1 is a.html.
	 * Single-quoted or unquoted values do not match.
	 */
	private static final String URL_REGEXP            = "(?:[sS][rR][cC]|[hH][rR][eE][fF])\\s*=\\s*\\\"(.*?)\\\"";
	/**
	 * Matches a {ConceptProperty: name} placeholder. Group 1 may keep trailing spaces because the
	 * character class accepts them, so callers trim it.
	 */
	private static final String INTENT_ALIAS_REGEXP   = "\\{ConceptProperty:\\s*([^\\}]+)\\s*\\}";

	static
	{
		new String("$Id: BrokenLinkFinder.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}


    /**
     * Get list of Answers that have a URL content element equal to the
     * url of the provided task.
     *
     * @param   BrokenLinkTask task
     * @return  List of Answer objects
     */
    public static List getAnswersWithBrokenLink(BrokenLinkTask task) throws BWBException
    {
        String url = task.getUrl();
        return getAnswersWithBrokenLink( url );
    }

    /**
     * Compares URL-type elements only, by exact string equality with the raw element value.
     * Placeholders are not expanded here, so an element matches only if it is written identically.
     * The break adds each answer at most once. A null url raises a NullPointerException inside the
     * try, which comes out wrapped in a BWBException like any other exception.
     */
    public static List getAnswersWithBrokenLink( String url ) throws BWBException
    {
        try
        {
            IntentService   is      = Execution.context().intents();
            Iterator        answers = is.getAnswers();
            List brokenAnswers      = new ArrayList();

            while ( answers.hasNext() )
            {
                Object response = answers.next();
                // Objects from getAnswers that are not Answer instances are skipped.
                if ( response instanceof Answer )
                {
                    Answer     answer  = ( Answer ) response;
                    Collection elements = elements( answer );

                    for ( Iterator j = elements.iterator(); j.hasNext(); )
                    {
                        ContentElement element = ( ContentElement ) j.next();
                        if (    element.getType().equals( Type.URL )
                                && url.equals( element.getValue() ) )
                        {
                            brokenAnswers.add( answer );
                            break;
                        }
                    }
                }
            }

            return brokenAnswers;
        }
        catch ( Exception e )
        {
            throw new BWBException( e );
        }

    }

    public void findTasks() throws BWBException
    {
        try
        {
            // urls collects every URL already handled in this run. fixed holds the still-failing
            // tasks, keyed by URL, whose URL has not yet been seen in any answer.
            List brokenLinks  = Inbox.getTasks( TaskType.BROKEN_LINK, TaskStatus.ACTIVE );
            Set  urls         = new HashSet();
            Map  fixed        = new HashMap();

            for ( int i = 0; i < brokenLinks.size(); i++ )
            {
                BrokenLinkTask urlTask = ( BrokenLinkTask ) brokenLinks.get( i );
                TestResult     result  = Type.isValid( Type.URL, urlTask.getUrl() );
                // A URL counts as broken only when validation returns result 1 with the
                // NO_SUCH_URL_WARNING message. Any other outcome removes the task, so a URL that
                // now passes is deleted rather than marked fixed.
                if (    result.getResult() == 1
                        && result.getMessage().equals("NO_SUCH_URL_WARNING")  )
                {
                    urls.add( urlTask.getUrl() );
                    fixed.put( urlTask.getUrl(), urlTask );
                }
                else
                {
                    Inbox.remove( urlTask );
                }
            }

            IntentService is      = Execution.context().intents();
            Iterator      answers = is.getAnswers();
            while ( answers.hasNext() )
            {
                Object response = answers.next();
                if ( response instanceof Answer )
                {
                    Answer answer  = ( Answer ) response;
                    List urlList = getURLs( answer );

                    for ( Iterator j = urlList.iterator(); j.hasNext(); )
                    {
                        String url = ( String ) j.next();
                        // Removal happens before the duplicate check. This keeps an existing task
                        // whose URL is still referenced out of the fixed set, even though its URL
                        // was already seen.
                        fixed.remove( url );
                        // Because a URL goes into urls before it is validated, each distinct URL
                        // is validated and saved as a task at most once per run. A URL already
                        // covered by an active task is never validated again here.
                        if ( urls.contains( url ) )
                        {
                            //  This url has already been reported or fixed
                            //  on a previous pass
                        }
                        else
                        {
                            urls.add( url );
                            if ( url != null )
                            {
                                TestResult result = Type.isValid( Type.URL, url );
                                if (    result.getResult() == 1
                                        && result.getMessage().equals("NO_SUCH_URL_WARNING") )
                                {
                                    Task task = new BrokenLinkTask( url );
                                    Inbox.save( task );
                                }
                            }
                        }
                    }
                }
            }

            // Whatever remains was still failing validation but is no longer referenced by any
            // answer, so its task is saved with FIXED status.
            for ( Iterator i = fixed.values().iterator();i.hasNext(); )
            {
                Task task = ( Task ) i.next();
                task.setStatus(TaskStatus.FIXED );
                Inbox.save( task );
            }
        }
        catch ( BWBException e )
        {
            throw e;
        }
        catch ( RenreviaException e )
        {
            throw new BWBException( e );
        }
    }

    /**
     * Every entry returned comes through getURLs(String), so each raw value may contribute several
     * URLs once its placeholders are expanded.
     */
    private List getURLs( Answer answer ) throws RenreviaException
    {
        Collection elements = elements( answer );
        ArrayList  urls     = new ArrayList();
        for ( Iterator j = elements.iterator(); j.hasNext(); )
        {
            ContentElement element = ( ContentElement ) j.next();
            if ( element.getType().equals( Type.URL ) )
            {
                urls.addAll( getURLs( element.getValue() ) );
            }
            else if ( element.getType().equals( Type.HTML ) )
            {
                String html = element.getValue();
                if ( html != null )
                {
                    Pattern p = Pattern.compile( URL_REGEXP );
                    Matcher m = p.matcher( html );
                    while ( m.find() )
                    {
                        urls.addAll( getURLs( m.group( 1 ) ) );
                    }
                }
            }
        }
        return urls;
    }

    /**
     * The content elements of the answer in every language (getContentElements() maps each
     * language to the elements of its fields).
     */
    private static Collection elements( Answer answer )
    {
        ArrayList elements = new ArrayList();
        for ( Iterator i = answer.getContentElements().values().iterator(); i.hasNext(); )
        {
            // Each value of getContentElements is cast to a Map, and its values, the elements, are
            // flattened into one list across all languages.
            elements.addAll( ( ( Map ) i.next() ).values() );
        }
        return elements;
    }

    private List getURLs( String url ) throws RenreviaException
    {
        ArrayList urls = new ArrayList();
        // The list is seeded with one empty string so the first expansion has a base to append
        // prefixes and values to. It also means a value with no placeholders ends up as itself.
        urls.add( "" );

        // A null value yields the seed list alone, which findTasks then validates like any other
        // URL.
        if ( url == null )
        {
            return urls;
        }
        Pattern p     = Pattern.compile( INTENT_ALIAS_REGEXP );
        Matcher m     = p.matcher( url );
        int     start = 0;
        int     end   = 0;
        int     last  = 0;

        String  aliasListName  = null;
        AliasList aliasList    = null;
        RuleService rules = Execution.context().rules();
        List    values         = null;

        while ( m.find() )
        {
            start         = m.start();
            end           = m.end();
            aliasListName = m.group( 1 ).trim();
            aliasList     = rules.getAliasListByName( aliasListName );
            if ( aliasList == null )
            {
                // A name with no alias list aborts the whole expansion, and the exception escapes
                // findTasks unwrapped.
                throw new BWBException( BrokenLinkFinder.NO_ALIAS_LIST );
            }
            values = aliasList.getAliasValues();
            urls   = expandURLs( urls, url.substring( last, start ), values );
            // last marks where the text after this placeholder begins, so the next match's prefix
            // or the final postfix starts there.
            last   = end;
        }

        String postfix = url.substring( last );
        for (int i=0; i<urls.size();i++)
        {
           urls.set(i, (String) urls.get(i) + postfix);
        }
        return urls;
    }

    /**
     * Builds the cross product: each existing URL is extended by the literal prefix and one alias
     * value. The outer loop runs over URLs and the inner loop over values, so 2 URLs and 3 values
     * give 6 entries in that order.
     */
    private ArrayList expandURLs( ArrayList urls, String prefix, List values )
    {
        ArrayList newUrls = new ArrayList();
        for ( int i = 0; i < urls.size(); i++ )
        {
            String url = ( String ) urls.get( i );
            for ( int j = 0; j < values.size(); j++ )
            {
                String value = ( String ) values.get( j );
                newUrls.add( url + prefix + value );
            }
        }
        return newUrls;
    }

    /**
     * The main method, used to run this as a separate application;
     *
     * @exception Exception
     * @param  args The command line arguments
     */
    public static final void main(String[] args) throws Exception
    {
        // Without at least two arguments, login is attempted with an empty user id and password.
        String   userID   = "";
        String   password = "";

    	if ( args.length >= 2 )
    	{
    		userID   = args[0];
    		password = args[1];
    	}

        FieldValue fv[]        = new FieldValue[2];
        fv[0]                  = new FieldValue( "USER_ID", userID );
        fv[1]                  = new FieldValue( "PASSWORD", password );
        IUser user             = ArchExecution.context().aas().login( fv );

        // The mode and the logged-in user are set on the ArchExecution context before the scan
        // starts.
        ArchExecution.context().setExecutionMode( ExecutionMode.LANGUAGE_DEVELOPMENT );
        ArchExecution.context().setUser( user );

        BrokenLinkFinder finder = new BrokenLinkFinder();
        finder.findTasks();
    }
}
