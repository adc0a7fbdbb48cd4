/*
 * Adds an optional content-link flag to the component field settings. getContentLinkEnabled turns
 * an unset flag into a stored true, so after that call getContentLinkEnabledWithNullValue no
 * longer returns null.
 */
package hu.pridatra.webdp.model.businessentity.field;

public class EditComponentSettingsItem extends ComponentSettingsItem {
  
  private Boolean contentLinkEnabled;

  public EditComponentSettingsItem(String entityDescriptorId, String fieldName) {
    super(entityDescriptorId, fieldName);
  }

  // Ha nincs beállítva, alapértelmezetten igaz
  public Boolean getContentLinkEnabled() {
    if(contentLinkEnabled == null) {
      contentLinkEnabled = true;
    }
    return contentLinkEnabled;
  }

  public Boolean getContentLinkEnabledWithNullValue() {
    return contentLinkEnabled;
  }

  public void setContentLinkEnabled(Boolean contentLinkEnabled) {
    this.contentLinkEnabled = contentLinkEnabled;
  }
}
