package com.renrevia.util.collections;

/**
 * Like the DoubleWithIntIdHeap we maintain two arrays.  One of the double
 * and one of the Objects.  The object could be a string or some other
 * complicated object.
 *
 * We are not limiting the number ties - just allowing for up to X ties.
 *
 */
public class DoubleWithObjectIdHeap {

    /**
     * Held in descending order from index 0, with room for _maxTies ties past _capacity, the same
     * layout as DoubleWithIntIdHeap.
     */
    double []   _data ;			// the double values
    Object []   _ids ;			// the object id values
    /**
     * Starts at -1 so every value is accepted until the heap fills; after that it is the value at
     * the last filled slot.
     */
    double      _min ;			// the current minimum item in the heap
    int			_maxTies ;		// the max number of allowed ties
    int			_capacity ;		// the max number of items in the heap
    int			_count ;		// the current count of items in the heap

    public DoubleWithObjectIdHeap(int capacity, int maxTies)
    {
    	_maxTies = maxTies ;
    	_capacity = capacity ;
		_data = new double[capacity+maxTies] ;
		_ids = new Object[capacity+maxTies] ;
		_min = -1 ;
		_count = 0 ;
    }
    public int count() { return _count ; }
    public int capacity() { return _capacity ; }

    public Object id(int position) { return _ids[position] ; }
    public double value(int position) { return _data[position] ; }

    /**
     * Returns a new array of the first _count objects in descending order of value; the objects
     * themselves are shared, not copied.
     */
    public Object [] getObjects() {
		Object [] rv = new Object[_count] ;
		System.arraycopy(_ids, 0, rv, 0, _count) ;
		return rv ;
	}

	public double thresholdValue() {
		if (_count >= _capacity) {
			return _data[_count - 1] ;
		} else {
			// returning -1 guarantees it is added
			return -1 ;
		}
	}

	// values below the current minimum, and ties beyond the room left, are dropped
    public void add(Object id, double value)
    {
		if (value < _min)
			return ;


        // A tie with the boundary is appended at the end while any of the _capacity+_maxTies slots
        // remain.
        if (value == _min) {
        	if (_count >= _data.length)
        		return ;

        	// special cased for ties
        	_data[_count] = value ;
        	_ids[_count] = id ;
        	_count ++ ;
			return ;
        }

        int insertPoint = _count ;


		// if this score is higher than the highest in the heap then
		// it goes at point zero
		for (int k=0; k<_count; k++) {
			// Finds the first slot not above the new value, so the new value goes ahead of any
			// equal values already held.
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
		// Entries past shiftEndPoint are dropped; unlike the int version, nothing reports which
		// object was pushed out.
		_count = shiftEndPoint + 1 ;

		if( _count >= _capacity )
			_min = _data[_count - 1];

		return ;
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
   }
}
