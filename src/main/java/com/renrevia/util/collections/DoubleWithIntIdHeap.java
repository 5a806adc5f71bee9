package com.renrevia.util.collections;

/**
 * Instead of attempting to implement our own growable heap we use this
 * implementation that maintains two arrays.  One is an array of doubles
 * tracking the values in the heap.  The other is an array of IDs for these
 * values.  Both arrays hold capacity + maxTies items.
 *
 */
public class DoubleWithIntIdHeap {

    /**
     * Held in descending order from index 0; slots from _capacity up to _capacity+_maxTies-1 hold
     * only values tied with the boundary value.
     */
    double []   _data ;			// the score values
    int []      _ids ;			// the object id values
    /**
     * Starts at -1 so that every value is accepted until the heap reaches capacity; after that it
     * is the value at the last filled slot.
     */
    double      _min ;			// the current minimum item in the heap
    int			_maxTies ;		// the max number of allowed ties
    int			_capacity ;		// the max number of items in the heap
    int			_count ;		// the current count of items in the heap

    public DoubleWithIntIdHeap(int capacity, int maxTies)
    {
    	_maxTies = maxTies ;
    	_capacity = capacity ;
		_data = new double[capacity+maxTies] ;
		_ids = new int[capacity+maxTies] ;
		_min = -1 ;
		_count = 0 ;
    }
    public int count() { return _count ; }
    public int capacity() { return _capacity ; }

    public int id(int position) { return _ids[position] ; }
    public double value(int position) { return _data[position] ; }

	/**
	 * With 5 as capacity and a full heap of 0.99 down to 0.55, this returns 0.55; a caller can
	 * skip values below it.
	 */
	public double thresholdValue() {
		if (_count >= _capacity) {
			return _data[_count - 1] ;
		} else {
			// returning -1 guarantees it is added
			return -1 ;
		}
	}

	// returns zero when the value is too low to get in or no room is left for a tie
	// returns the ID when it is added as a tie or nothing was at the capacity boundary
	// otherwise returns the negated ID that was at the capacity boundary
    public int add(int id, double value)
    {
		// Once full, a value below the boundary is rejected and 0 is returned.
		if (value < _min)
			return 0 ;


        // Ties with the boundary are appended at the end, past _capacity, until all
        // _capacity+_maxTies slots are used.
        if (value == _min) {
        	if (_count >= _data.length)
        		return 0 ;

        	// special cased for ties
        	_data[_count] = value ;
        	_ids[_count] = id ;
        	_count ++ ;
			return _ids[_count-1] ;
        }

		// bumpedId is the id of the item at the capacity boundary
		// of the list before this insertion
        int bumpedId = (_count >= _capacity) ? _ids[_capacity - 1] : 0 ;

        int insertPoint = _count ;


		// if this score is higher than the highest in the heap then
		// it goes at point zero
		for (int k=0; k<_count; k++) {
			// Finds the first slot whose value is not above the new one, so a new value goes ahead
			// of existing equal values.
			if (_data[k] <= value) {
				insertPoint = k ;
				break ;
			}
		}

		// if this is equal to a tie check for a bump
		double tieCutoffScore = _data[insertPoint] ;
		int shiftEndPoint = _count ;
		// a new value in the boundary slot leaves none of the old boundary ties inside the heap
		if (insertPoint + 1 >= _capacity)
			shiftEndPoint = insertPoint ;
        // Looks for a drop in value at or past the capacity boundary; at that point the lower run
        // is cut off instead of being shifted on.
        for (int k = insertPoint + 1; k < _count; k++) {
			if (_data[k] < tieCutoffScore) {
				if (k+1 < _capacity) {
					// fine
				} else {
					// value must be bumped

					// so find the low point for this score					
					double tcs = _data[(k==0)?0:k-1] ;
					while ((k < _count) && 
							(_data[k] == tcs)) k ++ ;
					shiftEndPoint = k ;
					break ;
				}
			}
		}


		// Keeps the shift inside the arrays; the value in the last slot is then overwritten and
		// lost.
		if (shiftEndPoint >= _data.length)
			shiftEndPoint = _data.length - 1 ;

		for (int k=shiftEndPoint-1; k>=insertPoint; k--) {
			_data[k+1] = _data[k] ;
			_ids[k+1] = _ids[k] ;
		}

		_data[insertPoint] = value ;
		_ids[insertPoint] = id ;
		// The count now ends at the shifted block, so entries after shiftEndPoint are dropped from
		// the heap.
		_count = shiftEndPoint + 1 ;

		if( _count >= _capacity )
			_min = _data[_count - 1];

		// if the bumpedId was zero then the boundary slot was empty
		if( bumpedId == 0 ) {
			bumpedId = id ;
		} else {
			// Negated so the caller can tell an ID pushed past the boundary from the ID just
			// added.
			bumpedId = bumpedId * -1 ;
		}

		// return the bumped ID or our current ID
		return bumpedId ;
    }


	public void remove(int id)
	{

		int i = 0 ;
		while ((i<_count) && (_ids[i] != id)) i ++ ;

		// A missing ID is reported on stderr and otherwise ignored.
		if( i == _count ) {
			System.err.println("Attempt to remove an ID that does not exist: id=" + id );
			return ;
		}

		// move every hit after this one down
		for (int j=i; j<_count-1; j++) {
			_ids[j] = _ids[j+1] ;
			_data[j] = _data[j+1] ;
		}

        _count --;

		// fix the the min
		if (_count >= _capacity) {
			// _min follows the new last entry; below capacity, _min returns to -1.
			_min = _data[_count-1] ;
		} else {
			_min = -1 ;
		}
	}



    public String toString() {
		StringBuffer sb = new StringBuffer() ;
		for (int i=0;i<_count;i++) {
			sb.append(i);
			sb.append(": ");
			sb.append(_ids[i] + " = " + _data[i]);
			sb.append("\n");
		}
		return sb.toString() ;
    }


   public static final void main(String []args) {

		DoubleWithIntIdHeap heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("ADDED IN REVERSE ORDER");

		heap.add(1, 0.11);
		System.err.println(heap.toString());
		heap.add(2, 0.22);
		System.err.println(heap.toString());
		heap.add(3, 0.33);
		System.err.println(heap.toString());
		heap.add(4, 0.44);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(6, 0.66);
		System.err.println(heap.toString());
		heap.add(7, 0.77);
		System.err.println(heap.toString());
		heap.add(8, 0.88);
		System.err.println(heap.toString());
		heap.add(9, 0.99);		
		System.err.println(heap.toString());
		
		
		heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("ADDED IN ORDER");

		heap.add(9, 0.99);		
		System.err.println(heap.toString());
		heap.add(8, 0.88);
		System.err.println(heap.toString());
		heap.add(7, 0.77);
		System.err.println(heap.toString());
		heap.add(6, 0.66);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(4, 0.44);
		System.err.println(heap.toString());
		heap.add(3, 0.33);
		System.err.println(heap.toString());
		heap.add(2, 0.22);
		System.err.println(heap.toString());
		heap.add(1, 0.11);
		System.err.println(heap.toString());


		heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("FILLED IN ORDER AND THEN TIED");

		heap.add(9, 0.99);		
		System.err.println(heap.toString());
		heap.add(8, 0.88);
		System.err.println(heap.toString());
		heap.add(7, 0.77);
		System.err.println(heap.toString());
		heap.add(6, 0.66);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(4, 0.55);
		System.err.println(heap.toString());
		heap.add(3, 0.55);
		System.err.println(heap.toString());
		heap.add(2, 0.55);
		System.err.println(heap.toString());

		heap.add(1, 1.0);
		System.err.println(heap.toString());


		// low tie
		heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("ADDED IN REVERSE ORDER AND THEN TIED");

		heap.add(1, 0.11);
		System.err.println(heap.toString());
		heap.add(2, 0.22);
		System.err.println(heap.toString());
		heap.add(3, 0.33);
		System.err.println(heap.toString());
		heap.add(4, 0.44);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(6, 0.11);
		System.err.println(heap.toString());
		heap.add(7, 0.11);
		System.err.println(heap.toString());
		heap.add(8, 0.11);
		System.err.println(heap.toString());
		heap.add(9, 1.0);		
		System.err.println(heap.toString());

		System.err.println("Now removed in highest to lowest order of ID");
		heap.remove(10);
		System.err.println(heap.toString());
		heap.remove(9);
		System.err.println(heap.toString());
		heap.remove(5);
		System.err.println(heap.toString());
		heap.remove(4);
		System.err.println(heap.toString());
		heap.remove(3);
		System.err.println(heap.toString());
		heap.remove(2);
		System.err.println(heap.toString());


		// low tie
		heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("ADDED IN REVERSE ORDER AND THEN TIED");

		heap.add(1, 0.11);
		System.err.println(heap.toString());
		heap.add(2, 0.22);
		System.err.println(heap.toString());
		heap.add(3, 0.33);
		System.err.println(heap.toString());
		heap.add(4, 0.44);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(6, 0.11);
		System.err.println(heap.toString());
		heap.add(7, 0.11);
		System.err.println(heap.toString());
		heap.add(8, 0.11);
		System.err.println(heap.toString());
		heap.add(9, 1.0);		
		System.err.println(heap.toString());

		System.err.println("Now removed in lowest to highest order of ID");
		heap.remove(2);
		System.err.println(heap.toString());

		heap.remove(3);
		System.err.println(heap.toString());

		heap.remove(4);
		System.err.println(heap.toString());

		heap.remove(5);
		System.err.println(heap.toString());

		heap.remove(9);
		System.err.println(heap.toString());


		// low tie
		heap = new DoubleWithIntIdHeap(5, 2);

		System.err.println("ADDED IN REVERSE ORDER AND THEN TIED");

		heap.add(1, 0.11);
		System.err.println(heap.toString());
		heap.add(2, 0.22);
		System.err.println(heap.toString());
		heap.add(3, 0.33);
		System.err.println(heap.toString());
		heap.add(4, 0.44);
		System.err.println(heap.toString());
		heap.add(5, 0.55);
		System.err.println(heap.toString());
		heap.add(6, 0.11);
		System.err.println(heap.toString());
		heap.add(7, 0.11);
		System.err.println(heap.toString());
		heap.add(8, 0.11);
		System.err.println(heap.toString());
		heap.add(9, 1.0);		
		System.err.println(heap.toString());

		System.err.println("Now removed from middle of ID");
		heap.remove(4);
		System.err.println(heap.toString());

		heap.remove(5);
		System.err.println(heap.toString());

		heap.remove(3);
		System.err.println(heap.toString());

		heap.remove(9);
		System.err.println(heap.toString());
		
		heap.remove(2);
		System.err.println(heap.toString());

    }
}
