/*
 * Holds a mutable string pair whose equality, hash code and ordering use only the key, so pairs
 * with equal keys count as duplicates.
 */
package app.model;

public class NameValue implements Comparable
	{
		
		public String key;
		public String value;
	   
		public boolean equals(Object object) {
			if (object instanceof NameValue) {
				NameValue nv = (NameValue)object;
				return key.equals(nv.key);
			} else
				return super.equals(object);			
		}

		public int hashCode() {
			return key.hashCode();
		}

		public NameValue(String name, String value) {
			this.key = name;
			this.value = value;
		}
		
		/**
		 * A null key here sorts first, even against another null key; a null key in the argument
		 * makes String.compareTo throw.
		 */
		public int compareKeys(NameValue nameValue) {
			if (key == null)
				return -1;
			return key.compareTo(nameValue.key);
		}
		
		/**
		 * The argument must be a NameValue, because any other type fails the cast.
		 */
		@Override
		public int compareTo(Object other) {						
			return compareKeys((NameValue)other);
		}		
	}
