package com.renrevia.util.collections;

/**
 * A Heap without the performance overhead. Not a
 * "real" Heap since this is used to quickly identify
 * only the minimum and maximum values.
 * <p>
 * The data isn't necessarily in any sorted order
 * and value location in the array isn't meaningful
 * except during the min and max search.
 *
 */
public class DoublePseudoHeap {

      double[] data;

      int size;

      /**
       * Indexes into data of the smallest and largest values held; both start at 0, so the initial
       * 0.0 in slot 0 takes part in the comparisons.
       */
      int min, max;

      public DoublePseudoHeap(int capacity) {
         data = new double[capacity];
         size = 0;
         max = min = 0;
      }

      /**
       * The current size of the Heap
       */
      public int size() {
         return size;
      }

      /**
       * The maximum capacity of the heap
       */
      public int capacity() {
         return data.length;
      }

      /**
       * Returns the heap as an array with a fresh copy of the data
       */
      public double[] toArray() {
            return toArray(true);
      }

      /**
       * Returns the heap as an array. If fResize is true, then
       * a fresh copy of the whole data array is returned.
       */
      public double[] toArray(boolean fResize) {
         if( fResize ) {
            double[] datacopy = new double[data.length];
            System.arraycopy(data,0,datacopy,0,data.length);
            return datacopy;
         } else
            return data;
      }


      /**
       * Retrieve the current minimum value in the heap
       */
      public double min() {
         // min and max are never set below zero, so the Double.MAX_VALUE and Double.MIN_VALUE
         // fallbacks are never returned.
         if( min >= 0  )
            return data[min];
         else
            return Double.MAX_VALUE;
      }

      /**
       * Retrieve the current maximum value in the heap
       */

      public double max() {
         if( max >= 0 )
            return data[max];
         else
            return Double.MIN_VALUE;
      }

      /**
       * Add a value to the Heap
       */
      public boolean add(double value) {
         // While filling, the first value is compared against the default 0.0 in slot 0, not
         // against an empty heap.
         if( size < data.length ) {
            data[size] = value;
			   if( value > max() )
               max = size;

			   if( value < min() )
			      min = size;

            ++size;
            return true;
         }
         else
            if( value > data[min] ) {
               data[min] = value;
               findMinMax();
               return true;
            } else
               return false;
      }

      /**
       * Find the min and max values in the data
       */
      private void findMinMax() {
         // The else branch means a value that has just become the minimum is not checked as a
         // maximum in the same step.
         max = 0;
         min = 0;
         for( int i = 0; i < size; ++i ) {
            double current = data[i];

            if(current < data[min] )
                  min = i;
            else
               if( current > data[max] )
                  max = i;
         }
      }

      /**
       * Replace one value in the heap with another, or add the new
       * value if the old one is not in the heap
       */
      public boolean replace(double value, double newValue) {
        int cnt = 0;
         for( int i = 0; i < size; ++i ) {
            double current = data[i];
            // Exact double equality; only the first matching slot is replaced.
            if(value == current ) {
               data[i] = newValue;
               findMinMax();
               ++cnt;
               break;
            }
         }

         // When the old value is absent, newValue goes through add() and may be rejected if the
         // heap is full and it is not above the minimum.
         if( cnt == 0 )
            return add(newValue);
         else
            return true;
      }

     public void dump() {
        dump("");
     }

     public void dump(String prefix) {
        System.out.println(prefix + "DoublePseudoHeap, capacity: " + data.length + ", size: " + size);
        System.out.println(prefix + "  min: " + min + " (" + min() + "), max: " + max + " (" + max() + ")");
        System.out.print(prefix + "  [");
        for( int i = 0; i < data.length; ++i ) {
          System.out.print( data[i] );
          if( i < data.length - 1 )
             System.out.print(", ");
        }
        System.out.println("]");
     }

     public static final void main(String[] args) {
          try {
               DoublePseudoHeap heap = new DoublePseudoHeap(5);
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Adding 0.1, 0.3, 0.7");
               heap.add( 0.1 );
               heap.add( 0.3 );
               heap.add( 0.7 );
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Adding 0.05");
               heap.add( 0.05 );
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Adding 1.0, 1.1");
               heap.add( 1.0 );
               heap.add( 1.1 );
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Adding 2.0");
               heap.add( 2.0 );
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Adding 0.6");
               heap.add( 0.6 );
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Replacing 1.1 with 2.0");
               heap.replace(1.1, 2.0);
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Replacing 20.0 (not in heap) with 0.1");
               heap.replace(20.0, 0.1);
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Replacing 20.0 (not in heap) with 0.9");
               heap.replace(20.0, 0.9);
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Replacing 0.7 with itself");
               heap.replace(0.7, 0.7);
               System.out.println();
               heap.dump();

               System.out.println();
               System.out.println("Replacing 0.7 with itself");
               heap.replace(0.7, 0.7);
               System.out.println();
               heap.dump();


          } catch (Throwable e) {
               e.printStackTrace();
          }
     }
}
