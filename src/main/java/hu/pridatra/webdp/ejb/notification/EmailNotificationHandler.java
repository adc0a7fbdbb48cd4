/*
 * Fills an email notification from a stored email template and then sends it.
 * handleAdditionalParameters loads the template named by the parameter string and the event entity
 * the notification points at. It replaces {…} placeholders in the subject, recipients and body,
 * and stores the results on the notification. handleNotification only reads those stored subject,
 * address and content fields, so it sends whatever they held if the first step did not run or
 * failed part way. The BusinessEntityManager looked up in the constructor serves both the event
 * entity lookup and the placeholder resolution.
 */
package hu.pridatra.webdp.ejb.notification;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.email.EmailManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.notification.NotificationHandler;
import hu.pridatra.webdp.api.notification.NotificationHandlerIntf;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.MailSender;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.MethodHelper;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.notification.EmailNotification;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification handler for {@link EmailNotification}-s.
 */
@NotificationHandler(notificationClass = EmailNotification.class)
public class EmailNotificationHandler implements NotificationHandlerIntf<EmailNotification> {
    
    private static Logger logger = LoggerFactory.getLogger(EmailNotificationHandler.class);
    private BusinessEntityManager beanManager;
    
    /**
     * The manager is fetched through EJBHelper once per handler instance and kept for all later
     * calls.
     */
    public EmailNotificationHandler() {
        beanManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }
    
    @Override
    public void handleAdditionalParameters(EmailNotification notification, String parameters) {
        
        // Any exception is logged and swallowed here, including the null-parameters assertion. A
        // failure after setEmailEntity leaves the notification partly filled.
        try {
            Assert.notNull(parameters, "Parameters cannot be null!");
            EmailManager eman = (EmailManager) EJBHelper.getInstance().getEjb(EmailManager.class);
            
            // The parameter string is used directly as the EmailEntity id.
            EmailEntity emailEntity = eman.findById(parameters);
            if (emailEntity == null) {
                logger.error("Cannot find EmailEntity with id: " + parameters);
                return;
            }
            
            //Find last event
            AuditedEntity eventEntity =
                beanManager.getEntityByDescriptorAndId(notification.getEventDescriptorId(), notification.getEventEntityId());
            
            notification.setEmailEntity(emailEntity);
            // The subject and recipients get the same placeholder substitution as the body, but
            // only the body goes through the sanitizer policy. The sanitizing runs after
            // substitution, so values taken from entities are sanitized too.
            notification.setEmailSubject(resolveEmailContentParameters(emailEntity.getSubject(), notification, eventEntity));
            notification.setEmailAddress(resolveEmailContentParameters(emailEntity.getRecipients(), notification, eventEntity));
            notification.setEmailContent(EmailEntity.EMAIL_SANITIZER_POLICY.sanitize(resolveEmailContentParameters(emailEntity.getBody(),
                notification, eventEntity)));
            
        } catch (Exception e) {
            logger.error("Error while processing connected email entity!");
            e.printStackTrace();
        }
    }
    
    /**
     * Adjust email content
     * 
     * @param body {@link EmailEntity}'s body field
     * @param notification {@link EmailNotification} to get related data IDs
     * @param eventEntity the event entity related to the notification
     * @return current content - with replaced params/values
     */
    private String resolveEmailContentParameters(String body, EmailNotification notification, AuditedEntity eventEntity) {
        // A null or empty template text is returned unchanged and gets no substitution.
        if (StringUtils.isEmpty(body)) {
            logger.warn("Email body is null or empty");
            return body;
        }
        
        String replacedBody = body;
        // The reluctant group stops at the first closing brace, so "{a} and {b}" yields "{a}" and
        // "{b}". The Set keeps each distinct placeholder once, and String.replace then swaps every
        // occurrence of it.
        Matcher matcher = Pattern.compile("\\{(.*?)\\}").matcher(body);
        Set<String> regexMatches = Sets.newHashSet();
        while (matcher.find()) {
            regexMatches.add(matcher.group());
        }
        
        for (String entry : regexMatches) {
            // Strips the braces, so "{entity.name:en}" becomes "entity.name:en".
            String propertyId = entry.substring(1, entry.length() - 1);
            
            // An "entity." placeholder is read from the event entity; any other placeholder is
            // read from the notification itself. Only the leading "entity." is removed from the id.
            boolean referencedEntity = propertyId.startsWith("entity.");
            // A skipped placeholder stays in the text as written.
            if (referencedEntity && eventEntity == null) {
                logger.warn("Property is using referenced entity, but the entity is null");
                continue;
            }
            
            AuditedEntity auditedEntity = referencedEntity ? eventEntity : (AuditedEntity) notification;
            String propertyPath = referencedEntity ? propertyId.substring("entity.".length()) : propertyId;
            
            String languageCode;
            // Only the text after the last colon is taken as the language. For "entity.name:en"
            // the path becomes "name" and the language "en"; without a colon the system default
            // language is used.
            int idx = propertyPath.lastIndexOf(":");
            if (idx > -1) {
                languageCode = propertyPath.substring(idx + 1);
                propertyPath = propertyPath.substring(0, idx);
            } else {
                languageCode = ((UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class))
                    .getSystemDefaultLanguage();
            }
            
            // A null value removes the placeholder from the text. By contrast, a missing
            // descriptor item below leaves the placeholder in place.
            Object fieldValue = FilterUtil.getValue(auditedEntity, propertyPath);
            if (fieldValue == null) {
                logger.warn("Cannot find value for " + propertyPath + " on entity[" + auditedEntity.getBusinessEntityDescriptorId()
                    + ", " + auditedEntity.getId() + "]");
                replacedBody = replacedBody.replace("{" + propertyId + "}", "");
                continue;
            }
            
            BusinessEntityDescriptorItem item =
                beanManager.getBusinessEntityItemByPath(auditedEntity.getBusinessEntityDescriptorId(), propertyPath);
            if (item == null) {
                logger.warn("Cannot find item for " + propertyPath + " on entity[" + auditedEntity.getBusinessEntityDescriptorId()
                    + ", " + auditedEntity.getId() + "]");
                continue;
            }
            
            // If conversion fails, the raw field value is kept and inserted as is.
            try {
                fieldValue =
                    ((FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class))
                        .convertPropertyValueToString(fieldValue, item.generateId(), auditedEntity.getBusinessEntityDescriptorId(),
                            new WebdpConversionContext(languageCode));
            } catch (ValueConversionException e) {
                logger.warn("Cannot convert value '" + fieldValue + "'");
            }
            // A collection is joined with a bare comma, so a list of a and b gives "a,b"; any
            // other value uses toString.
            replacedBody = replacedBody.replace("{" + propertyId + "}",
                fieldValue instanceof Collection ? Joiner.on(",").join((Collection) fieldValue) : fieldValue.toString());
        }
        return replacedBody;
    }
    
    @Override
    public void handleNotification(EmailNotification notification) {
        // Unlike handleAdditionalParameters, a failure here is rethrown as a BaseException
        // carrying the same message.
        try {
            MailSender mailSender = new MethodHelper().getMailSender();
            mailSender.send(notification.getEmailContent(), notification.getEmailAddress(), notification.getEmailSubject());
        } catch (Exception e) {
            throw new BaseException(e.getMessage(), e);
        }
    }
}
