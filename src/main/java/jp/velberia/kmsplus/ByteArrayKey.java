/*
 * Wraps a private copy of a byte array so that two keys with equal contents are equal and hash
 * alike, which lets byte arrays act as hash map or set keys.
 */
package jp.velberia.kmsplus;

import java.util.Arrays;

public class ByteArrayKey{

	private byte[] data; 
	
	public  ByteArrayKey  (byte [] data)  
		{  
			this.data = new byte [data.length];  
			System.arraycopy (data, 0, this.data, 0, data.length);  
		}  

	/**
	 * Copies data from fromIndex up to, but not including, toIndex; a toIndex below fromIndex
	 * gives a negative size and a NegativeArraySizeException.
	 */
	public  ByteArrayKey  (byte[] data, int fromIndex, int toIndex)  
	{  
		byte [] a = data;  
	    int elementCount = toIndex - fromIndex;  
	  
	    this.data = new byte [elementCount];  
	    System.arraycopy (a, fromIndex, this.data, 0, elementCount);  
	}  
  
	@Override  public  boolean  equals (Object obj)  
	 {  
	     if (this == obj)   
	     {  
	            return true;  
	     }  
	     if (!(obj instanceof ByteArrayKey))   
	     {  
	        return false;  
	     }  

	     ByteArrayKey other = (ByteArrayKey) obj;  
	     return Arrays.equals (this.data, other.data);  
	 }  
  
	@Override  public  int  hashCode ()  
	{  
	 final int PRIME = 31; //31, an odd prime  
	     int ret = 17;  
	  
	     // Gives 31 * 17 + Arrays.hashCode(data), e.g. 527 + 1 = 528 for an empty array.
	     ret = PRIME * ret + Arrays.hashCode (this.data);  
	     return ret;  
	}  
}
