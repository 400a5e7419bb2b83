package zendano;

/**
 * Base for types; subclasses must define equality, hashing and text, and override an is/get-Self
 * pair to support checked downcasts.
 */
public abstract class Type {

	public abstract boolean equals(Object o);
	public abstract String toString();
	public abstract int hashCode();

	public boolean isFunction() {
		return false;
	}

	public FunctionType getFunctionSelf() {
		throw new UnsupportedOperationException();
	}

	public boolean isSimple() {
		return false;
	}

	public SimpleType getSimpleSelf() {
		throw new UnsupportedOperationException();
	}
	
}
