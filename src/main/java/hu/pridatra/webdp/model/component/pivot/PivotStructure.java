package hu.pridatra.webdp.model.component.pivot;

import java.io.Serializable;

/**
 * Pivot struktúrális beállításait leíró interfész, mely segítségével XStream
 * el tudja menteni a megfelelő struktúra példányt.
 */
public interface PivotStructure extends Serializable {

}
