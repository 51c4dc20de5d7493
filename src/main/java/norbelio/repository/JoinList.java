package norbelio.repository;

import java.util.Vector;

/**
 * The joins of an entity, in the order they were added.
 */
class JoinList {

	private Vector<DDEntityJoin> joins = new Vector<DDEntityJoin>();

	/** Remove all joins. */
	protected void reset() {
		// The vector is replaced, not cleared, so an Iterable taken from joins() before the reset
		// still holds the old joins.
		joins = new Vector<DDEntityJoin>();
	}

	protected void addJoin(DDEntityJoin join) {
		joins.add(join);
	}

	protected int numJoins() {
		return joins.size();
	}

	protected DDEntityJoin getJoin(int index) {
		// An index outside 0 to numJoins()-1 throws ArrayIndexOutOfBoundsException.
		return joins.elementAt(index);
	}

	protected Iterable<DDEntityJoin> joins() {
		return joins;
	}
}
