/*
 * Records the UI changes a rule makes to one or more page components, reading the incoming
 * component descriptions from inInfo and writing changes to copies kept in outInfo. Both maps nest
 * the same way: page component id, then an inner name, then components matched by getName(). Every
 * setter calls getOutUIRuleInfo, which copies the matching inInfo component into outInfo the first
 * time and returns that same copy on later calls, so several setters accumulate on one object.
 * Getters read only inInfo, so they report the incoming state, not changes made through this
 * object. Most operations also have a form without a page component id that applies to each page
 * component, while the getter forms of that kind consult only the first key.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.AssociationListComponentSettings;
import hu.pridatra.webdp.model.component.EditComponentRuleInfo;
import hu.pridatra.webdp.model.component.ModifiableUIComponent;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UIRuleOutInfo implements Serializable {

    private BusinessEntityHolder<?> entity;
    private EntityInfo entityInfo;
    private EventEntity eventEntity;
    /**
     * Incoming components keyed by page component id and then by an inner name such as "buttons".
     * Every getter searches it, and it is the source that getOutUIRuleInfo copies from.
     */
    private Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo;
    /**
     * Starts empty and is filled lazily by getOutUIRuleInfo, so it holds only components a setter
     * has touched, each under its own ruleInfoName().
     */
    private Map<String, Map<String, Collection<ModifiableUIComponent>>> outInfo = Maps.newHashMap();
    private String comment;

    /**
     * Only inInfo is supplied here; outInfo starts as an empty map and the entity, event and
     * comment fields stay null until their setters run.
     */
    public UIRuleOutInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo) {
        this.inInfo = inInfo;

    }

    public BusinessEntityHolder<?> getEntity() {
        return entity;
    }

    public void setEntity(BusinessEntityHolder<?> entity) {
        this.entity = entity;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    public EventEntity getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(EventEntity eventEntity) {
        this.eventEntity = eventEntity;
    }

    public Map<String, Map<String, Collection<ModifiableUIComponent>>> getInInfo() {
        return inInfo;
    }

    /**
     * Replacing inInfo does not clear outInfo, so copies taken from the previous map stay in place
     * and are still returned for matching names, because getOutUIRuleInfo searches outInfo before
     * it creates anything.
     */
    public void setInInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo) {
        this.inInfo = inInfo;
    }

    /**
     * Returns the field itself, so callers see changes made by later setter calls.
     */
    public Map<String, Map<String, Collection<ModifiableUIComponent>>> getOutInfo() {
        return outInfo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * After this, the next setter for a component starts again from a fresh copy of its inInfo
     * entry, and changes made before the clear are dropped.
     */
    public void clearOutInfo() {
        outInfo.clear();
    }

    // Enabled and visible state of fields

    public Boolean isEnabled(String uiComponentId) {
        // The loop returns on its first pass, so only the first key yielded by
        // getPageComponentNames is consulted; with no page components the field counts as enabled.
        for (String pageComponentId : getPageComponentNames()) {
            return isEnabled(pageComponentId, uiComponentId);
        }

        return true;
    }

    public Boolean isEnabled(String pageComponentId, String uiComponentId) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // A component that is missing, or is not a UIRuleInfo, counts as enabled.
        return (inUIRuleInfo instanceof UIRuleInfo) ? ((UIRuleInfo) inUIRuleInfo).isEnabled() : true;
    }

    public void setEnabled(String uiComponentId, Boolean enabled) {

        // Runs for every page component; a page that lacks the component gets nothing, because
        // getOutUIRuleInfo finds no source and returns null.
        for (String pageComponentId : getPageComponentNames()) {
            setEnabled(pageComponentId, uiComponentId, enabled);
        }

    }

    public void setEnabled(String pageComponentId, String uiComponentId, Boolean enabled) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        // The lookup copies the inInfo entry into outInfo whatever its type, so a component that
        // fails the type check below still leaves an unmodified copy in outInfo.
        // Boolean.TRUE.equals then maps a null argument to false.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        if (outUIRuleInfo instanceof UIRuleInfo) {

            ((UIRuleInfo) outUIRuleInfo).setEnabled(Boolean.TRUE.equals(enabled));

        }

    }

    public Boolean isVisible(String uiComponentId) {

        // Like isEnabled, this reads only the first page component, and an empty inInfo means
        // visible.
        for (String pageComponentId : getPageComponentNames()) {
            return isVisible(pageComponentId, uiComponentId);
        }

        return true;
    }

    public Boolean isVisible(String pageComponentId, String uiComponentId) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        return (inUIRuleInfo instanceof UIRuleInfo) ? ((UIRuleInfo) inUIRuleInfo).isVisible() : true;
    }

    public void setVisible(String uiComponentId, Boolean visible) {

        for (String pageComponentId : getPageComponentNames()) {
            setVisible(pageComponentId, uiComponentId, visible);
        }

    }

    public void setVisible(String pageComponentId, String uiComponentId, Boolean visible) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        // Same path as setEnabled: the copy is created if needed, and a null visible hides the
        // component.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        if (outUIRuleInfo instanceof UIRuleInfo) {

            ((UIRuleInfo) outUIRuleInfo).setVisible(Boolean.TRUE.equals(visible));

        }

    }

    public void setVisibleButtons(String[] visibleButtons){
        for(String pageComponentId : getPageComponentNames()){
            setVisibleButtonsByComponent(pageComponentId, visibleButtons);
        }
    }

    /**
     * Applies a whitelist to the components stored under "buttons" for one page: every listed
     * button is shown, and every unlisted one is hidden.
     */
    public void setVisibleButtonsByComponent(String pageComponentId, String[] visibleButtons){
        // A null or empty array leaves this list empty, which hides every button except the save
        // and cancel buttons.
        List<String> visibleButtonList = Lists.newArrayList();
        if(visibleButtons != null && visibleButtons.length != 0)
            Collections.addAll(visibleButtonList, visibleButtons);

        if(pageComponentId != null && inInfo.get(pageComponentId) != null){
            // Only the inInfo collection under the inner key "buttons" is scanned. Each entry is
            // then fetched or copied into outInfo by its name, so its change lands on the out
            // copy.
            Collection<ModifiableUIComponent> buttonsInInfo = inInfo.get(pageComponentId).get("buttons");
            if(buttonsInInfo != null){
                for(ModifiableUIComponent info : buttonsInInfo){
                    ModifiableUIComponent buttonOutInfo = getOutUIRuleInfo(inInfo, pageComponentId, info.getName());
                    if(buttonOutInfo instanceof UIRuleButtonInfo){
                        boolean saveButton = "page.saveButton".equals(buttonOutInfo.getName()),
                                cancelButton = "page.cancelButton".equals(buttonOutInfo.getName());
                        // The save and cancel buttons always stay visible. For example, buttons
                        // page.saveButton, approve and reject with visibleButtons {"approve"}
                        // leave the save button and approve visible and hide reject.
                        boolean visible = saveButton || cancelButton || visibleButtonList.contains(buttonOutInfo.getName());
                        ((UIRuleButtonInfo) buttonOutInfo).setVisible(visible);
                    }
                }
            }
        }
    }

    // Required or not

    public Boolean isRequired(String uiComponentId) {

        for (String pageComponentId : getPageComponentNames()) {
            // Reads only the first page component; with no page components the field counts as
            // required.
            return isRequired(pageComponentId, uiComponentId);
        }

        return true;
    }

    public Boolean isRequired(String pageComponentId, String uiComponentId) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // This needs a UIRuleFieldInfo, not just a UIRuleInfo. Any other type, and a missing
        // component, reports true.
        return (inUIRuleInfo instanceof UIRuleFieldInfo) ? ((UIRuleFieldInfo) inUIRuleInfo).isRequired() : true;
    }

    public void setRequired(String uiComponentId, Boolean required) {

        for (String pageComponentId : getPageComponentNames()) {
            setRequired(pageComponentId, uiComponentId, required);
        }

    }

    public void setRequired(String pageComponentId, String uiComponentId, Boolean required) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        // Only UIRuleFieldInfo copies take the flag, and a null required is stored as false.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        if (outUIRuleInfo instanceof UIRuleFieldInfo) {

            ((UIRuleFieldInfo) outUIRuleInfo).setRequired(Boolean.TRUE.equals(required));

        }
    }

    public Integer getDigits(String uiComponentId) {

        for (String pageComponentId : getPageComponentNames()) {
            // Reads only the first page component, and returns null when there are none.
            return getDigits(pageComponentId, uiComponentId);
        }

        return null;
    }

    public Integer getDigits(String pageComponentId, String uiComponentId) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // The scale comes only from UIRuleNumberFieldInfo entries; other types and missing
        // components give null rather than a number.
        return (inUIRuleInfo instanceof UIRuleNumberFieldInfo) ? ((UIRuleNumberFieldInfo) inUIRuleInfo).getScale() : null;
    }

    public void setDigits(String uiComponentId, int scale) {

        for (String pageComponentId : getPageComponentNames()) {
            setDigits(pageComponentId, uiComponentId, scale);
        }

    }

    public void setDigits(String pageComponentId, String uiComponentId, int scale) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Negative scales are clamped before storing: setDigits(id, -2) stores 0, while 3 stays 3.
        if (outUIRuleInfo instanceof UIRuleNumberFieldInfo) {

            ((UIRuleNumberFieldInfo) outUIRuleInfo).setScale(scale < 0 ? 0 : scale);

        }
    }

    /**
     * The first argument is used as the page component id, and the component looked up there is
     * always the one named "editor_settings". There is no per-page loop and no empty-inInfo guard;
     * a name that matches nothing makes getOutUIRuleInfo return null, and nothing changes.
     */
    public void setEditComponentEditable(String componentName, boolean editable){

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, componentName, "editor_settings");

        if(outUIRuleInfo instanceof EditComponentRuleInfo){

            ((EditComponentRuleInfo) outUIRuleInfo).setInlineEditable(editable);

        }
    }

    public void setMinDate(String uiComponentId, Date minDate) {
        // Sets the lower bound on the named component in every page component that has it.
        for (String pageComponentId : getPageComponentNames()) {
            setMinDateByComponent(pageComponentId, uiComponentId, minDate);
        }
    }

    public void setMinDateByComponent(String pageComponentId, String uiComponentId, Date minDate) {
        if(CollectionUtils.isEmpty(inInfo)){
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Only UIRuleDateFieldInfo copies take the bound; for other types the lookup has still
        // placed a copy in outInfo.
        if(outUIRuleInfo instanceof UIRuleDateFieldInfo){
            ((UIRuleDateFieldInfo) outUIRuleInfo).setMinDate(minDate);
        }
    }

    public void setMaxDate(String uiComponentId, Date maxDate){
        // Mirrors setMinDate for the upper bound, page by page.
        for(String pageComponentId : getPageComponentNames()){
            setMaxDateByComponent(pageComponentId, uiComponentId, maxDate);
        }
    }

    public void setMaxDateByComponent(String pageComponentId, String uiComponentId, Date maxDate){
        if(CollectionUtils.isEmpty(inInfo)){
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        if(outUIRuleInfo instanceof UIRuleDateFieldInfo){
            ((UIRuleDateFieldInfo) outUIRuleInfo).setMaxDate(maxDate);
        }
    }

    // Containers


    public Boolean isTabEnabled(String containerName, String tabName) {

        // Only the first page component is consulted; with none, the tab counts as enabled.
        for (String pageComponentId : getPageComponentNames()) {
            return isTabEnabled(pageComponentId, containerName, tabName);
        }

        return true;
    }

    public Boolean isTabEnabled(String pageComponentId, String containerName, String tabName) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, containerName);

        // The container must be a UIRuleTabSheetInfo with tabs. The first tab whose name equals
        // tabName decides the result, and every other case, including an unknown tab, reports
        // enabled.
        if ((inUIRuleInfo instanceof UIRuleTabSheetInfo) && CollectionUtils.isNotEmpty(((UIRuleTabSheetInfo) inUIRuleInfo).getTabs())) {
            for (UIRuleContainerInfo tabInfo : ((UIRuleTabSheetInfo) inUIRuleInfo).getTabs()) {
                if (tabInfo.getName().equals(tabName)) {
                    return tabInfo.isEnabled();
                }
            }
        }

        return true;
    }

    public void setTabEnabled(String containerName, String tabName, Boolean enabled) {

        for (String pageComponentId : getPageComponentNames()) {
            setTabEnabled(pageComponentId, containerName, tabName, enabled);
        }

    }

    public void setTabEnabled(String pageComponentId, String containerName, String tabName, Boolean enabled) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        // The whole tab sheet is copied into outOInfo-side storage under containerName, and the
        // tabs are then changed through that copy's getTabs().
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, containerName);

        if (outUIRuleInfo instanceof UIRuleTabSheetInfo) {

            UIRuleTabSheetInfo tabSheetInfo = (UIRuleTabSheetInfo) outUIRuleInfo;

            if (CollectionUtils.isNotEmpty(tabSheetInfo.getTabs())) {

                // There is no break, so every tab with this name is updated, whereas isTabEnabled
                // reads only the first match.
                for (UIRuleContainerInfo tabInfo : tabSheetInfo.getTabs()) {
                    if (tabInfo.getName().equals(tabName)) {
                        tabInfo.setEnabled(Boolean.TRUE.equals(enabled));
                    }
                }
            }
        }

    }

    public Boolean isTabVisible(String containerName, String tabName) {

        for (String pageComponentId : getPageComponentNames()) {
            // Only the first page component is consulted; with none, the tab counts as visible.
            return isTabVisible(pageComponentId, containerName, tabName);
        }

        return true;
    }

    public Boolean isTabVisible(String pageComponentId, String containerName, String tabName) {

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, containerName);

        // Same search as isTabEnabled: the first tab named tabName decides, and any miss means
        // visible.
        if ((inUIRuleInfo instanceof UIRuleTabSheetInfo) && CollectionUtils.isNotEmpty(((UIRuleTabSheetInfo) inUIRuleInfo).getTabs())) {
            for (UIRuleContainerInfo tabInfo : ((UIRuleTabSheetInfo) inUIRuleInfo).getTabs()) {
                if (tabInfo.getName().equals(tabName)) {
                    return tabInfo.isVisible();
                }
            }
        }

        return true;
    }

    public void setTabVisible(String containerName, String tabName, Boolean visible) {

        for (String pageComponentId : getPageComponentNames()) {
            setTabVisible(pageComponentId, containerName, tabName, visible);
        }

    }

    public void setTabVisible(String pageComponentId, String containerName, String tabName, Boolean visible) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, containerName);

        if (outUIRuleInfo instanceof UIRuleTabSheetInfo) {

            UIRuleTabSheetInfo tabSheetInfo = (UIRuleTabSheetInfo) outUIRuleInfo;

            if (CollectionUtils.isNotEmpty(tabSheetInfo.getTabs())) {

                // Every tab with a matching name is updated, and a null visible is stored as
                // false.
                for (UIRuleContainerInfo tabInfo : tabSheetInfo.getTabs()) {
                    if (tabInfo.getName().equals(tabName)) {
                        tabInfo.setVisible(Boolean.TRUE.equals(visible));
                    }
                }
            }
        }

    }

    // Style names

    public void addStyleName(String name, String styleName) {
        // Queues the style on the named container or field in every page component that has it.
        for (String pageComponentId : getPageComponentNames()) {
            addStyleName(pageComponentId, name, styleName);
        }
    }

    public void addStyleName(String pageComponentId, String name, String styleName) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, name);

        // Container infos are checked before field infos. The style name is added to the copy's
        // styleNamesToAdd, and any other component type is left with an unchanged copy.
        if (outUIRuleInfo instanceof UIRuleContainerInfo) {

            UIRuleContainerInfo containerInfo = (UIRuleContainerInfo) outUIRuleInfo;
            containerInfo.getStyleNamesToAdd().add(styleName);

        } else if (outUIRuleInfo instanceof UIRuleFieldInfo) {

            UIRuleFieldInfo fieldInfo = (UIRuleFieldInfo) outUIRuleInfo;
            fieldInfo.getStyleNamesToAdd().add(styleName);

        }
    }

    public void removeStyleName(String name, String styleName) {
        for (String pageComponentId : getPageComponentNames()) {
            removeStyleName(pageComponentId, name, styleName);
        }
    }

    public void removeStyleName(String pageComponentId, String name, String styleName) {

        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, name);

        // Removal is recorded in styleNamesToRemove rather than by taking the name out of
        // styleNamesToAdd, so both collections can hold the same style name.
        if (outUIRuleInfo instanceof UIRuleContainerInfo) {

            UIRuleContainerInfo containerInfo = (UIRuleContainerInfo) outUIRuleInfo;
            containerInfo.getStyleNamesToRemove().add(styleName);

        } else if (outUIRuleInfo instanceof UIRuleFieldInfo) {

            UIRuleFieldInfo fieldInfo = (UIRuleFieldInfo) outUIRuleInfo;
            fieldInfo.getStyleNamesToRemove().add(styleName);

        }

    }

    // Code elements

    public void setCodeElements(String uiComponentId, String[] itemNames) {
        // Restricts the selectable code elements of the named component in every page component.
        for (String pageComponentID : getPageComponentNames()) {
            setCodeElements(pageComponentID, uiComponentId, itemNames);
        }
    }

    public void setCodeElements(String pageComponentId, String uiComponentId, String[] itemNames) {
        // Null or empty itemNames return before any lookup, so outInfo gains no copy and the
        // reference names are left as they were.
        if (CollectionUtils.isEmpty(inInfo) || itemNames == null || itemNames.length == 0) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Both flags are raised, and a new list built from itemNames is handed to
        // setCodeElementReferenceNames.
        if (outUIRuleInfo instanceof UIRuleCodeElementSelectFieldInfo) {
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setChangeCodeElements(true);
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setFilterCodeElementsByName(true);

            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setCodeElementReferenceNames(Lists.newArrayList(itemNames));
        }

    }

    public void removeCodeElements(String uiComponentId, String[] itemNames) {

        for (String pageComponentID : getPageComponentNames()) {
            removeCodeElements(pageComponentID, uiComponentId, itemNames);
        }

    }

    public void removeCodeElements(String pageComponentId, String uiComponentId, String[] itemNames) {

        // Same early return as setCodeElements: null or empty itemNames change nothing.
        if (CollectionUtils.isEmpty(inInfo) || itemNames == null || itemNames.length == 0) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Unlike setCodeElements, the names are appended to the existing getRemovedCodeElements
        // collection, so removals from several calls build up on the same copy.
        if (outUIRuleInfo instanceof UIRuleCodeElementSelectFieldInfo) {
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setChangeCodeElements(true);
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setFilterCodeElementsByName(true);

            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).getRemovedCodeElements().addAll(Lists.newArrayList(itemNames));
        }
    }

    public void codeElementTags(String uiComponentId, String[] tags) {

        for (String pageComponentID : getPageComponentNames()) {
            codeElementTags(pageComponentID, uiComponentId, tags);
        }

    }

    public void codeElementTags(String pageComponentId, String uiComponentId, String[] tags) {

        // Null or empty tags return early without creating a copy.
        if (CollectionUtils.isEmpty(inInfo) || tags == null || tags.length == 0) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Tags raise only the change flag, not the filter-by-name flag that the two name-based
        // methods also set.
        if (outUIRuleInfo instanceof UIRuleCodeElementSelectFieldInfo) {
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setChangeCodeElements(true);
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setTags(Lists.newArrayList(tags));
        }

    }

    public void clearCodeElementFilters(String uiComponentId) {
        for (String pageComponentId : getPageComponentNames()) {
            clearCodeElementFilters(pageComponentId, uiComponentId);
        }
    }

    public void clearCodeElementFilters(String pageComponentId, String uiComponentId) {

        // There is no argument to check here, so only an empty inInfo stops the lookup.
        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        if (outUIRuleInfo instanceof UIRuleCodeElementSelectFieldInfo) {
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).setChangeCodeElements(true);
            ((UIRuleCodeElementSelectFieldInfo) outUIRuleInfo).clearAllFilters();
        }
    }

    public void setAllFieldsEnabled(String containerName, Boolean enabled) {

        for (String pageComponentId : getPageComponentNames()) {

            setAllFieldsEnabled(pageComponentId, containerName, enabled);
        }

    }

    /**
     * Scans the incoming page map, not outInfo, for UIRuleFieldInfo entries whose
     * getParentContainerNames includes containerName, and delegates each one to setEnabled. Fields
     * not listed under that container are left alone, and an empty containerName returns early.
     */
    public void setAllFieldsEnabled(String pageComponentId, String containerName, Boolean enabled) {

        if (CollectionUtils.isEmpty(inInfo) || StringUtils.isEmpty(containerName)) {
            return;
        }

        Map<String, Collection<ModifiableUIComponent>> uiComponentsByPageComponent = inInfo.get(pageComponentId);

        if (uiComponentsByPageComponent != null) {
            Collection<Collection<ModifiableUIComponent>> uiComponentsByRuleInfoName = uiComponentsByPageComponent.values();

            if (CollectionUtils.isNotEmpty(uiComponentsByRuleInfoName)) {

                for (Collection<ModifiableUIComponent> modifiableUIComponents : uiComponentsByRuleInfoName) {
                    if (CollectionUtils.isNotEmpty(modifiableUIComponents)) {
                        for (ModifiableUIComponent modifiableUIComponent : modifiableUIComponents) {

                            // The membership test uses only the field's own parent container list.
                            // A container nested inside containerName counts only if the field
                            // names the outer container itself.
                            if ((modifiableUIComponent instanceof UIRuleFieldInfo) && CollectionUtils.isNotEmpty(((UIRuleFieldInfo) modifiableUIComponent).getParentContainerNames())) {

                                for (String parentContainerName : ((UIRuleFieldInfo) modifiableUIComponent).getParentContainerNames()) {

                                    if (containerName.equals(parentContainerName)) {
                                        setEnabled(pageComponentId, modifiableUIComponent.getName(), enabled);
                                        // The break stops after the first matching parent name, so
                                        // a field that lists the container twice gets a single
                                        // setEnabled call.
                                        break;
                                    }
                                }

                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * With a single String argument, Java picks the String overload below instead; both forms end
     * in registerChangeListenerByComponent for every page component.
     */
    public void registerChangeListener(Object... componentNames) {

        for (String pageComponentId : getPageComponentNames()) {
            registerChangeListenerByComponent(pageComponentId, componentNames);
        }

    }

    public void registerChangeListener(String componentName) {
        for (String pageComponentID : getPageComponentNames()) {
            registerChangeListenerByComponent(pageComponentID, componentName);
        }
    }

    public void registerChangeListenerByComponent(String pageComponentID, String componentName) {
        // The String array binds directly to the Object... parameter as that array, so no extra
        // wrapping happens.
        registerChangeListenerByComponent(pageComponentID, new String[]{componentName});
    }

    public void registerChangeListenerByComponent(String pageComponentId, Object... componentNames) {
        // For a varargs call, componentNames is already an Object array, so convertToObjectArray
        // returns it as is.
        Object[] objects = convertToObjectArray(componentNames);

        ModifiableUIComponent outUIRuleInfo;

        // Elements that are not Strings are skipped, and only UIRuleFieldInfo copies get the
        // listener flag.
        for (Object name : objects) {
            if (name instanceof String) {
                outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, (String) name);
                if (outUIRuleInfo instanceof UIRuleFieldInfo) {
                    ((UIRuleFieldInfo) outUIRuleInfo).setRegisterChangeListener(true);
                }
            }
        }

    }

    public void centerEditorOnChange(String componentName, boolean centerEditor){
        for(String pageComponentId : getPageComponentNames()){
            centerEditorOnChangeByComponent(pageComponentId, componentName, centerEditor);
        }
    }

    public void centerEditorOnChangeByComponent(String pageComponentId, String componentName, boolean centerEditor){
        // There is no empty-inInfo guard here; a component found in neither map yields null from
        // the lookup, and nothing changes.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, componentName);
        if (outUIRuleInfo instanceof UIRuleFieldInfo) {
            ((UIRuleFieldInfo) outUIRuleInfo).setCenterEditorOnChange(centerEditor);
        }
    }

    public Collection<String> getPageComponentNames() {
        // When inInfo has entries, this returns its live keySet view, so removing from the result
        // would remove pages from inInfo. Otherwise it returns a new empty set.
        return CollectionUtils.isNotEmpty(inInfo) ? inInfo.keySet() : Sets.<String>newHashSet();
    }

    public ModifiableUIComponent getOutUIRuleInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo, String pageComponentId, String uiComponentId) {
        // Default lookup for setters, with creation turned on.
        return getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId, true);
    }

    /**
     * The inInfo entry is looked up first because it both proves the component exists and is the
     * source of any copy. With create false, or without an inInfo entry, only copies already in
     * outInfo can be returned.
     */
    public ModifiableUIComponent getOutUIRuleInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo, String pageComponentId, String uiComponentId, boolean create) {
        Assert.hasText(pageComponentId);
        Assert.hasText(uiComponentId);

        ModifiableUIComponent inUIRuleInfo = getInUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        Map<String, Collection<ModifiableUIComponent>> outComponentsByPageComponent = outInfo.get(pageComponentId);
        // On the first touch of a page, an empty map is added for it only when a copy can actually
        // be made, so lookups that find nothing leave outInfo unchanged.
        if (outComponentsByPageComponent == null && create && inUIRuleInfo != null) {
            outComponentsByPageComponent = Maps.newHashMap();
            outInfo.put(pageComponentId, outComponentsByPageComponent);
        } else if (outComponentsByPageComponent == null) {
            return null;
        }

        Collection<Collection<ModifiableUIComponent>> outComponentsByRuleName = outComponentsByPageComponent.values();

        // A page map with no entries gets the copy under the component's ruleInfoName, and
        // values() is read again so the search below covers that new list.
        if (CollectionUtils.isEmpty(outComponentsByRuleName) && create && inUIRuleInfo != null) {
            outComponentsByPageComponent.put(inUIRuleInfo.ruleInfoName(), Lists.newArrayList(inUIRuleInfo.copy()));
            outComponentsByRuleName = outComponentsByPageComponent.values();
        } else if (CollectionUtils.isEmpty(outComponentsByRuleName)) {
            return null;
        }

        // Existing copies take priority over inInfo, so repeated setters on one name mutate the
        // same object. Example: setEnabled("p1", "email", false) creates the email copy, and a
        // later setVisible("p1", "email", true) finds and changes that same copy.
        for (Collection<ModifiableUIComponent> outModifiableUIComponents : outComponentsByRuleName) {
            for (ModifiableUIComponent modifiableUIComponent : outModifiableUIComponents) {
                if (modifiableUIComponent.getName().equals(uiComponentId)) {
                    return modifiableUIComponent;
                }
            }
        }
        // If the component has not been copied yet, a fresh copy is appended to the list for its
        // ruleInfoName, and that list is created if this page has none under that key. Example:
        // after "email" exists in "p1", a first change to "phone" adds a second copy there.
        if (create && inUIRuleInfo != null) {

            Collection<ModifiableUIComponent> modifiableUIComponents = outComponentsByPageComponent.get(inUIRuleInfo.ruleInfoName());

            if (modifiableUIComponents == null) {
                modifiableUIComponents = Lists.newArrayList();
                outComponentsByPageComponent.put(inUIRuleInfo.ruleInfoName(), modifiableUIComponents);
            }

            ModifiableUIComponent outUIRuleInfo = inUIRuleInfo.copy();
            modifiableUIComponents.add(outUIRuleInfo);

            return outUIRuleInfo;

        }

        return null;
    }

    /**
     * Linear search over every inner collection of the page that ignores the inner keys. If two
     * entries share a name, the one reached first in the map's iteration order is returned; an
     * empty inInfo or an unknown page gives null.
     */
    public ModifiableUIComponent getInUIRuleInfo(Map<String, Map<String, Collection<ModifiableUIComponent>>> inInfo, String pageComponentId, String uiComponentId) {
        Assert.hasText(pageComponentId);
        Assert.hasText(uiComponentId);

        if (CollectionUtils.isEmpty(inInfo)) {
            return null;
        }

        Map<String, Collection<ModifiableUIComponent>> uiComponentsByPageComponent = inInfo.get(pageComponentId);

        if (uiComponentsByPageComponent != null) {
            Collection<Collection<ModifiableUIComponent>> uiComponentsByRuleInfoName = uiComponentsByPageComponent.values();

            if (CollectionUtils.isNotEmpty(uiComponentsByRuleInfoName)) {

                for (Collection<ModifiableUIComponent> modifiableUIComponents : uiComponentsByRuleInfoName) {
                    if (CollectionUtils.isNotEmpty(modifiableUIComponents)) {
                        for (ModifiableUIComponent modifiableUIComponent : modifiableUIComponents) {
                            if (modifiableUIComponent.getName().equals(uiComponentId)) {
                                return modifiableUIComponent;
                            }
                        }
                    }
                }
            }
        }

        return null;

    }

    /**
     * An array is cast as it is, a collection is turned into an array, and any other object is
     * wrapped in a one-element array; null gives null.
     */
    private Object[] convertToObjectArray(Object o) {
        Object[] result = null;

        if (o != null) {
            if (o.getClass().isArray()) {
                result = (Object[]) o;
            } else if (o instanceof Collection<?>) {
                result = ((Collection<?>) o).toArray();
            } else {
                result = new Object[]{o};
            }
        }

        return result;
    }

    public void setSelectorPage(String uiComponentId, String pageId) {
        Assert.hasText(uiComponentId);
        // A name that is itself a page component key targets that page's "pageComponentSettings"
        // entry; any other name is applied on every page. Example: with pages {"orders"},
        // setSelectorPage("orders", "p9") changes orders/pageComponentSettings, while
        // setSelectorPage("customer", "p9") changes customer in orders.
        if (getPageComponentNames().contains(uiComponentId)) {
            setSelectorPage(uiComponentId, "pageComponentSettings", pageId);
        } else {
            for (String pageComponentId : getPageComponentNames()) {
                setSelectorPage(pageComponentId, uiComponentId, pageId);
            }
        }
    }

    public void setSelectorPage(String pageComponentId, String uiComponentId, String pageId) {
        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // Both jumper fields and association list settings accept a selector page id; other types
        // end up with an unchanged copy only.
        if (outUIRuleInfo instanceof UIRuleJumperFieldInfo) {
            ((UIRuleJumperFieldInfo) outUIRuleInfo).setSelectorPageId(pageId);
        } else if (outUIRuleInfo instanceof AssociationListComponentSettings) {
            ((AssociationListComponentSettings) outUIRuleInfo).setSelectorPageId(pageId);
        }

    }

    public void setAdditionalSelectorFilter(String uiComponentId, String filter) {
        Assert.hasText(uiComponentId);
        // Uses the same page-or-component dispatch as setSelectorPage, with
        // "pageComponentSettings" as the target when uiComponentId names a page.
        if (getPageComponentNames().contains(uiComponentId)) {
            setAdditionalSelectorFilter(uiComponentId, "pageComponentSettings", filter);
        } else {
            for (String pageComponentId : getPageComponentNames()) {
                setAdditionalSelectorFilter(pageComponentId, uiComponentId, filter);
            }
        }
    }

    public void setAdditionalSelectorFilter(String pageComponentId, String uiComponentId, String filter) {
        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentId, uiComponentId);

        // The filter is stored as given on either supported type; no other type is changed.
        if (outUIRuleInfo instanceof UIRuleJumperFieldInfo) {
            ((UIRuleJumperFieldInfo) outUIRuleInfo).setAdditionalSelectorFilter(filter);
        } else if (outUIRuleInfo instanceof AssociationListComponentSettings) {
            ((AssociationListComponentSettings) outUIRuleInfo).setAdditionalSelectorFilter(filter);
        }
    }

    public String getUIRuleChangedField() {
        // This getter uses the creating lookup, so when inInfo has this entry under "wdp_page",
        // reading it also places a copy in outInfo.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, "wdp_page", "uiRuleChangedFieldName");

        // The text is returned only for a UIRuleSimpleTextInfo; a missing entry or another type
        // gives null.
        if (outUIRuleInfo instanceof UIRuleSimpleTextInfo) {
            return ((UIRuleSimpleTextInfo) outUIRuleInfo).getTextInfo();
        }

        return null;
    }

    public void setColor(String fieldName, WebdpThemeColor color) {
        for (String pageComponentId : getPageComponentNames()) {
            setColor(pageComponentId, fieldName, color);
        }
    }

    public void setColor(String pageComponentName, String fieldName, WebdpThemeColor color) {
        if (CollectionUtils.isEmpty(inInfo)) {
            return;
        }

        // A component of another type is still copied into outInfo by this lookup; only
        // UIRuleFieldInfo copies receive the colour.
        ModifiableUIComponent outUIRuleInfo = getOutUIRuleInfo(inInfo, pageComponentName, fieldName);

        if (outUIRuleInfo instanceof UIRuleFieldInfo) {
            ((UIRuleFieldInfo) outUIRuleInfo).setColor(color);
        }
    }
}
