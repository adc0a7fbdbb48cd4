/*
 * Links Outlook mails to business entities as stored email documents, removes those links, and
 * suggests entities that fit a given mail. An upload first checks whether the mail is already
 * linked to the target entity. If another entity already holds the same mail id, the upload copies
 * that document so it shares the stored content; otherwise it builds a new document from the mail
 * body and downloads each attachment from the mail API. Removal deletes the stored content only
 * when no other document references the mail. Suggestions merge entities already linked to the
 * mail with text searches on sender and recipients, then group them by category.
 */
package hu.pridatra.webdp.ejb.outlook;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.outlook.OutlookIntegrationService;
import hu.pridatra.webdp.api.outlook.OutlookIntegrationServiceRemote;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggesterService;
import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggestion;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.document.AttachmentDocumentEntity;
import hu.pridatra.webdp.model.document.EmailDocumentEntity;
import hu.pridatra.webdp.model.outlook.AttachmentDTO;
import hu.pridatra.webdp.model.outlook.EmailAddressDTO;
import hu.pridatra.webdp.model.outlook.MailDTO;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Request;

@Stateless
@Local(OutlookIntegrationService.class)
@Remote(OutlookIntegrationServiceRemote.class)
public class OutlookIntegrationServiceBean implements OutlookIntegrationService {

    /**
     * Read once when the class loads; the built-in default applies only when the property is
     * absent.
     */
    private static final String API_URL = ApplicationProperties.getProperty("outlook_api_url", "https://outlook.office365.com/api");

    @EJB
    private DocumentManager documentManager;
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private UserManager userManager;
    @EJB
    private BusinessEntitySuggesterService suggesterService;
    @EJB
    private CrudManager crudManager;
    @EJB
    UniversalLanguageManager universalLanguageManager;

    /**
     * Fetches one attachment as JSON with the mail's bearer token, reads its ContentBytes field
     * and Base64-decodes it into raw bytes. Only messageId and token are asserted non-null.
     * Network or JSON failures surface as IOException and are rethrown as BaseException.
     */
    private byte[] getAttachmentContent(String messageId, String attachmentId, String token) {
        Assert.notNull(messageId, "messageId must be not null");
        Assert.notNull(token, "token must be not null");

        try {
            // HTTP proxy only when proxy configuration exists
            HttpHost proxy = null;
            // A proxy is used only when both proxyServer and proxyPort are configured; otherwise
            // proxy stays null. A non-numeric port throws NumberFormatException, which the
            // IOException handler does not catch.
            if(ApplicationProperties.getProperty("proxyServer") != null && ApplicationProperties.getProperty("proxyPort") != null) {
                proxy = new HttpHost(ApplicationProperties.getProperty("proxyServer"),Integer.valueOf(ApplicationProperties.getProperty("proxyPort")));
            }
            String response = Request.Get(API_URL+ "/v2.0/me/messages/" + messageId + "/attachments/" + attachmentId).
                    addHeader("Authorization","Bearer " + token).
                    viaProxy(proxy).
                    execute().returnContent().asString();

            Map<String,Object> attachment = new ObjectMapper().readValue(response, Map.class);
            String contentBytes = (String) attachment.get("ContentBytes");
            return Base64.decodeBase64(contentBytes);
        } catch (IOException e) {
            throw new BaseException("Couldn't download the attachments" + e);
        }
    }

    /**
     * Does nothing when the mail is not linked to this entity. The document count includes this
     * document, so a count above 1 means copies made by copyEmailDocumentEntity still point to the
     * same storage key. In that case only this record is removed and the shared content is kept.
     */
    @Override
    public void removeMailFromEntity(String entityId, String businessEntityDescriptorId, String mailId, String userName) {
        EmailDocumentEntity emailDoc = findEmailDocumentForEntity(mailId, businessEntityDescriptorId, entityId);
        if(emailDoc != null) {
            List<EmailDocumentEntity> documentsByMail = findDocumentsByMail(mailId);
            User user = userManager.findUserByLoginName(userName);
            if(documentsByMail.size() > 1){
                // only delete this document
                crudManager.delete(emailDoc, new MethodExecutionContext(user.getId()));
            } else {
                // document and content deleted
                documentManager.deleteDocument(emailDoc, new MethodExecutionContext(user.getId()));
            }
        }
    }

    /**
     * Idempotent per mail id, target descriptor and entity: a second call with the same triple
     * returns before any work is done. The document's businessEntityDescriptorId is set to the
     * EmailDocumentEntity descriptor, while businessEntityDescriptor holds the target entity's
     * descriptor that the lookup queries filter on.
     */
    @Override
    public void uploadMailToEntity(String entityId, String businessEntityDescriptorId, MailDTO mailDTO, String userName) {
        BusinessEntityDescriptor emailDocumentEntityDescriptor = businessEntityManager.getBusinessEntity(EmailDocumentEntity.class);
        Assert.notNull(emailDocumentEntityDescriptor, "Missing EmailDocumentEntity descriptor");
        if(findEmailDocumentForEntity(mailDTO.getId(), businessEntityDescriptorId, entityId) != null){
            return; // mail already uploaded
        }

        EmailDocumentEntity emailDocumentEntity;
        List<EmailDocumentEntity> documentsByMail = findDocumentsByMail(mailDTO.getId());
        User user = userManager.findUserByLoginName(userName);

        if(!documentsByMail.isEmpty()){
            // Example: a mail uploaded to entity A and then to entity B takes this branch on the
            // second call. It copies A's document, so the body and attachments are not downloaded
            // again.
            emailDocumentEntity = copyEmailDocumentEntity(documentsByMail.get(0), businessEntityDescriptorId, entityId);
        } else {
            emailDocumentEntity = new EmailDocumentEntity();
            emailDocumentEntity.setEntityId(entityId);
            emailDocumentEntity.setBusinessEntityDescriptorId(emailDocumentEntityDescriptor.getId());
            emailDocumentEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
            emailDocumentEntity.setFileName(createEmailFileName());
            emailDocumentEntity.setFrom(mailDTO.getFrom().getEmail());
            emailDocumentEntity.setSubject(mailDTO.getSubject());
            emailDocumentEntity.setEmailId(mailDTO.getId());
            try {
                // The mail body becomes the file content; UTF-8 is always available, so the catch
                // only satisfies the checked exception.
                emailDocumentEntity.setUnsavedFile(mailDTO.getBody().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new BaseException(e);
            }
            // Metadata also carries the mail id; copyEmailDocumentEntity sets it the same way.
            emailDocumentEntity.setMetaData(mailDTO.getId());
            emailDocumentEntity.setState(DefaultStateMachine.Status.CREATED.name());

            if(mailDTO.getAttachments() != null) {
                for (AttachmentDTO attachment : mailDTO.getAttachments()) {
                    AttachmentDocumentEntity attachmentDocument = new AttachmentDocumentEntity();
                    // Each attachment is downloaded synchronously with the mail's token. One
                    // failed download aborts the whole upload before anything is saved.
                    attachmentDocument.setBusinessEntityDescriptorId(businessEntityManager.getBusinessEntity(AttachmentDocumentEntity.class).getId());
                    attachmentDocument.setEmailDocument(emailDocumentEntity);
                    attachmentDocument.setVersion(1);
                    attachmentDocument.setEntityId(entityId);
                    attachmentDocument.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
                    attachmentDocument.setFileName(attachment.getName());
                    attachmentDocument.setUnsavedFile(getAttachmentContent(mailDTO.getId(), attachment.getId(), mailDTO.getToken()));
                    attachmentDocument.setState(DefaultStateMachine.Status.CREATED.name());
                    emailDocumentEntity.getAttachmentDocuments().add(attachmentDocument);
                }
            }
        }
        MethodExecutionContext methodExecutionContext = new MethodExecutionContext(user.getId());
        // The email document is saved first so that the attachments saved next refer to a
        // persisted email document. The attachments are taken from the returned instance.
        EmailDocumentEntity savedEmailDocument = (EmailDocumentEntity) documentManager.saveDocument(emailDocumentEntity, methodExecutionContext);
        if(savedEmailDocument.getAttachmentDocuments() != null) {
            for (AttachmentDocumentEntity attachmentDocument : savedEmailDocument.getAttachmentDocuments()) {
                documentManager.saveDocument(attachmentDocument, methodExecutionContext);
            }
        }
    }

    /**
     * Names have one-second resolution in the pattern email_yyyyMMdd_HHmmss.txt, so two uploads
     * within the same second get the same file name.
     */
    private String createEmailFileName() {
        LocalDateTime now = LocalDateTime.now();
        return "email_" + now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".txt";
    }

    /**
     * Builds a new document for another entity that reuses the source's storage key, so the body
     * is not stored twice. This shared key is why removeMailFromEntity counts documents before
     * deleting content.
     */
    private EmailDocumentEntity copyEmailDocumentEntity(EmailDocumentEntity emailDocumentEntity, String businessEntityDescriptorId, String entityId) {
        EmailDocumentEntity copy = new EmailDocumentEntity();
        copy.setEntityId(entityId);
        copy.setBusinessEntityDescriptorId(businessEntityManager.getBusinessEntity(EmailDocumentEntity.class).getId());
        copy.setMetaData(emailDocumentEntity.getEmailId());
        copy.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
        copy.setFileName(createEmailFileName());
        copy.setFrom(emailDocumentEntity.getFrom());
        copy.setSubject(emailDocumentEntity.getSubject());
        copy.setEmailId(emailDocumentEntity.getEmailId());
        copy.setStorageKey(emailDocumentEntity.getStorageKey());
        copy.setState(DefaultStateMachine.Status.CREATED.name());
        if(emailDocumentEntity.getAttachmentDocuments() != null) {
            // Each cloned attachment gets a null id and version 1, so saving inserts a new row
            // instead of updating the source's attachment. Each clone is also re-pointed to the
            // copy and the new entity.
            Set<AttachmentDocumentEntity> attachments = new HashSet<>();
            for (AttachmentDocumentEntity attachmentDocumentEntity : emailDocumentEntity.getAttachmentDocuments()) {
                try {
                    AttachmentDocumentEntity copiedAttachment = (AttachmentDocumentEntity) BeanUtils.cloneBean(attachmentDocumentEntity);
                    copiedAttachment.setId(null);
                    copiedAttachment.setVersion(1);
                    copiedAttachment.setEmailDocument(copy);
                    copiedAttachment.setEntityId(entityId);
                    copiedAttachment.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
                    attachments.add(copiedAttachment);
                } catch (Exception e) {
                    throw new BaseException(e);
                }
            }
            copy.setAttachmentDocuments(attachments);
        }
        return copy;
    }

    /**
     * Merges three sources: entities already linked to this mail, searches on the sender, and
     * searches on every To recipient. Lists.transform is a lazy view, and the grouping step
     * iterates the result twice, so each linked entity is loaded and converted twice.
     */
    @Override
    public Iterable<BusinessEntitySuggestion> searchByMail(MailDTO mail, String userName) {
        User user = userManager.findUserByLoginName(userName);
        Iterable<BusinessEntitySuggestion> result =
                Iterables.concat(
                        Lists.transform(
                                findDocumentsByMail(mail.getId()),
                                emailDocument -> createSuggestionFromEmailDocument(emailDocument, user.getLanguageCode())),
                        searchByEmailAddress(mail.getFrom(), user),
                        Iterables.concat(
                                mail.getTo().stream()
                                        .map(address -> searchByEmailAddress(address, user))
                                        .collect(Collectors.toList())
                        )
                );
        return groupBySuggestionsByCategory(result);
    }

    /**
     * Makes two passes over the input. The first records categories in first-seen order. The
     * second drops equal suggestions and groups the rest by category; a null category makes
     * groupingBy throw. Example: categories Partner, Project, Partner give all Partner suggestions
     * followed by all Project suggestions. A suggestion found both through a linked document and
     * through the sender appears once, provided its equals treats the two as the same.
     */
    private Iterable<BusinessEntitySuggestion> groupBySuggestionsByCategory(Iterable<BusinessEntitySuggestion> suggestions) {
        List<String> categoriesInOrder = StreamSupport.stream(suggestions.spliterator(), false)
                .map(sug -> sug.getCategory())
                .distinct()
                .collect(Collectors.toList());

        Map<String, List<BusinessEntitySuggestion>> suggestionsGroupedByCategory = StreamSupport.stream(suggestions.spliterator(), false)
                .distinct()
                .collect(Collectors.groupingBy(Suggestion::getCategory));

        List<BusinessEntitySuggestion> resultsGroupedByCategory = new ArrayList<>();
        categoriesInOrder.stream()
                .map(suggestionsGroupedByCategory::get)
                .filter(Objects::nonNull)
                .forEach(resultsGroupedByCategory::addAll);
        return resultsGroupedByCategory;
    }

    /**
     * Resolves the target descriptor and converts the stored string entityId into that entity's
     * typed key, then loads the entity. The assertion fails when the suggester cannot convert the
     * entity.
     */
    private BusinessEntitySuggestion createSuggestionFromEmailDocument(EmailDocumentEntity emailDocumentEntity, String lang) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager
                .getBusinessEntityById(emailDocumentEntity.getBusinessEntityDescriptor().getId());
        Serializable castedId = businessEntityManager
                .getCastedId(emailDocumentEntity.getBusinessEntityDescriptor().getId(), emailDocumentEntity.getEntityId());
        AuditedEntity entity = businessEntityManager.getEntityByClassAndId(businessEntityDescriptor.getJavaClass(), castedId);

        BusinessEntitySuggestion suggestion = suggesterService.convertEntityToSuggestion(entity, lang);
        Assert.notNull(suggestion, "Couldn't convert entity " + businessEntityDescriptor.getId() + " to suggestion");
        return suggestion;
    }

    /**
     * Returns every document for the mail across all entities. Its size drives both the
     * copy-or-create choice and the delete choice.
     */
    private List<EmailDocumentEntity> findDocumentsByMail(String mailId) {
        return crudManager.runJPQLQuery("select e from EmailDocumentEntity e where e.emailId = ?1",
                EmailDocumentEntity.class,
                new Object[]{mailId});
    }

    /**
     * Matches at most one document, because uploadMailToEntity returns early when this lookup
     * already finds one for the triple.
     */
    private EmailDocumentEntity findEmailDocumentForEntity(String mailId, String businessEntityDescriptorId, String entityId){
        return crudManager.runJPQLQueryWithSingleResult(
                "select e from EmailDocumentEntity e where e.emailId = ?1 and e.businessEntityDescriptor.id = ?2 and e.entityId = ?3",
                EmailDocumentEntity.class,
                new Object[]{mailId, businessEntityDescriptorId, entityId});
    }

    /**
     * The same triple check as findEmailDocumentForEntity, but it selects only ids. The query's
     * parameter order (mail, entity, descriptor) differs from the method's, and the arguments are
     * passed in the query's order.
     */
    public boolean isMailUploadedToEntity(String mailId, String businessEntityDescriptorId, String entityId){
        return !CollectionUtils.isEmpty(crudManager.runJPQLQuery("select e.id from EmailDocumentEntity e where e.emailId = ?1 and  e.entityId = ?2 and e.businessEntityDescriptor.id = ?3",
                mailId, entityId, businessEntityDescriptorId));
    }


    /**
     * Runs two suggester searches, one on the address and one on the display name, in the user's
     * language. Results are concatenated without removing duplicates; groupBySuggestionsByCategory
     * handles that.
     */
    private Iterable<BusinessEntitySuggestion> searchByEmailAddress(EmailAddressDTO emailAddress, User user) {
        return Iterables.concat(suggesterService.suggest(new SearchInfo(emailAddress.getEmail(), user.getLanguageCode(), user.getLoginName())),
                suggesterService.suggest(new SearchInfo(emailAddress.getName(), user.getLanguageCode(), user.getLoginName())));
    }

}
