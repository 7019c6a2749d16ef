/*
 * Reports progress as a value measured against a maximum and tagged with a StatusOwner. The
 * setters allow an instance to be built empty and filled in.
 */
package com.obs.desktopclient.core.event;

public class ProgressEvent implements Event
{
    public static final String EVENT_TYPE = "Progress";

    private long _value;
    /**
     * Defaults to 100, so the two-argument constructor reads value out of 100; for example, value
     * 40 gives 40 of 100.
     */
    private long _maxValue = 100;
    private StatusOwner _owner;

    public ProgressEvent()
    {
    }

    public ProgressEvent(long value, StatusOwner owner)
    {
        this._value = value;
        this._owner = owner;
    }

    /**
     * Neither number is range-checked, so value may exceed maxValue or be negative, and maxValue
     * may be zero.
     */
    public ProgressEvent(long value, long maxValue, StatusOwner owner)
    {
        this._value = value;
        this._maxValue = maxValue;
        this._owner = owner;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public long getValue()
    {
        return _value;
    }

    public void setValue(long value)
    {
        this._value = value;
    }

    public long getMaxValue()
    {
        return _maxValue;
    }

    public void setMaxValue(long maxValue)
    {
        this._maxValue = maxValue;
    }

    public StatusOwner getOwner()
    {
        return _owner;
    }

    public void setOwner(StatusOwner owner)
    {
        this._owner = owner;
    }
}
