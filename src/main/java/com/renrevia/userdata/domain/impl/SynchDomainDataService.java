/*
 * Implements the domain data service interface, but only getBundleFilter does any work. It returns
 * a filter that decides which files and directories to include in a bundle that recreates the
 * domain service's contents. Every other method throws RuntimeException on any call; that
 * exception is unchecked, so a catch of UserDataException does not trap it. The filter accepts
 * every regular file and decides only on directories, going by the directory name and the
 * normalized path.
 */
package com.renrevia.userdata.domain.impl;

import com.renrevia.revision.RevisionedTransferFile;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataListener;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.find.FastFinder;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.impl.UserDataPrototypeManager;
import com.renrevia.userdata.vc.UpdateHandler;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.userdata.vc.VersionControl;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Domain data service stub; only the bundle filter is implemented.
 */
public class SynchDomainDataService
    implements DomainDataService
{
    static {
	new String("$Id:$");
    }

    /**
     * Return a File filter that matches all the files required to recreate the contents of the 
     * domain Service
     * @return File Filter
     */
    public FileFilter getBundleFilter() {
	return new FileFilter() {
		// Matched as a substring of the path that FileUtils.normalizePath returns, so any
		// directory at domain/revision or below it passes.
		String _revisionedDir = "domain/revision";
		/**
		 * Return true if a pathname should be included
		 * @param file pathname matched
		 * @return boolean is name included
		 * @see java.io.File
		 */
		public boolean accept(File file) {
		    // Starts as true, and only directories can change it, so every non-directory file is
		    // accepted wherever it lies.
		    boolean rc = true;
		    if (file.isDirectory()) {
			// Lowercasing makes the .svn test ignore case, so a directory named .SVN is excluded
			// as well.
			String name = file.getName().toLowerCase();
			if (name.equals(".svn")) { rc=false; }
			else {
			    // exclude every directory not in the revisioned domain dir
			    String normalizedPath = FileUtils.normalizePath(file);
			    // The test passes whenever domain/revision appears anywhere in the path: a path
			    // ending in domain/revision/x passes, while one ending in domain/other fails and
			    // that directory is rejected.
			    if (normalizedPath.endsWith(_revisionedDir) || normalizedPath.indexOf(_revisionedDir) >= 0) {
				// Inside the revisioned area, a directory is still excluded if its path contains
				// _CONFLICTS, _FIND or the service's cache name anywhere, so a directory named
				// _FINDER is excluded too; these tests run on the normalized path, not the
				// lowercased name, so they are case-sensitive.
				if (normalizedPath.indexOf("_CONFLICTS") >= 0 || 
				    normalizedPath.indexOf("_FIND") >= 0 ||
				    normalizedPath.indexOf(DomainDataService.cacheName) >= 0) {
				    rc=false; 
				}
			    }
			    else { 
				rc=false; 
			    }
			}
		    }
		    return rc;
		}
	    };
    }

    public DomainList getDomainListByName( String domainList )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Domain getDomainByName( String domain )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataServiceClient getRuntimeClient() {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataServiceClient getDomainClient() {
        throw new RuntimeException("Method not implemented!");
    }

    public void register(String type, DomainDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

     public void register(String type, DomainDataObject o, StorageStrategy strategy)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataObject create(String type, Domain domain, String name)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator find(String type, FindExpression expr)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator find(String type, FindExpression expr, boolean exactType)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public List findDeleted(String type, FindExpression expr, boolean exactType)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator findAllEnabled( String type, boolean exactType )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator find(String type, FindExpression expr, boolean exactType, TransientHandler trans)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator find(String type, FindExpression expr, TransientHandler trans)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public String getPath(UserDataObject o)
    {
        throw new RuntimeException("Method not implemented!");
    }

    public String getTruePath(String path)
    {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataObject get(String type, Domain d, String name ) 
	throws UserDataException 
    {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataObject get( String type, String id )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public DomainDataObject getRepositoryVersion( String type, String id )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator getAll(String type, Domain d)
      throws UserDataException
    {
	throw new RuntimeException("Method not implemented!");
    }

    public Iterator getAll(String type, Domain d, TransientHandler trans)
      throws UserDataException
    {
	throw new RuntimeException("Method not implemented!");
    }

    public Iterator getAll(String type, String name)
      throws UserDataException
    {
	throw new RuntimeException("Method not implemented!");
    }


    public Iterator getAll(String type)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator getAll(String type, boolean exactType)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public List getAllDeleted(String type, boolean exactType)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void addDependency(String t1, String t2) {
        throw new RuntimeException("Method not implemented!");
    }

    public void vcCommit(String type, String message )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void vcRevert( UserDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public List vcGetLog( UserDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public UserDataObject vcGetLatest( UserDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public VCConflict vcGetConflict(UserDataObject o) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public boolean conflictsExist() throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public void clearCache( String path )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public UserDataObject load(String path )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");    
    }

    public Iterator loadAll( String path )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator loadAll( String path, TransientHandler trans )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public FastFinder getFastFinder() throws UserDataException {
        throw new RuntimeException("Method not implemented!");}
    
    public void save( UserDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void save( UserDataObject o ,boolean ignoreWrkFileCheck)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void remove(String path )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void remove( UserDataObject o )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public UserDataObject create(String path )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void addChangeListener( UserDataListener listener )
    {
        throw new RuntimeException("Method not implemented!");
    }

    public File getBaseDir()
    {
        throw new RuntimeException("Method not implemented!");
    }

    public boolean ignoredFile(String file) {
        throw new RuntimeException("Method not implemented!");
    }

    public UserDataPrototypeManager getPrototypeManager()
    {
        throw new RuntimeException("Method not implemented!");
    }

    public Iterator getDataObjects( String path, Reader reader )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    // VERSION CONTROL APIs

    public void vcCommit(String message )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void vcCommit( UserDataObject object, String message )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public boolean vcCanCommitAlone(UserDataObject o) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public Object[] vcUpdate()
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void vcUpdate( UpdateHandler handler )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void vcTag(String tag, String message)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public int vcStatus(UserDataObject o)
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public UserDataObject vcGetRepositoryVersion(UserDataObject o) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public VersionControl getVersionControl() {
        throw new RuntimeException("Method not implemented!");
    }


    // MERGE APIs

    public Set merge(String path, Object id, Reader local,
                             Reader latest, Reader base, Writer out) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public Object[] mergeCombined(String path, Object id, Reader local,
                             Reader latest, Reader base, Writer out) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }


    public Object[] getUpdates(String path, Object id,
                               Reader local) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public Map loadConflicts() throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public void saveConflicts( Map conflictMap ) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public void updateConflicts( Set conflicts ) throws UserDataException {
        throw new RuntimeException("Method not implemented!");
    }

    public Set getConflicts()
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public void removeConflict( String type, String uuid )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public boolean isConflict( String type, String uuid )
      throws UserDataException
    {
        throw new RuntimeException("Method not implemented!");
    }

    public RevisionedTransferFile getRuntimeData() throws UserDataException {
	throw new RuntimeException("Method not implemented!");
    }
}
