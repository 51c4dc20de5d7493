package norbelio.misc;

/**
 * An XPC object a UI module registers that it calls, by name.
 */
public class RXpc {
	private String name;

	public RXpc(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// An XPC object prints as its registered name.
		return name;
	}
}
