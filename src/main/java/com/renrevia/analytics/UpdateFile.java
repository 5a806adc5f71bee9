/*
 * Holds one selected update script, with its folder, name, version, patch and the datasource key
 * and version table it targets, all set directly by UpdateDBSchema.getUpdateFiles. Ordering by
 * version, then patch, gives Collections.sort the application order.
 */
package com.renrevia.analytics;

public class UpdateFile implements Comparable
{
    String filePath;
    String fileName;
    int	   versionNumber;
    int    patchNumber;
    String dsConfigEntry;
    String versionTable;
    

    /**
     * Files with equal version and patch compare as 0; an argument that is not an UpdateFile
     * throws ClassCastException.
     */
    public int compareTo(Object o1)
    {
        UpdateFile other = (UpdateFile)o1;

        if( versionNumber > other.versionNumber )
            return 1;

        if( versionNumber < other.versionNumber )
            return -1;

        if( versionNumber == other.versionNumber)
        {
             if( patchNumber > other.patchNumber)
             {
                 return 1;
             }
             if( patchNumber < other.patchNumber  )
                 return -1;
        }
        return 0;
    }

    public String toString()
    {
        return "File : " + filePath + fileName + " Vesion: " + new Integer(versionNumber).toString() + " Patch : " + new Integer(patchNumber).toString() + " dsConfigEntry = " + dsConfigEntry + " versionTable = " + versionTable;
    }


}
