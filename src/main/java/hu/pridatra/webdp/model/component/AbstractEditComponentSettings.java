/*
 * Keeps per-field edit settings in three maps (caption univ, content-link flag and document
 * settings) that share one key scheme, and builds typed settings items from them on request. Keys
 * come from createFieldIdentifier: the bare field name when no entity descriptor id is given,
 * otherwise the id, '#' and the field name; splitFieldIdentifier reverses this at the last '#'.
 * The put methods create the maps lazily, so any map may be null and every reader checks for that.
 * getEditComponentSettingsItem asks the subclass for a fresh item and fills it from the maps, and
 * getEditComponentSettingsItems does this for every field found under one id.
 */
package hu.pridatra.webdp.model.component;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.businessentity.field.DocumentSettingsItem;
import hu.pridatra.webdp.model.businessentity.field.EditComponentSettingsItem;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractEditComponentSettings<T extends EditComponentSettingsItem> implements Serializable {

    /**
     * Field name-univ párokat tartalmazó map.
     */
    private Map<String, String> fieldCaptionUnivs;

    /**
     * Content-link flag per field identifier, using the same keys as the caption map.
     */
    private Map<String, Boolean> contentLinkSettings;

    /**
     * Document settings per field identifier, copied only onto items that implement
     * DocumentSettingsItem.
     */
    private Map<String, DocumentSettings> documentSettings;

    public AbstractEditComponentSettings() {
    }

    public Map<String, String> getFieldCaptionUnivs() {
        return fieldCaptionUnivs;
    }

    public void setFieldCaptionUnivs(Map<String, String> fieldUnivs) {
        this.fieldCaptionUnivs = fieldUnivs;
    }

    /**
     * Stores the value under the combined key: ("order", "amount") becomes "order#amount", while a
     * null id stores it under plain "amount".
     */
    public void putFieldCaptionUniv(String entityDescriptorId, String fieldName, String fieldUniv) {
        if (fieldCaptionUnivs == null) {
            fieldCaptionUnivs = new HashMap<String, String>();
        }
        fieldCaptionUnivs.put(createFieldIdentifier(entityDescriptorId, fieldName), fieldUniv);
    }

    public void removeFieldCaptionUniv(String entityDescriptorId, String fieldName) {
        if (fieldCaptionUnivs != null) {
            fieldCaptionUnivs.remove(createFieldIdentifier(entityDescriptorId, fieldName));
        }
    }

    public final T getEditComponentSettingsItem(String fieldName) {
        return getEditComponentSettingsItem(null, fieldName);
    }

    /**
     * Builds a new item on every call instead of caching one. When a map exists but lacks the key,
     * the item receives null for that setting; when the map itself is null, the setter is not
     * called at all.
     */
    public T getEditComponentSettingsItem(String entityDescriptorId, String fieldName) {
        Assert.hasText(fieldName, "fieldName is null or has zero length!");

        T item = createComponentSettingsItem(entityDescriptorId, fieldName);
        final String fieldIdentifier = createFieldIdentifier(entityDescriptorId, fieldName);

        if (fieldCaptionUnivs != null) {
            item.setDisplayNameUniv(fieldCaptionUnivs.get(fieldIdentifier));
        }
        if (contentLinkSettings != null) {
            item.setContentLinkEnabled(contentLinkSettings.get(fieldIdentifier));
        }
        // Only subclasses whose items implement DocumentSettingsItem receive document settings;
        // for other item types this map is ignored.
        if (item instanceof DocumentSettingsItem && getDocumentSettings() != null) {
            ((DocumentSettingsItem) item).setDocumentSettings(getDocumentSettings().get(fieldIdentifier));
        }

        return item;
    }

    /**
     * Törli az entitáshoz tartozó settings objektum egy elemét.
     *
     * @param entityDescriptorId entity azonosítója, melynek módosítani kell a settings-jét. Null is lehet
     * @param fieldName          tulajdonság neve.
     */
    public void removeEditComponentSettingsItem(String entityDescriptorId, String fieldName) {
        // Clears the key from all three maps, so the field no longer shows up in getFieldNames for
        // this id.
        removeFieldCaptionUniv(entityDescriptorId, fieldName);
        if (contentLinkSettings != null) {
            contentLinkSettings.remove(createFieldIdentifier(entityDescriptorId, fieldName));
        }
        removeDocumentSettings(entityDescriptorId, fieldName);
    }

    protected abstract T createComponentSettingsItem(String entityDescriptorId, String fieldName);

    public final Map<String, T> getEditComponentSettingsItems() {
        return getEditComponentSettingsItems(null);
    }

    /**
     * Results are keyed by bare field name, not by full identifier. The map is empty when no map
     * holds a key under this id.
     */
    public Map<String, T> getEditComponentSettingsItems(String entityDescriptorId) {
        final Map<String, T> items = new HashMap<String, T>();
        for (String fieldName : getFieldNames(entityDescriptorId)) {
            items.put(fieldName, getEditComponentSettingsItem(entityDescriptorId, fieldName));
        }
        return items;
    }

    /**
     * Gathers the keys of all maps, splits each one and keeps those whose id part equals the given
     * id. With a null id, only keys without '#' match: "amount" is kept, but "order#amount" splits
     * to id "order" and is dropped.
     */
    protected Set<String> getFieldNames(String entityDescriptorId) {
        Set<String> allFieldIdentifiers = getAllFieldIdentifiers(entityDescriptorId);

        Set<String> fieldNames = new HashSet<String>();
        for (String fieldIdentifier : allFieldIdentifiers) {
            final Pair<String, String> result = splitFieldIdentifier(fieldIdentifier);
            if (Objects.equals(entityDescriptorId, result.getFirst())) {
                fieldNames.add(result.getSecond());
            }
        }
        return fieldNames;
    }

    /**
     * Returns the union of keys from whichever maps exist, covering every entity id; getFieldNames
     * does the filtering.
     */
    protected Set<String> getAllFieldIdentifiers(String entityDescriptorId) {
        final Set<String> allFieldIdentifiers = new HashSet<String>();

        if (fieldCaptionUnivs != null) {
            allFieldIdentifiers.addAll(fieldCaptionUnivs.keySet());
        }
        if (contentLinkSettings != null) {
            allFieldIdentifiers.addAll(contentLinkSettings.keySet());
        }
        if (documentSettings != null) {
            allFieldIdentifiers.addAll(documentSettings.keySet());
        }

        return allFieldIdentifiers;
    }

    public Map<String, Boolean> getContentLinkSettings() {
        return contentLinkSettings;
    }

    public void setContentLinkSettings(Map<String, Boolean> contentLinkSettings) {
        this.contentLinkSettings = contentLinkSettings;
    }

    public void putContentLinkSetting(String entityDescriptorId, String fieldName, Boolean value) {
        if (contentLinkSettings == null) {
            contentLinkSettings = Maps.newHashMap();
        }
        contentLinkSettings.put(createFieldIdentifier(entityDescriptorId, fieldName), value);
    }

    public Map<String, DocumentSettings> getDocumentSettings() {
        return documentSettings;
    }

    public void setDocumentSettings(Map<String, DocumentSettings> documentSettings) {
        this.documentSettings = documentSettings;
    }

    /**
     * Uses the same key rule as putDocumentSettings and returns null when the map was never
     * created.
     */
    public DocumentSettings getDocumentSettings(String entityDescriptorId, String fieldName) {
        return documentSettings == null ? null : documentSettings.get(createFieldIdentifier(entityDescriptorId, fieldName));
    }

    public void putDocumentSettings(String entityDescriptorId, String fieldName, DocumentSettings value) {
        if (documentSettings == null) {
            documentSettings = Maps.newHashMap();
        }
        documentSettings.put(createFieldIdentifier(entityDescriptorId, fieldName), value);
    }

    public void removeDocumentSettings(String entityDescriptorId, String fieldName) {
        if (documentSettings != null) {
            documentSettings.remove(createFieldIdentifier(entityDescriptorId, fieldName));
        }
    }

    /**
     * A null id returns the field name unchanged, so settings without an entity share keys with
     * plain field names. The not-null check on fieldName applies only when an id is given.
     */
    protected String createFieldIdentifier(String entityDescriptorId, String fieldName) {
        if (entityDescriptorId == null) {
            return fieldName;
        } else {
            Assert.notNull(fieldName, "fieldName must be not null!");
            return entityDescriptorId + '#' + fieldName;
        }
    }

    protected Pair<String, String> splitFieldIdentifier(String fieldIdentifier) {
        if (fieldIdentifier == null) {
            return null;
        }
        final String entityDescriptorId;
        final String fieldName;
        // Splitting at the last '#' keeps any earlier '#' in the id part: "a#b#amount" gives id
        // "a#b" and field "amount". A null identifier returns null rather than a pair.
        int idx = fieldIdentifier.lastIndexOf('#');
        if (idx == -1) {
            entityDescriptorId = null;
            fieldName = fieldIdentifier;
        } else {
            entityDescriptorId = fieldIdentifier.substring(0, idx);
            fieldName = fieldIdentifier.substring(idx + 1);
        }

        return new Pair<String, String>(entityDescriptorId, fieldName);
    }

}
