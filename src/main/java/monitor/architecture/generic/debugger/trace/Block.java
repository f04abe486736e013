package monitor.architecture.generic.debugger.trace;

/**
 * An element of a trace sequence. The id is -1 until the sequence assigns one, and the reference
 * count is kept by the sequence. Neither takes part in equality, as groups are interned by
 * content before they get an id.
 */
public abstract class Block {
	private int id = -1;
	private int refCount = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the new reference count
	 */
	public int incrRefCount() {
		return ++refCount;
	}

	/**
	 * @return the new reference count
	 */
	public int decrRefCount() {
		return --refCount;
	}

	public abstract BlockType getType();
}
