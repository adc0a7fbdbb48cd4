/*
 * Persisted single finding of a configuration check. It records its severity, the kind of
 * validation that raised it, a message key and a link, plus the entity type, instance and field it
 * concerns. Each item belongs to one ConfigCheckEntity through the foreign key held here, and that
 * entity's result list is mapped by this field.
 */
package hu.pridatra.webdp.model.configCheck;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@WebdpModule(value = "wdp", defaultLabel = "Konfiguráció ellenőrzés eredmény")
@Entity
@Table(name = "wdp_config_check_result")
@StaticViewConfigurations(view = "staticEdit", edit = "staticEdit", selector = "staticList", list = "staticList")
public class ConfigCheckResultItemEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Owning side of the check-to-results relation. This field decides the stored foreign key, and
     * deleting the check also deletes the items linked here.
     */
    @ManyToOne
    @JoinColumn(name = "fk_config_check_entity_id")
    private ConfigCheckEntity configCheckEntity;

    /**
     * Stored as the constant name, ERROR or WARNING, as validationType below is too. Renaming a
     * constant in either enum leaves existing rows without a matching value.
     */
    @EntityFieldType(defaultLabel = "Súlyosság", fieldType = "CodeBaseField")
    @Enumerated(EnumType.STRING)
    private ConfigCheckResultSeverity severity;

    @EntityFieldType(defaultLabel = "Típus", fieldType = "CodeBaseField")
    @Enumerated(EnumType.STRING)
    private ConfigCheckResultValidationType validationType;

    /**
     * Label key of the message, not the final text.
     */
    @EntityFieldType(defaultLabel = "Hibaüzenet", fieldType = "UnivField")
    private String messageUniv;

    /**
     * The column length is 500, so longer links do not fit the column.
     */
    @Column(length = 500)
    @EntityFieldType(defaultLabel = "Link", fieldType = "StringField")
    private String link;

    /**
     * Descriptor of the validated entity type. validatedEntityId and validatedField narrow the
     * finding to one instance and field, but they are plain strings with no relation behind them.
     */
    @ManyToOne
    @JoinColumn(name = "fk_business_entity_id")
    @EntityFieldType(defaultLabel = "Entitás típusa", fieldType = "RelationField")
    private BusinessEntityDescriptor validatedEntityDescriptor;

    @EntityFieldType(defaultLabel = "Mező", fieldType = "StringField")
    private String validatedField;

    @EntityFieldType(defaultLabel = "Entitás példány azonosító", fieldType = "StringField")
    private String validatedEntityId;

    @EntityFieldType(defaultLabel = "Entitás neve", fieldType = "UnivField")
    private String validatedEntityDisplayNameUniv;

    public ConfigCheckEntity getConfigCheckEntity() {
        return configCheckEntity;
    }

    public void setConfigCheckEntity(ConfigCheckEntity configCheckEntity) {
        this.configCheckEntity = configCheckEntity;
    }

    public ConfigCheckResultSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ConfigCheckResultSeverity severity) {
        this.severity = severity;
    }

    public ConfigCheckResultValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ConfigCheckResultValidationType validationType) {
        this.validationType = validationType;
    }

    public String getMessageUniv() {
        return messageUniv;
    }

    public void setMessageUniv(String messageUniv) {
        this.messageUniv = messageUniv;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public BusinessEntityDescriptor getValidatedEntityDescriptor() {
        return validatedEntityDescriptor;
    }

    public void setValidatedEntityDescriptor(BusinessEntityDescriptor validatedEntityDescriptor) {
        this.validatedEntityDescriptor = validatedEntityDescriptor;
    }

    public String getValidatedField() {
        return validatedField;
    }

    public void setValidatedField(String validatedField) {
        this.validatedField = validatedField;
    }

    public String getValidatedEntityId() {
        return validatedEntityId;
    }

    public void setValidatedEntityId(String validatedEntityId) {
        this.validatedEntityId = validatedEntityId;
    }

    public String getValidatedEntityDisplayNameUniv() {
        return validatedEntityDisplayNameUniv;
    }

    public void setValidatedEntityDisplayNameUniv(String validatedEntityDisplayNameUniv) {
        this.validatedEntityDisplayNameUniv = validatedEntityDisplayNameUniv;
    }
}
