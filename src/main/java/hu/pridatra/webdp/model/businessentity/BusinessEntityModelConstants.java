package hu.pridatra.webdp.model.businessentity;

/**
 * Az 'dp' modul model réteg működéséhez szükséges konstansok kigyűjtésére szolgál.
 * 
 */
public final class BusinessEntityModelConstants {

    /** A példányosítás megakadályozására. */
    private BusinessEntityModelConstants() {
    }

    /**
     * Transition identifier; its value must match the configured transition name.
     */
    public static final String TRANSITION_CREATE_NEW_ENTITY = "createNewEntity";
}
