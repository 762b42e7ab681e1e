package com.brinorio.query;

public abstract class Value {
	
   
    /** Return the value's value. */
    public abstract Object getValue(Object...inputs);

    /** Return a duplicate of this value but with parameters starting at the offset. */
    public abstract Value copyWithOffset(int offset);
    
    
    /**
     * Zero by default; subclasses that take parameters override this, and copyWithOffset shifts
     * where they start.
     */
    public int getParameterCount() { return 0; }
    
}
