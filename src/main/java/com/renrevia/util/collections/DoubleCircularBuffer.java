/*
 * Keeps a fixed-size ring of doubles in which add moves the position forward before writing, so
 * get() returns the latest value; before any add it returns slot 0, which is still zero.
 */
package com.renrevia.util.collections;

public class DoubleCircularBuffer {
  private double[] data;
  private int position = 0;

  public DoubleCircularBuffer(int size) {
    data = new double[size];
  }

  public double get() {
    return data[position];
  }

  public double get(int i) {
    return data[i];
  }

  public void add(double value) {
    // Wraps when the index reaches length, so every slot is written; with size 4,
    // positions cycle 1, 2, 3, 0.
    if((++position) == data.length) {
      position = 0;
    }

    data[position] = value;
  }

  public int position() {
    return position;
  }

  public int size() {
    return data.length;
  }

  public double[] getData() {
    return data;
  }

  /**
   * Keeps the first min(old, new) slots and moves position to the last index when it would fall
   * outside; growing leaves the added slots at zero.
   */
  public void resize(int newSize) {
    if(newSize != data.length) {
      double[] newData = new double[newSize];
      System.arraycopy(data,0,newData,0,Math.min(data.length,newSize));
      if(position > newData.length-1) {
        position = newData.length-1;
      }
      data = newData;
    }
  }
}
