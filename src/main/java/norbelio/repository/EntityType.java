/*
 * Maps each entity kind to a one-letter code. getType searches the values in order and returns
 * null for an unknown or null code.
 */
package norbelio.repository;

public enum EntityType {

	TABLE("D"), LAYOUT("L"), VIEW("V"), TYPEDEF("T"), PRIMITIVE("P");

	private String code;

	public String getCode() {
		return code;
	}

	private EntityType(String code) {
		this.code = code;
	}

	public static EntityType getType(String code) {
		for (EntityType et : EntityType.values() ) {  
			if(et.getCode().equals(code)){                    
				return et;
			}
		}
		return null;
	}
}
