package com.renrevia.workbench.dialog;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.io.FileBasedLock;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * implementation for Process Wizard Services
 */
public class ProcessWizServiceImpl
    implements ILogConstants, ProcessWizService
{

    /**
     * Shared by every instance of this class, so createBundle and installBundle never run at the
     * same time inside one JVM, even with separate service objects.
     */
    private static Object sWizards = new Object();
    /**
     * File-backed lock made by the constructor; lock() and unlock() both pass it to Instance with
     * the current thread.
     */
    private FileBasedLock	lockInfo;

    /**
     * Picks plain .xml files only, and leaves out the lock file's own xml so it never goes into a
     * bundle.
     */
    private static final FileFilter sXmlFileFilter = new FileFilter()
    {
        public boolean accept( File pFile )
        {
            return ( !pFile.isDirectory() && pFile.getName().endsWith( ".xml" )
                    && !pFile.getName().equals("lockInfo.xml") );
        }
    };


    /**
     * constructor method
     *
     * @param   app Application, app providing the data dir for the lock file
     *
     * @throws ProcessWizException
     */
    public ProcessWizServiceImpl ( Application app )
    throws ProcessWizException
    {

    	try
    	{
    		File lockFile;
    		// The lock file sits beside the wizards, under the relative wizards path. The parent
    		// directories are created first so that initLockInfo has a folder to work in.
    		lockFile = app.getDataFile( ProcessWizard.getRelativeWizardsPath() + "/lock.tmp" );
    		lockFile.getParentFile().mkdirs();
    		lockInfo = Instance.getInstance().initLockInfo( lockFile );

    	}
        catch ( IOException ex )
        {
            // The application's string form goes in as the message argument, so the init failure
            // shows which data area was meant.
            throw new ProcessWizException(
            		ProcessWizService.UNABLE_TO_INIT, new Object[] { app.toString() }, ex );
        }
    }

    /**
     * lock
     * @throws ProcessWizException
     */
    public void lock() throws ProcessWizException
    {
        try
        {
        	// Takes the store lock for this thread. Each call must be paired with unlock() on the
        	// same thread, and both bundle methods do this in their finally blocks.
        	Instance.getInstance().lock( lockInfo, Thread.currentThread(), "Locking process wizard store" );
        }
        catch ( IOException ex )
        {
            // The message carries the lock file's absolute path, so you can find which file stays
            // held.
            throw new ProcessWizException(ProcessWizService.UNABLE_TO_LOCK,
            		new Object[] { lockInfo.getFile().getAbsolutePath() }, ex );
        }
    }

    /**
     * unlock
     * @throws ProcessWizException
     */
    public void unlock() throws ProcessWizException
    {
        try
        {
        	// Releases the hold the current thread got in lock(). The release is keyed to the
        	// thread, so calling it from another thread would not match.
        	Instance.getInstance().release( lockInfo, Thread.currentThread() );
        }
        catch ( IOException ex )
        {
            throw new ProcessWizException(ProcessWizService.UNABLE_TO_UNLOCK,
            		new Object[] { lockInfo.getFile().getAbsolutePath() }, ex );
        }
    }

	/**
	 * This is the outside entry point for creating synch bundles. This method
	 * creates a bundle of *.xml files inside the wizards and sharedFields dirs
	 * and returns an encapsulated zip file to the caller.
	 *
	 * @param pRM RevisionManager
	 * @return FileTransferWrapper
	 * @throws RevisionException
	 */
	public FileTransferWrapper createBundle( RevisionManager pRM )
	    throws RevisionException
	{

		OutputStream os = null;
        ZipOutputStream zip = null;
        FileTransferWrapper ftw = null;
        boolean complete = false;

		try
		{
			// The store lock is taken before the synchronized block. A lock failure becomes a
			// RevisionException, so nothing is opened and unlock is never reached.
			lock();
		}
		catch ( ProcessWizException dse )
		{
			throw new RevisionException(
				ProcessWizService.ACCESS_VIOLATION, dse );
		}

		try
		{
			// Lock process wizards store
			synchronized (sWizards)
			{
				// The same revision number is used for both possible openings of the bundle stream
				// below.
				int r = pRM.getRuntimeRevision();


				File wizardsDir = ProcessWizard.getWizardsDir();
				File[] wizardFiles = wizardsDir.listFiles( sXmlFileFilter );
				// The bundle stream is opened only when there is at least one file. A missing
				// directory makes listFiles return null, which is treated like an empty one.
				if( wizardFiles != null && wizardFiles.length > 0 )
				{

					os = pRM.getBundleOutputStream("processWizardsService", r);
	                zip = new ZipOutputStream(os);
	                FileInputStream fi;

	                for (int i = 0; i < wizardFiles.length; i++)
	                {
	                    fi = new FileInputStream(wizardFiles[i]);
	                    // Wizard files go at the top level of the zip, keyed by their bare file
	                    // name.
	                    ZipEntry entry = new ZipEntry(wizardFiles[i].getName());
	                    zip.putNextEntry(entry);
	                    FileUtils.copyStream(fi, zip);
	                    fi.close();
	                }

				}

				File sharedFieldsDir = SharedField.getSharedFieldsDir();
				File[] sharedFieldFiles = sharedFieldsDir.listFiles( sXmlFileFilter );
				if( sharedFieldFiles != null && sharedFieldFiles.length > 0 )
				{
					// The stream may already be open from the wizard step. It is opened here only
					// when there were no wizard files.
					if( zip == null )
					{
						os = pRM.getBundleOutputStream("processWizardsService", r);
		                zip = new ZipOutputStream(os);
		            }
	                FileInputStream fi;
					// Shared field files go under this prefix in the zip. installBundle then
					// writes them to that subfolder of the wizards dir.
					String dirName = "SHAREDFIELD/";
	                for (int i = 0; i < sharedFieldFiles.length; i++)
	                {
	                    fi = new FileInputStream(sharedFieldFiles[i]);
	                    ZipEntry entry = new ZipEntry(dirName + sharedFieldFiles[i].getName());
	                    zip.putNextEntry(entry);
	                    FileUtils.copyStream(fi, zip);
	                    fi.close();
	                }
				}

				// Set only after every copy has succeeded. An IOException leaves it false, so the
				// bundle is closed as incomplete.
				complete = true;
				if ( zip != null )
				{
					// Logged only when a bundle was actually written. If neither directory had
					// files, the method returns null.
					Execution.context().log().event(
							4,
							"PROCESS_WIZARD_SERVER_CREATED_SYNCH_BUNDLE", new Object[] {
									wizardsDir, sharedFieldsDir } );
				}

			}
		}
		catch ( IOException ioe )
	    {
	        throw new RevisionException( ProcessWizService.ACCESS_VIOLATION, ioe);
	    }
		finally
		{
			try
			{
				// Finish and close happen whether or not the writing succeeded, with complete
				// telling the manager which case it is. The unlock follows in a finally.
				try
				{
					if( zip != null)
					{
						zip.finish();
			            os.flush();
			            ftw = pRM.closeBundleOutputStream(os, complete);
					}
				}
				finally
				{
					unlock();
				}
			}
			catch( Exception e )
			{
				// A failure here is logged and not rethrown, so the earlier exception or the
				// return value stands.
				Execution.context().log().event(
		                1, ProcessWizService.ACCESS_VIOLATION, e );
			}
		}
		// This is null when there was nothing to bundle or closing failed.
		return ftw;
	}

	/**
	 * This is the outside entry point for installing synch bundles. This method
	 * removes the current contents of the wizards dir and installs the files
	 * in the given zip bundle
	 * 
	 * @param pRM RevisionManager
	 * @param pRevision full display revision integer value
	 * @param pFTW FileTransferWrapper, with the data about the bundle including its bytes
	 * @throws RevisionException
	 */
	public void installBundle( RevisionManager	pRM,				
			int pRevision, FileTransferWrapper pFTW )
		throws RevisionException
	{
		
		InputStream is = null;
		ZipInputStream zip = null;

		try
		{
			// The lock must be held before the wizards dir is emptied, since the same store is
			// read by createBundle.
			lock();
		}
		catch ( ProcessWizException dse )
		{
			throw new RevisionException(
					ProcessWizService.ACCESS_VIOLATION, dse );
		}

		try
		{
			// Lock process wizards store
			synchronized (sWizards)
			{
				is = pFTW.getInputStream();
				zip = new ZipInputStream( new BufferedInputStream( is ) );				

				File wizardsDir = ProcessWizard.getWizardsDir();
				// Everything under the wizards dir is deleted before unpacking, so files missing
				// from the bundle do not survive. This includes the shared fields subfolder.
				FileUtils.deleteRecursivelyContents( wizardsDir );
				// Called only for its side effect; the return value is dropped.
				SharedField.getSharedFieldsDir();

				// unzip all the content and overwrite the local versions
				String wizardsDirPath = wizardsDir.getCanonicalPath() + File.separator;
				ZipEntry entry = zip.getNextEntry();
				while ( entry != null )
				{
					// An entry's name such as "SHAREDFIELD/x.xml" resolves under the wizards dir,
					// and canonical paths cancel out "..".
					File target = new File( wizardsDir, entry.getName() );
					// skip entries that would end up outside the wizards dir
					if ( target.getCanonicalPath().startsWith( wizardsDirPath ) )
					{
						FileUtils.copyStreamToFile( zip, target );
					}
					entry = zip.getNextEntry();
				}

				Execution.context().log().event(
						4,
						"PROCESS_WIZARD_SERVER_INSTALL_SYNCH_BUNDLE", new Object[] {
								wizardsDir } );
			}
		}
		catch( IOException ioe )
		{
			throw new RevisionException( ProcessWizService.ACCESS_VIOLATION, ioe);
		}
		catch( TransportException te )
		{
			throw new RevisionException( ProcessWizService.ACCESS_VIOLATION, te);
		}
		finally
		{
			try
			{
				try
				{
					if( zip != null )
					{
						// Closing the zip also closes the transfer's input stream. Unlock runs
						// even if this step fails.
						zip.close();
					}
				}
				finally
				{
					unlock();
				}
			}
			catch(Exception ex)
			{
				Execution.context().log().event(
						1, ProcessWizService.ACCESS_VIOLATION, ex );
			}
		}		
	}

    /**
     * get a wizard representation located in a file
     *
     * @param   pw  String, Wizard Name
     * @return ProcessWizard, a ProcessWizard object
     *
     * @throws ProcessWizException
     */
    public ProcessWizard getWizard ( String pw )
    throws IOException, ProcessWizException
    {
        return ProcessWizard.getWizard( pw );
    }

    /**
     * just a test method
     *
     * @param   args  String[]
     *
     * @throws Exception
     */
    public  static void main ( String[] args )
    throws Exception
    {
        // Manual check that lock and unlock can be repeated on one instance. It exits while still
        // holding the last lock.
        ProcessWizServiceImpl pwsi = new ProcessWizServiceImpl( Instance.getInstance().getApplication() );
        new BufferedReader( new InputStreamReader( System.in ) );
        System.out .println( "locking ..." );
        pwsi.lock();
        System.out .println( "unlocking ..." );
        pwsi.unlock();
        System.out .println( "locking ..." );
        pwsi.lock();
        System.out .println( "unlocking ..." );
        pwsi.unlock();
        System.out .println( "locking ..." );
        pwsi.lock();
    }
}
