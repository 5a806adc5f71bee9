package com.renrevia.log;

/**
 * A log file info class for keeping track
 * of loaded files in the database.
 */
class DBLoadedFileInfo
{
    /**
     * Together these three ids identify one loaded file.
     */
    protected int setId;
    protected int jvmId;
    protected int fileSeq;

    public DBLoadedFileInfo(int sid, int jid, int seq)
    {
        setId = sid;
        jvmId = jid;
        fileSeq = seq;
    }
    
}
