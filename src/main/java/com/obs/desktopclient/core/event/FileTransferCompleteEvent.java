/*
 * Describes a finished file transfer by name, size, context string and direction. Every field has
 * a setter, so a default-constructed instance can be filled in before it is published.
 */
package com.obs.desktopclient.core.event;

public class FileTransferCompleteEvent implements Event
{
    public static final String EVENT_TYPE = "FileTransferComplete";

    /**
     * Values for _direction. Other ints are stored unchecked.
     */
    public static final int DOWNLOAD = 0;
    public static final int UPLOAD = 1;

    private String _fileName;
    /**
     * Kept as a long, so values above Integer.MAX_VALUE fit.
     */
    private long _fileSize;
    private String _fileContext;
    private int _direction;

    /**
     * Leaves direction at 0, which is DOWNLOAD, size at 0 and both strings null.
     */
    public FileTransferCompleteEvent()
    {
    }

    public FileTransferCompleteEvent(
        String fileName, long fileSize, String fileContext, int direction)
    {
        this._fileName = fileName;
        this._fileSize = fileSize;
        this._fileContext = fileContext;
        this._direction = direction;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String _fileName)
    {
        this._fileName = _fileName;
    }

    public long getFileSize()
    {
        return _fileSize;
    }

    public void setFileSize(long _fileSize)
    {
        this._fileSize = _fileSize;
    }

    public String getFileContext()
    {
        return _fileContext;
    }

    public void setFileContext(String _fileContext)
    {
        this._fileContext = _fileContext;
    }

    public int getDirection()
    {
        return _direction;
    }

    public void setDirection(int _direction)
    {
        this._direction = _direction;
    }
}
