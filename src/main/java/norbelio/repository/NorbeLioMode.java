/*
 * Maps each mode to the short code string it is stored under, and back again by searching the
 * constants in order.
 */
package norbelio.repository;

/**
 * Specifies the mode that the NorbeLio file is configured.
 *
 */
public enum NorbeLioMode {
    ECLIPSE("eclipse"),
    DESIGNER("designer"),
    CONTROLLER("controller"),
    WEBSITE("webapp");
    
    private String code;
    
    private NorbeLioMode(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }

    /**
     * Matches case-sensitively and returns null for a null or unknown code; for example "webapp"
     * gives WEBSITE.
     */
    public static NorbeLioMode findMode(String code) {
        for (NorbeLioMode m : NorbeLioMode.values()) {
            if (m.code.equals(code)) {
                return m;
            }
        }
        return null;
    }
}
