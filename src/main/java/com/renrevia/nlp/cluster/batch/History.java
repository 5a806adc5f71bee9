/*
 * The list is threaded through each ClusterData's own next and prev fields, newest at the head, so
 * an entry sits in at most one list at a time. add relinks an entry at the head and evicts the
 * tail once the count passes max, e.g. with max 2, adding A, B, C leaves C, B.
 */
package com.renrevia.nlp.cluster.batch;

import java.io.Serializable;

/**
 * Most-recently-used list of clusters, capped at a maximum size.
 */
class History
  implements Serializable
{
  static
  {
    new String("$Id: History.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }

  private static final long serialVersionUID = 8100L;
  ClusterData _head = null;
  ClusterData _tail = null;
  int _count = 0;
  int _max = 0;

  public History(int max)
  {
    _max = max;
  }

  public void setMax(int max)
  {
    _max = max;
    while(_count > _max)
    {
      remove(_tail);
    }
  }

  public void add(ClusterData c)
  {
    remove(c);
    _count++;
    if (_head != null)
    {
      c.next = _head;
      _head.prev = c;
    }
    _head = c;

    if(_tail == null)
    {
      _tail = c;
    }

    if(_count > _max)
    {
      remove(_tail);
    }
  }

  public void remove(ClusterData c)
  {
    // An entry that is unlinked and is neither head nor tail is not in the list, so the count is
    // left alone. A lone entry is both head and tail, so it passes this check.
    if(c.prev == null && c.next == null && _head != c && _tail != c)
      return;
    _count--;
    if(c != _head && c != _tail)
    {
      c.prev.next = c.next;
      c.next.prev=c.prev;
    }else if(c == _head && c == _tail)
     {
       _tail = null;
       _head = null;
     }else
     {
       if(c == _head)
       {
         _head = c.next;
         _head.prev = null;
       }

       if(c == _tail)
       {
         _tail = c.prev;
         _tail.next = null;
       }
     }
    c.prev = null;
    c.next = null;
  }
}
