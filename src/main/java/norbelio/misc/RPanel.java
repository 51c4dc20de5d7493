package norbelio.misc;

/**
 * A panel a UI module registers that it forwards to, by name (a panel of its repository
 * definition).
 */
public class RPanel {
	private String name;

	public RPanel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// A panel prints as its registered name.
		return name;
	}
}
