package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.page.StaticViewConfigurations;

/**
 * Állapotgép segédfüggvények
 */
public class StateMachineUtil {

    private StateMachineUtil(){}
    /**
     * Visszaadja az annotációt.
     *
     * @param sourceClass entity class, amin az annotáció szerepel
     * @return az annotáció, vagy null, ha nincs az osztályon
     */
    public static StaticViewConfigurations getStaticViewConfigurations(Class<?> sourceClass) {
        // Returns null when the class lacks the annotation. A null sourceClass throws
        // NullPointerException here.
        if (sourceClass.isAnnotationPresent(StaticViewConfigurations.class)) {
            return sourceClass.getAnnotation(StaticViewConfigurations.class);
        }
        return null;
    }
}
