/*
 * Tracks nested progress as parallel stacks of labels, totals, counters and task texts. push opens
 * a level, setTask advances the innermost one and pop closes it. setTask also logs changes of task
 * text for the two outer levels, reports level 0's percentage to an optional TaskStatus and
 * refreshes a Snapshot that other threads read. push, pop and the snapshot refresh all synchronize
 * on the snapshot.
 */
package com.renrevia.util;

import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;

public class Progress
{
  TaskStatus _status;

  TIntArrayList _numTasks = new TIntArrayList();
  TIntArrayList _currentTaskNum = new TIntArrayList();

  StringBuffer _messageBuffer = new StringBuffer();

  ArrayList<String> _currentTask = new ArrayList<String>();
  ArrayList _labels = new ArrayList();

  /**
   * Index of the innermost level, -1 when nothing is pushed, so setTask and addToNumTasks need an
   * earlier push.
   */
  int _pos = -1;

  String _prevTask = "";

  Snapshot _snapshot = new Snapshot();

  public class Snapshot
  {
    ArrayList<String> _labels = new ArrayList<String>();
    ArrayList<String> _currentTask = new ArrayList<String>();
    TFloatArrayList _percentage = new TFloatArrayList();
    String _messages = "";

    public int size()
    {
      return _labels.size();
    }

    public synchronized String getLabel( int i )
    {
      if( i < 0 || i >= _labels.size() )
        return "";

      return _labels.get( i );
    }

    public synchronized String getTask( int i )
    {
      if( i < 0 || i >= _currentTask.size() )
        return "";

      return _currentTask.get( i );
    }

    public synchronized float getAmountDone( int i )
    {
      // An index past the last level reads as 0 done.
      return i < _percentage.size() 
              ? _percentage.get( i )
              : 0;
    }

    public String getMessages()
    {
      String tempMessages = _messages;
      _messages = "";

      return tempMessages;
    }

    private void set()
    {
      _labels.clear();
      _labels.addAll( Progress.this._labels );

      _currentTask.clear();
      _currentTask.addAll( Progress.this._currentTask );

      _percentage.clear();
      for( int i = 0; i < _numTasks.size(); i++ )
        _percentage.add( (float)_currentTaskNum.get( i ) / (float)_numTasks.get( i ) );

      // Messages pile up across refreshes until getMessages takes and clears them, so a slow
      // reader loses none.
      _messages += _messageBuffer.toString();
      _messageBuffer = new StringBuffer();
    }
  };

  public void checkForTaskInterrupt() throws TaskInterruptError
  {
    if( _status != null && _status.isInterrupted() == true )
    {
      throw UtilLogEvents.recordUtilTaskInterrupted();
    }
  }

  public void setStatus( TaskStatus status )
  {
    _status = status;
  }

  public void push( String name, int size )
  {
    synchronized( _snapshot )
    {
      _pos++;
      _numTasks.add( size );
      _labels.add( name );

      // The counter starts at -1 so the first setTask makes it 0. With size 4, four calls report
      // 0, 25, 50 and 75 percent, which counts tasks begun before the current one.
      _currentTaskNum.add(-1);
      _currentTask.add( "" );
    }
  }

  public void pop()
  {
    synchronized( _snapshot )
    {
      _numTasks.remove( _pos );
      _labels.remove( _pos );

      _currentTaskNum.remove( _pos );
      _currentTask.remove( _pos );

      _pos--;
    }
  }

  public void setTask( String task )
  {
    int taskPos = _currentTaskNum.get( _pos ) + 1;
    _currentTaskNum.set( _pos, taskPos );
    _currentTask.set( _pos, task );

    // Logs only a change of text, level 0 flush left and level 1 indented four spaces. Deeper
    // levels are never logged.
    if( !task.equals( _prevTask ) )
    {
      if( _pos == 0 )
        _messageBuffer.append( task + '\n' );
      else if( _pos == 1 )
        _messageBuffer.append( "    " + task + '\n' );
    }

    _prevTask = task;

    if( _status != null )
    {
      // Only the outermost level drives the status percentage, e.g. counter 2 of 8 gives 25.
      _status.setProgress( (int)( ( (float)_currentTaskNum.get(0) / (float)_numTasks.get(0) ) * 100.0 ) );
      _status.setMessage( task );
    }

    getSnapshot();
  }

  public void addToNumTasks( int count )
  {
    // Raises the current level's total when more work turns up after push, which lowers its
    // reported fraction.
    _numTasks.set( _pos, _numTasks.get( _pos ) + count );
  }

  public Snapshot getSnapshot()
  {
    synchronized( _snapshot )
    {
      _snapshot.set();
    }

    return _snapshot;
  }
}
